/*
 * Shows a horizontally scrolling row of equal-width text tabs and draws a coloured bar under the
 * current one. setTabs rebuilds the row and makes the first tab current. setCurrentTab dims the
 * other tabs and asks for a redraw, and dispatchDraw paints the bar after the children. With a
 * ViewPager attached, a tap moves the pager and the pager's page changes call back into
 * setCurrentTab. Without one, a tap sets the tab itself and notifies the listener.
 */
package de.garsavan.commonlibrary.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A strip of tabs with a coloured line under the current one. The tabs either follow a ViewPager
 * (its page titles, and its page on a tap) or stand alone, set with setTabs; then a tap is reported
 * to the OnTabChanged listener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface OnTabChanged {
        void onTabChanged(int position);
    }

    private final LinearLayout mTabStrip;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorThickness;
    private final int mTabPadding;
    private int[] mIndicatorColors = {Color.WHITE};
    private int mCurrentTab;
    private ViewPager mViewPager;
    private OnTabChanged mOnTabChangedListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when the tabs are narrower than the view.
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are dp times screen density, so at density 2 the bar is 6 px thick and each tab
        // has 32 px of side padding.
        mIndicatorThickness = Math.round(3 * density);
        mTabPadding = Math.round(16 * density);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Colours of the line under the current tab, used in turn for the tabs.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mIndicatorColors = colors;
        invalidate();
    }

    public void setOnTabChangedListener(OnTabChanged listener) {
        mOnTabChangedListener = listener;
    }

    /**
     * The pager must already have its adapter, and the titles are read only once, here;
     * String.valueOf turns a null title into the text "null".
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        PagerAdapter adapter = viewPager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getPageTitle(i)));
        }
        setTabs(titles);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentTab(position);
            }
        });
        // setTabs made tab 0 current, so this matches the highlight to the page the pager is
        // showing.
        setCurrentTab(viewPager.getCurrentItem());
    }

    public void setTabs(String[] titles) {
        setTabs(Arrays.asList(titles));
    }

    /**
     * Replaces the tabs; the first one becomes the current tab.
     */
    public void setTabs(List<String> titles) {
        mTabStrip.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a pager, a tap only moves the pager. The highlight then follows through
                    // onPageSelected, and the OnTabChanged listener is not called.
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(position);
                    } else {
                        setCurrentTab(position);
                        if (mOnTabChangedListener != null) {
                            mOnTabChangedListener.onTabChanged(position);
                        }
                    }
                }
            });
            // Zero width with weight 1 splits the strip's width evenly, so four tabs in a 400 px
            // strip get 100 px each.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setCurrentTab(0);
    }

    public void setCurrentTab(int position) {
        mCurrentTab = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // The current tab is fully opaque and the rest are at 70 percent; a position outside
            // the tabs leaves all of them dimmed.
            mTabStrip.getChildAt(i).setAlpha(i == position ? 1f : 0.7f);
        }
        invalidate();
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    public int getCount() {
        return mTabStrip.getChildCount();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // getChildAt gives null for an index outside the tabs, as when there are no tabs, and then
        // no bar is drawn.
        View tab = mTabStrip.getChildAt(mCurrentTab);
        if (tab != null) {
            // Colours cycle by tab index: with two colours, tabs 0 and 2 take the first and tab 1
            // the second.
            mIndicatorPaint.setColor(mIndicatorColors[mCurrentTab % mIndicatorColors.length]);
            // The bar spans the current tab's left and right edges and the bottom
            // mIndicatorThickness pixels of this view.
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorThickness, tab.getRight(), getHeight(),
                    mIndicatorPaint);
        }
    }
}
