package com.alrirex.android.sdk.resources;

import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;

/**
 * A listener that ignores every callback; subclasses override the ones they need.
 */
public class IALocationListenerSupport implements IALocationListener {

    @Override
    public void onLocationChanged(IALocation location) {
    }
}
