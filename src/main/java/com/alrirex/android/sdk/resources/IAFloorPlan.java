package com.alrirex.android.sdk.resources;

import android.graphics.PointF;

/**
 * A floor plan's bitmap and where it lies on the earth: the coordinates of its top left, top
 * right and bottom left corners. Coordinates map to bitmap pixels through the plan's two edges
 * from the top left corner, measured in metres on a plane tangent at that corner.
 */
public class IAFloorPlan {

    private static final double EARTH_RADIUS = 6378137.0;

    private final int bitmapWidth;
    private final int bitmapHeight;
    private final IALatLng topLeft;
    /**
     * The top and left edges as east and north offsets in metres.
     */
    private final double[] widthEdge;
    private final double[] heightEdge;

    public IAFloorPlan(int bitmapWidth, int bitmapHeight, IALatLng topLeft, IALatLng topRight, IALatLng bottomLeft) {
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.topLeft = topLeft;
        this.widthEdge = toMeters(topRight);
        this.heightEdge = toMeters(bottomLeft);
    }

    /**
     * Projects the coordinate to east and north metres from the top left corner. A degree of
     * latitude is about 111,319 m; a degree of longitude shrinks with the cosine of the latitude,
     * so at 50 degrees north it is about 71,556 m.
     */
    private double[] toMeters(IALatLng coordinate) {
        double metersPerDegree = EARTH_RADIUS * Math.PI / 180;
        return new double[]{
                (coordinate.longitude - topLeft.longitude) * metersPerDegree * Math.cos(Math.toRadians(topLeft.latitude)),
                (coordinate.latitude - topLeft.latitude) * metersPerDegree};
    }

    /**
     * @return the bitmap pixel at the coordinate
     */
    public PointF coordinateToPoint(IALatLng coordinate) {
        double[] p = toMeters(coordinate);
        // Solves p = s * widthEdge + t * heightEdge by Cramer's rule; s and t are the fractions of
        // width and height. The edges need not be square to east and north: with a width edge of
        // 100 m east and a height edge of 50 m south, a point 25 m east and 25 m south is s = 0.25,
        // t = 0.5, which on a 1000 x 500 px bitmap is pixel (250, 250).
        double determinant = widthEdge[0] * heightEdge[1] - heightEdge[0] * widthEdge[1];
        double s = (p[0] * heightEdge[1] - heightEdge[0] * p[1]) / determinant;
        double t = (widthEdge[0] * p[1] - widthEdge[1] * p[0]) / determinant;
        return new PointF((float) (s * bitmapWidth), (float) (t * bitmapHeight));
    }

    /**
     * @return bitmap pixels per metre along the plan's width
     */
    public float getMetersToPixels() {
        return (float) (bitmapWidth / Math.hypot(widthEdge[0], widthEdge[1]));
    }
}
