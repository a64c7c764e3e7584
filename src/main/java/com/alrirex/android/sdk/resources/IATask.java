package com.alrirex.android.sdk.resources;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Work that runs in the background; its result goes to the callback on the callback's looper,
 * whether the callback is set before or after the work ends.
 */
public class IATask<R> extends FutureTask<IAResult<R>> {

    private IAResultCallback<R> callback;
    private Handler handler;
    /**
     * Set by done(), which runs after isDone() turns true: until then the result is left to done().
     */
    private boolean finished;

    public IATask(Callable<IAResult<R>> work) {
        super(work);
    }

    public synchronized void setCallback(IAResultCallback<R> callback, Looper looper) {
        this.callback = callback;
        this.handler = new Handler(looper);
        if (finished) {
            deliver();
        }
    }

    @Override
    protected synchronized void done() {
        finished = true;
        if (callback != null) {
            deliver();
        }
    }

    private void deliver() {
        final IAResultCallback<R> target = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IAResult<R> result;
                try {
                    result = get();
                } catch (CancellationException | InterruptedException | ExecutionException e) {
                    result = new IAResult<>(null, e);
                }
                target.onResult(result);
            }
        });
    }
}
