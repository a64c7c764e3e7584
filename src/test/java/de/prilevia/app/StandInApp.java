package de.prilevia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrirex.android.sdk._internal.aq;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.ListComponent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StandInServer;

/**
 * The app on the stand-in servers: starts them before a test, points the app's settings at them,
 * launches MainActivity, and stops them after the test.
 */
public class StandInApp extends ExternalResource {

    public StandInServer server;
    public MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SensorTestApplication.API_BASE_URL, server.apiUrl()).commit();
        context.getSharedPreferences(aq.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(aq.SERVICE_URL, server.positioningUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Recreates the activity, as turning the device does.
     */
    public void recreate() {
        activity = controller.recreate().get();
    }

    /**
     * Runs the main looper, advancing its clock, until the condition holds; fails after 10 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets requests, loaders and animations run for a while, drawing the screen every frame so
     * that scrolling views move on.
     */
    public void settle() {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
            sleep(20);
        }
    }

    /**
     * @return the screen as it is drawn now
     */
    public Bitmap screenshot() {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T content() {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Waits for a list screen with the number of rows.
     *
     * @return its list
     */
    public ListView list(int rows) {
        waitFor(rows + " rows", () -> content() instanceof ListComponent.EntryList
                && ((ListComponent.EntryList) content()).getListView().getCount() == rows);
        return ((ListComponent.EntryList) content()).getListView();
    }

    /**
     * Taps the drawer entry with the title, scrolling the drawer until it is there.
     */
    public void open(final String title) {
        if (title == null) {
            return;
        }
        final RecyclerView drawer = (RecyclerView) activity.getNavigationDrawerFragment().getView();
        waitFor("drawer entry " + title, () -> {
            drawer.scrollBy(0, find(drawer, title) == null ? 100 : 0);
            return find(drawer, title) != null;
        });
        ((View) find(drawer, title).getParent()).performClick();
    }

    /**
     * @return the TextView showing exactly the text, or null
     */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return the texts of the TextViews shown on the screen, in layout order
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.isShown() && root.getGlobalVisibleRect(new Rect())) {
            if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
                texts.add(((TextView) root).getText().toString());
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
