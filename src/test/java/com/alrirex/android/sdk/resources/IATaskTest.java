/*
 * Tests the race in IATask between the work finishing and done() running. The test holds the
 * task's lock so that done() blocks after isDone() already reports true. It registers a callback
 * in that gap and expects the result to reach it exactly once, through the main looper.
 */
package com.alrirex.android.sdk.resources;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IATaskTest {

    @Test
    public void aCallbackSetBetweenTheEndOfTheWorkAndDoneGetsTheResultOnce() throws InterruptedException {
        IATask<String> task = new IATask<>(() -> new IAResult<>("plan", null));
        List<String> results = new ArrayList<>();
        Thread worker = new Thread(task);
        // Holding the task's lock keeps done() waiting after the work has ended.
        synchronized (task) {
            worker.start();
            while (!task.isDone()) {
                Thread.sleep(1);
            }
            // The callback is set while done() is still blocked, so the assertions require exactly
            // one of the two paths to deliver the result.
            task.setCallback(result -> results.add(result.getResult()), Looper.getMainLooper());
        }
        worker.join();
        // Runs what was posted to the main looper, so the callback has run before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals("plan", results.get(0));
    }
}
