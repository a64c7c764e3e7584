/*
 * Tests AbstractWifiScanSensor's start and stop state and its filtering of scan results by age. An
 * anonymous cx subclass records every list the sensor forwards. The settings bundle puts 30 under
 * the key cx.a. Scans 10 and 60 seconds old are dispatched before start, while started and after
 * stop. Only the 10-second scan dispatched while the sensor is started may reach the provider.
 */
package com.alrirex.android.sensors.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.alrirex.android.sdk._internal.ci;
import com.alrirex.android.sdk._internal.cx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class WifiScanSensorTest {

    private static ScanResult scan(String bssid, long ageSeconds) {
        ScanResult result = ShadowScanResult.newInstance("fair", bssid, "", -60, 2412);
        // ScanResult.timestamp is in microseconds since boot. The age is therefore turned into
        // milliseconds, subtracted from elapsedRealtime, and the difference is multiplied by 1000.
        result.timestamp = (SystemClock.elapsedRealtime() - ageSeconds * 1000) * 1000;
        return result;
    }

    @Test
    public void onlyFreshResultsOfAStartedSensorReachTheProviderAndRepeatsReportFalse() {
        Context context = RuntimeEnvironment.getApplication();
        final List<ScanResult> received = new ArrayList<>();
        // Collects the forwarded results so the assertions can see which ones got through.
        cx provider = new cx(context, null) {
            @Override
            public void a(int sensorType, List<ScanResult> results) {
                received.addAll(results);
            }
        };
        Bundle settings = new Bundle();
        settings.putInt(cx.a, 30);
        AbstractWifiScanSensor sensor = new AbstractWifiScanSensor(1,
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE), provider, new ci(null, settings)) {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        ScanResult fresh = scan("00:00:00:00:00:01", 10);
        ScanResult stale = scan("00:00:00:00:00:02", 60);

        // Before start, even a fresh result must not reach the provider.
        sensor.dispatchResults(Collections.singletonList(fresh));
        assertTrue(received.isEmpty());
        assertTrue(sensor.start());
        // Starting an already started sensor reports false; stop below behaves the same way.
        assertFalse(sensor.start());
        sensor.dispatchResults(Arrays.asList(fresh, stale));
        // With 30 under cx.a, the 60-second scan is dropped and the 10-second one passes.
        assertEquals(Collections.singletonList(fresh), received);
        assertTrue(sensor.stop());
        assertFalse(sensor.stop());
        sensor.dispatchResults(Collections.singletonList(fresh));
        // After stop, the count stays at the one result received while started.
        assertEquals(1, received.size());
    }
}
