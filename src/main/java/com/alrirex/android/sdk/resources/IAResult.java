package com.alrirex.android.sdk.resources;

/**
 * The outcome of a task: its result, or the error that ended it.
 */
public class IAResult<R> {

    private final R result;
    private final Exception error;

    public IAResult(R result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public R getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
