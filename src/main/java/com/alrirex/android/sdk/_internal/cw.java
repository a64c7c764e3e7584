package com.alrirex.android.sdk._internal;

import android.net.wifi.ScanResult;
import android.os.SystemClock;

/**
 * A filter of Wi-Fi scan results: a result is kept when a() is above zero.
 */
public abstract class cw {

    public abstract int a(ScanResult result);

    /**
     * Keeps results seen no longer ago than the given number of seconds.
     */
    public static class a extends cw {

        private final long maxAgeMicros;

        public a(int maxAgeSeconds) {
            this.maxAgeMicros = maxAgeSeconds * 1000000L;
        }

        @Override
        public int a(ScanResult result) {
            long ageMicros = SystemClock.elapsedRealtime() * 1000 - result.timestamp;
            return ageMicros <= maxAgeMicros ? 1 : 0;
        }
    }
}
