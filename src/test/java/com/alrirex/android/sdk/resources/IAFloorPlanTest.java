/*
 * Checks that IAFloorPlan maps geographic coordinates of a turned plan onto bitmap pixels. A
 * flat-earth helper builds corner coordinates by moving metres east and north from the top-left
 * origin. The plan is built from three of those corners. coordinateToPoint must then return the
 * bitmap's four corners and its centre, and getMetersToPixels the scale.
 */
package com.alrirex.android.sdk.resources;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAFloorPlanTest {

    /**
     * Metres per degree of latitude on a sphere with the WGS84 equatorial radius, about 111320 m.
     * A degree of longitude is shorter by the cosine of the latitude, which offset applies.
     */
    private static final double METERS_PER_DEGREE = 6378137.0 * Math.PI / 180;

    /**
     * @return the coordinate east and north metres from the origin
     */
    private static IALatLng offset(IALatLng origin, double east, double north) {
        return new IALatLng(origin.latitude + north / METERS_PER_DEGREE,
                origin.longitude + east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(origin.latitude))));
    }

    private static void assertPoint(float x, float y, PointF point) {
        // The 0.01 px tolerance absorbs float rounding in the degree-to-pixel conversion.
        assertEquals(x, point.x, 0.01);
        assertEquals(y, point.y, 0.01);
    }

    @Test
    public void theCornersOfATurnedPlanMapToTheBitmapsCorners() {
        // A 40 m x 30 m plan, turned 30 degrees, drawn 800 x 600 px.
        IALatLng topLeft = new IALatLng(50.1, 8.6);
        double cos = Math.cos(Math.toRadians(30));
        double sin = Math.sin(Math.toRadians(30));
        IALatLng topRight = offset(topLeft, 40 * cos, 40 * sin);
        // Downwards on the plan, turned 30 degrees, is (sin, -cos) in east and north, so the
        // bottom-left corner lies 30 m along that direction.
        IALatLng bottomLeft = offset(topLeft, 30 * sin, -30 * cos);
        IALatLng bottomRight = offset(topLeft, 40 * cos + 30 * sin, 40 * sin - 30 * cos);
        IAFloorPlan plan = new IAFloorPlan(800, 600, topLeft, topRight, bottomLeft);

        assertPoint(0, 0, plan.coordinateToPoint(topLeft));
        assertPoint(800, 0, plan.coordinateToPoint(topRight));
        assertPoint(0, 600, plan.coordinateToPoint(bottomLeft));
        assertPoint(800, 600, plan.coordinateToPoint(bottomRight));
        assertPoint(400, 300, plan.coordinateToPoint(offset(topLeft, 20 * cos + 15 * sin, 20 * sin - 15 * cos)));
        // 800 px over 40 m and 600 px over 30 m both give 20 px per metre.
        assertEquals(20, plan.getMetersToPixels(), 0.001);
    }
}
