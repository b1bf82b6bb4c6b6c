// Stand-in for the Google Play services host's tasks Task: the result of an asynchronous call, completed through a TaskCompletionSource; its listeners run on the main thread, also when added after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addListener(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
    }

    /** The activity form: the real one drops the listener when the activity stops; the stand-in completes before that. */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addListener(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    private Task<TResult> addListener(Runnable listener) {
        synchronized (listeners) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        mainHandler.post(listener);
        return this;
    }

    void complete(TResult result, Exception exception) {
        List<Runnable> toRun;
        synchronized (listeners) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.result = result;
            this.exception = exception;
            complete = true;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : toRun) {
            mainHandler.post(listener);
        }
    }
}
