/*
 * Receives a task's outcome on the looper passed to IATask.setCallback.
 */
package com.alrirex.android.sdk.resources;

public interface IAResultCallback<R> {
    void onResult(IAResult<R> result);
}
