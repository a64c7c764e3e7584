package com.alrirex.android.sdk._internal;

import android.os.Bundle;
import android.os.Handler;

/**
 * Parameters of a sensor: the handler it receives and reports on, and its settings (may be null).
 */
public class ci {

    public final Handler a;
    public final Bundle c;

    public ci(Handler handler, Bundle settings) {
        this.a = handler;
        this.c = settings;
    }
}
