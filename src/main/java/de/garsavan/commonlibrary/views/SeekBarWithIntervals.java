/*
 * Shows a SeekBar with one step per label and, beneath it, a row that divides the width equally
 * among those labels. setIntervals sets the bar's range, resets it to the first step and rebuilds
 * the labels; getInterval maps the bar's progress back to its label.
 */
package de.garsavan.commonlibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A SeekBar with one step per interval and the intervals' labels in a row beneath it.
 */
public class SeekBarWithIntervals extends LinearLayout {

    private final SeekBar mSeekBar;
    private final LinearLayout mLabels;
    private String[] mIntervals = new String[0];

    public SeekBarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSeekBar = new SeekBar(context);
        addView(mSeekBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mLabels = new LinearLayout(context);
        addView(mLabels, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setIntervals(String[] intervals) {
        mIntervals = intervals;
        // The maximum is the last index, so progress runs from 0 to length - 1: three labels give
        // steps 0, 1 and 2.
        mSeekBar.setMax(intervals.length - 1);
        mSeekBar.setProgress(0);
        mLabels.removeAllViews();
        for (String interval : intervals) {
            TextView label = new TextView(getContext());
            label.setText(interval);
            label.setGravity(Gravity.CENTER);
            // A width of 0 with weight 1 gives every label an equal share of the row, placing each
            // label under its own step.
            mLabels.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * @return the label of the step the bar is on
     */
    public String getInterval() {
        // The progress is used directly as an index into the labels.
        return mIntervals[mSeekBar.getProgress()];
    }
}
