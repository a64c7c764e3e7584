package com.alrirex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alrirex.android.sdk._internal.ci;
import com.alrirex.android.sdk._internal.cx;
import com.alrirex.android.sensors.wifi.AbstractWifiScanSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Locates the device: while at least one listener is registered, a Wi-Fi scan sensor feeds its
 * scans to the provider, which asks the positioning service for the position in the hinted
 * region and reports it to the listeners.
 */
public class IALocationManager {

    private static final int SENSOR_TYPE_WIFI = 1;

    private final List<IALocationListener> listeners = new CopyOnWriteArrayList<>();
    private final cx provider;
    private final AbstractWifiScanSensor sensor;

    private IALocationManager(Context context) {
        Context application = context.getApplicationContext();
        provider = new cx(application, new IALocationListener() {
            @Override
            public void onLocationChanged(IALocation location) {
                for (IALocationListener listener : listeners) {
                    listener.onLocationChanged(location);
                }
            }
        });
        // The last scan the system holds gives a first position right away.
        Bundle config = new Bundle();
        config.putBoolean(cx.b, true);
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        sensor = new AbstractWifiScanSensor(SENSOR_TYPE_WIFI, wifiManager, provider,
                new ci(new Handler(Looper.getMainLooper()), config)) {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatchResults(wifiManager.getScanResults());
            }
        };
    }

    public static IALocationManager create(Context context) {
        return new IALocationManager(context);
    }

    /**
     * @param location a hint: the region to locate in
     */
    public void setLocation(IALocation location) {
        provider.setRegion(location.getRegion());
    }

    public void requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        sensor.start();
    }

    public void removeLocationUpdates(IALocationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            sensor.stop();
        }
    }

    /**
     * Stops locating; the manager is not used afterwards.
     */
    public void destroy() {
        listeners.clear();
        sensor.stop();
    }
}
