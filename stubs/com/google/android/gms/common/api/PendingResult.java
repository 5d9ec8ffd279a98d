/*
 * Stand-in for Play Services: a call whose result is delivered on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    PendingResult(R result) {
        this.result = result;
    }

    public static <R extends Result> PendingResult<R> of(R result) {
        return new PendingResult<>(result);
    }

    @SuppressWarnings("unchecked")
    public void setResultCallback(final ResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
