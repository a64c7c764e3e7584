package de.prilevia.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.prilevia.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A hall plan with clickable areas. Each area has a marker at its centre; a tap inside an area
 * makes it the active one, whose title the label shows, and reports it to the handler. A position
 * dot with an accuracy circle can be drawn over the plan. Areas and the dot are in source (plan
 * image) pixels.
 */
public class HallView extends SubsamplingScaleImageView {

    public interface OnAreaClickHandler {
        void onAreaClick(Area area);
    }

    public static class Area {
        private final int id;
        private final String title;
        private final RectF rect;
        private final Object tag;
        private final Drawable marker;

        Area(int id, String title, RectF rect, Object tag, Drawable marker) {
            this.id = id;
            this.title = title;
            this.rect = rect;
            this.tag = tag;
            this.marker = marker;
        }

        public int getId() {
            return id;
        }

        public Object getTag() {
            return tag;
        }
    }

    private static final int HIGHLIGHT_COLOR = 0x332962FF;
    private static final int DOT_COLOR = 0xFF00B8D4;
    private static final int ACCURACY_COLOR = 0x4000B8D4;

    private final List<Area> areas = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by onDraw for each point it converts to view coordinates.
     */
    private final PointF point = new PointF();
    private final GestureDetector tapDetector;
    private OnAreaClickHandler onAreaClickHandler;
    private Area active;
    private TextView label;
    private boolean highlightAreas;
    private float radius;
    private PointF dotCenter;
    private float dotRadius;

    public HallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // The tap is taken back to plan pixels, where the areas are: at scale 0.5 with the
                // plan's corner at the view's origin, a tap at (100, 40) is plan pixel (200, 80).
                // The first area holding it wins; null means the plan isn't shown yet.
                PointF point = viewToSourceCoord(event.getX(), event.getY());
                for (Area area : areas) {
                    if (point != null && area.rect.contains(point.x, point.y)) {
                        setActive(area.id);
                        if (onAreaClickHandler != null) {
                            onAreaClickHandler.onAreaClick(area);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void setOnAreaClickHandler(OnAreaClickHandler handler) {
        onAreaClickHandler = handler;
    }

    public void addRectangle(int id, String title, RectF sourceRect, Object tag) {
        addRectangle(id, title, sourceRect, tag, R.drawable.map_marker);
    }

    public void addRectangle(int id, String title, RectF sourceRect, Object tag, int markerDrawable) {
        areas.add(new Area(id, title, sourceRect, tag, ContextCompat.getDrawable(getContext(), markerDrawable)));
        invalidate();
    }

    public void setActive(int id) {
        active = null;
        for (Area area : areas) {
            if (area.id == id) {
                active = area;
                if (label != null) {
                    label.setText(area.title);
                    int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    label.measure(unspecified, unspecified);
                    label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
                }
            }
        }
        invalidate();
    }

    /**
     * @return the active area, or null when there is none
     */
    public Area getActive() {
        return active;
    }

    /**
     * @param layout a layout whose root TextView shows the active area's title
     */
    public void setLabel(int layout) {
        label = (TextView) LayoutInflater.from(getContext()).inflate(layout, null);
        label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHighlightAreas(boolean highlightAreas) {
        this.highlightAreas = highlightAreas;
        invalidate();
    }

    /**
     * @param radius the radius of the position dot, in source pixels
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * @param sourcePoint the position, in source pixels
     * @param radius      the radius of the accuracy circle around it, in source pixels
     */
    public void setDotCenter(PointF sourcePoint, float radius) {
        dotCenter = sourcePoint;
        dotRadius = radius;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }
        for (Area area : areas) {
            if (highlightAreas) {
                sourceToViewCoord(area.rect.left, area.rect.top, point);
                float left = point.x;
                float top = point.y;
                sourceToViewCoord(area.rect.right, area.rect.bottom, point);
                paint.setColor(HIGHLIGHT_COLOR);
                canvas.drawRect(left, top, point.x, point.y, paint);
            }
            // The marker is a pin: its bottom centre sits on the area's centre, so a 24 x 36 px
            // marker at (300, 200) spans x 288..312 and y 164..200.
            sourceToViewCoord(area.rect.centerX(), area.rect.centerY(), point);
            int width = area.marker.getIntrinsicWidth();
            int height = area.marker.getIntrinsicHeight();
            area.marker.setBounds((int) point.x - width / 2, (int) point.y - height, (int) point.x + width / 2, (int) point.y);
            area.marker.draw(canvas);
        }
        if (active != null && label != null) {
            sourceToViewCoord(active.rect.centerX(), active.rect.centerY(), point);
            // The label sits centred just above the active marker's head: its bottom edge is the
            // marker's height above the area's centre.
            canvas.save();
            canvas.translate(point.x - label.getWidth() / 2f, point.y - active.marker.getIntrinsicHeight() - label.getHeight());
            label.draw(canvas);
            canvas.restore();
        }
        if (dotCenter != null) {
            sourceToViewCoord(dotCenter, point);
            paint.setColor(ACCURACY_COLOR);
            canvas.drawCircle(point.x, point.y, dotRadius * getScale(), paint);
            paint.setColor(DOT_COLOR);
            canvas.drawCircle(point.x, point.y, radius * getScale(), paint);
        }
    }
}
