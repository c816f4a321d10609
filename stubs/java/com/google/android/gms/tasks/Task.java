// Stand-in for Google Play services' com.google.android.gms.tasks.Task, the one task type that
// every Google stand-in here answers with: a task completes on the main looper (after the delay
// its maker gives) and calls each listener there, also listeners added after it completed.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    /** Made by the stand-ins: fails with exception when it is not null, else succeeds with result. */
    public static <T> Task<T> completeLater(T result, Exception exception, long delayMs) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> task.complete(result, exception), delayMs);
        return task;
    }

    /**
     * Google's library offers this as Tasks.forResult, which returns a task already complete; here
     * the task completes only once the main looper runs the posted step, so isSuccessful is false
     * until then.
     */
    public static <T> Task<T> forResult(T result) {
        return completeLater(result, null, 0);
    }

    public static <T> Task<T> forException(Exception exception) {
        return completeLater(null, exception, 0);
    }

    private void complete(TResult result, Exception exception) {
        List<OnCompleteListener<TResult>> listeners;
        synchronized (this) {
            mResult = result;
            mException = exception;
            mComplete = true;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<TResult> listener : listeners) {
            listener.onComplete(this);
        }
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(listener);
                return this;
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.getResult());
            }
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                listener.onFailure(task.getException());
            }
        });
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    /** Throws while the task runs, and wraps the failure of a failed task. */
    public synchronized TResult getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            // A plain RuntimeException here, where Google's Task throws RuntimeExecutionException,
            // its subclass.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }
}
