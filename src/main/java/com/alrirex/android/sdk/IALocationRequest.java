package com.alrirex.android.sdk;

/**
 * Parameters of a request for location updates; the defaults report every position found.
 */
public class IALocationRequest {

    public static IALocationRequest create() {
        return new IALocationRequest();
    }
}
