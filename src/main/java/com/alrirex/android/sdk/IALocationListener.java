package com.alrirex.android.sdk;

/**
 * Receives positions on the main thread.
 */
public interface IALocationListener {
    void onLocationChanged(IALocation location);
}
