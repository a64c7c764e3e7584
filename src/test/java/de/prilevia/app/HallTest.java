/*
 * Tests the hall plan screen, which draws on a real canvas so that screenshot pixels can be
 * compared. The helpers open a plan and wait until it is ready. They read the screen colour at a
 * plan point and tap a plan point. They also find the position dot by scanning for its colour. The
 * tests cover markers, taps and the active area kept after returning, a menu item restored from a
 * Parcel and Wi-Fi positioning from scan results. They also cover a plan that fails to download
 * and a plan list that cannot load.
 */
package de.prilevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import de.garsavan.commonlibrary.navigation.NavDrawerMenuItem;
import de.prilevia.app.components.ExhibitorComponent;
import de.prilevia.app.components.FeedbackComponent;
import de.prilevia.app.components.HallComponent;
import de.prilevia.app.utils.Notepad;
import de.prilevia.app.views.HallView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HallTest {

    /**
     * ARGB colours expected on the screenshot; they are compared exactly, so any change to the
     * drawing colours must be made here too.
     */
    static final int GREEN_MARKER = 0xFF00C853;
    static final int DEFAULT_MARKER = 0xFFD32F2F;
    static final int LABEL = 0xFFFFFDE7;
    static final int FLOOR = 0xFFECEFF1;
    static final int DOT = 0xFF00B8D4;

    @Rule
    public final StandInApp app = new StandInApp();

    /**
     * Opens the hall plan entry and waits until its image is shown.
     */
    private HallView openHall(String title) {
        app.open(title);
        StandInApp.waitFor("hall plan", () -> app.content() instanceof HallComponent.HallFragment
                && app.content().getView() != null);
        HallView hall = app.content().getView().findViewById(R.id.hall_image);
        // Settles at least once, and at most ten times, until the HallView reports ready.
        for (int i = 0; i < 10 && (i == 0 || !hall.isReady()); i++) {
            app.settle();
        }
        assertTrue(hall.isReady());
        return hall;
    }

    /**
     * @return the colour of the screen at a point of the plan, some view pixels above or below it
     */
    private int pixel(HallView hall, float sourceX, float sourceY, int dy) {
        Bitmap bitmap = app.screenshot();
        PointF point = hall.sourceToViewCoord(sourceX, sourceY);
        int[] location = new int[2];
        hall.getLocationInWindow(location);
        // Plan coordinates become view coordinates and then window pixels through the view's
        // offset; dy moves that many screen pixels up or down.
        return bitmap.getPixel(location[0] + Math.round(point.x), location[1] + Math.round(point.y) + dy);
    }

    private void tap(HallView hall, float sourceX, float sourceY) {
        PointF point = hall.sourceToViewCoord(sourceX, sourceY);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        hall.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        hall.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        app.settle();
    }

    @Test
    public void planShowsMarkersAndATapOpensTheAreaWhichIsActiveAgainOnReturn() throws Exception {
        // Exhibitor 101 is in the notepad before launch, so its marker is drawn green.
        Notepad.add(101, new JSONObject().put("FI_ID", 101));
        app.launch();
        HallView hall = openHall("Hall 1");
        // Markers stand on the centre of their area: the notepad's exhibitor green, the others the default.
        assertEquals(GREEN_MARKER, pixel(hall, 90, 100, -16));
        assertEquals(DEFAULT_MARKER, pixel(hall, 405, 100, -16));
        // No area is active before any tap.
        assertNull(hall.getActive());

        // The shared stand opens the search for it.
        tap(hall, 260, 100);
        app.list(2);
        app.activity.onBackPressed();
        // Going back shows the hall plan again, and the HallView is looked up afresh.
        hall = openHall(null);

        // Zoom and centre are set before the tap so that their return can be checked afterwards.
        hall.setScaleAndCenter(0.9f, new PointF(200, 200));
        app.settle();
        tap(hall, 90, 100);
        assertEquals(0, hall.getActive().getId());
        StandInApp.waitFor("exhibitor", () -> app.content() instanceof ExhibitorComponent.ExhibitorFragment);
        assertEquals("Acme Maschinenbau GmbH", app.activity.getSupportActionBar().getTitle());

        app.activity.onBackPressed();
        hall = openHall(null);
        // Scale, centre and active area survive the trip to the exhibitor and back.
        assertEquals(0.9f, hall.getScale(), 0.01f);
        assertEquals(200, hall.getCenter().x, 1);
        assertEquals(0, hall.getActive().getId());
        // The active area's tag holds the exhibitor's id, 101.
        assertEquals(101, ((JSONObject) hall.getActive().getTag()).getInt("object_id"));
        // The label of the active area stands above its marker.
        assertEquals(LABEL, pixel(hall, 90, 100, -26));
    }

    @Test
    public void aHallEntryRestoredFromAParcelOpensItsOwnPlan() {
        app.launch();
        openHall("Hall 2");
        // The hall's menu item is written to a Parcel and read back after rewinding to position 0,
        // so the restored copy must still point to Hall 2.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(app.content().getArguments().getParcelable(HallComponent.NAV_ITEM), 0);
        parcel.setDataPosition(0);
        NavDrawerMenuItem restored = parcel.readParcelable(NavDrawerMenuItem.class.getClassLoader());
        parcel.recycle();
        // Switching to another entry means the restored item's click has to bring Hall 2 back.
        app.open("Imprint");
        app.settle();

        restored.onClick(app.activity);
        openHall(null);
        assertEquals("Hall 2", app.activity.getSupportActionBar().getTitle());
    }

    private static ScanResult scan(String bssid, int level, long ageSeconds) {
        ScanResult result = ShadowScanResult.newInstance("fair", bssid, "", level, 2412);
        // The timestamp is in microseconds since boot, built the same way as in the sensor test.
        result.timestamp = (SystemClock.elapsedRealtime() - ageSeconds * 1000) * 1000;
        return result;
    }

    /**
     * @return the centre of the position dot, in plan pixels, found by its colour on the screen
     */
    private PointF dot(HallView hall) {
        Bitmap bitmap = app.screenshot();
        int[] location = new int[2];
        hall.getLocationInWindow(location);
        float x = 0;
        float y = 0;
        int count = 0;
        // Averages the window pixels of exactly the dot colour within the view's bounds, relative
        // to the view. The average is then converted back to plan coordinates, giving null when no
        // such pixel exists.
        for (int py = location[1]; py < location[1] + hall.getHeight(); py++) {
            for (int px = location[0]; px < location[0] + hall.getWidth(); px++) {
                if (bitmap.getPixel(px, py) == DOT) {
                    x += px - location[0];
                    y += py - location[1];
                    count++;
                }
            }
        }
        return count == 0 ? null : hall.viewToSourceCoord(x / count, y / count);
    }

    @Test
    public void wifiScansGiveThePositionThatIsDrawnOnThePlan() {
        // Wi-Fi scan results require a location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Access points 1 and 2 stand at (100, 100) and (400, 100) of the plan; the strong signal
        // of access point 4 at (400, 300) is too old to count.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("00:1a:2b:00:00:01", -60, 1),
                scan("00:1a:2b:00:00:02", -60, 2), scan("00:1a:2b:00:00:04", -40, 200)));
        app.launch();
        HallView hall = openHall("Hall 1");
        // Positioning runs asynchronously, so the loop settles up to ten times until the dot
        // appears.
        for (int i = 0; i < 10 && dot(hall) == null; i++) {
            app.settle();
        }
        PointF dot = dot(hall);
        // Two equally strong points at x 100 and 400 place the dot halfway, at (250, 100).
        assertEquals(250, dot.x, 2);
        assertEquals(100, dot.y, 2);
        assertEquals(View.GONE, app.content().getView().findViewById(R.id.location_info_text).getVisibility());
        // Both points are 7.5 m away, which at 20 px/m makes an accuracy circle of 150 / 2 px.
        assertNotEquals(FLOOR, pixel(hall, 250, 170, 0));
        assertEquals(FLOOR, pixel(hall, 250, 180, 0));

        // A new scan moves the dot.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("00:1a:2b:00:00:03", -50, 0), scan("00:1a:2b:00:00:04", -50, 0)));
        // The broadcast delivers the new scan, and the loop settles until the dot has moved below
        // y 250.
        app.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        for (int i = 0; i < 10 && dot(hall).y < 250; i++) {
            app.settle();
        }
        assertEquals(250, dot(hall).x, 2);
        assertEquals(300, dot(hall).y, 2);

        // Without a listener the sensor stops listening to scans.
        app.open("Fair news");
        app.settle();
        // Leaving the plan removes the last listener, so no receiver for scan results is left.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void aFailedPlanDownloadShowsTheError() {
        app.launch();
        app.open("Open-air area");
        StandInApp.waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Error while loading: HTTP 404"));
        assertTrue(app.content() instanceof HallComponent.HallFragment);
    }

    @Test
    public void whenThePlansCannotBeLoadedTheToastShowsAndTheOtherEntriesWork() {
        // With the server stopped before launch, the hall plan list cannot load. The app shows a
        // toast, still serves its other entries and lists no hall in the drawer.
        app.server.stop();
        app.launch();
        StandInApp.waitFor("toast", () -> ShadowToast.showedToast("The hall plans could not be loaded."));
        app.open("Feedback");
        StandInApp.waitFor("feedback", () -> app.content() instanceof FeedbackComponent.FeedbackFragment);
        RecyclerView drawer = (RecyclerView) app.activity.getNavigationDrawerFragment().getView();
        assertNull(StandInApp.find(drawer, "Hall 1"));
    }
}
