package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (play-services-tasks): the result of an asynchronous
 * call, completed by a TaskCompletionSource. Listeners are called on the main thread, also when
 * added after completion.
 */
public class Task<TResult> {

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    Task() {
    }

    synchronized void finish(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        for (OnCompleteListener<TResult> listener : listeners) {
            post(listener);
        }
        listeners.clear();
    }

    private void post(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public boolean isCanceled() {
        // Always false in this stub, whereas Play services tasks can be cancelled through a
        // CancellationToken.
        return false;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            post(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The activity is ignored, here and in the other Activity overloads, so the listener still
        // runs after the activity stops; Play services removes it at Activity.onStop().
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (task.isSuccessful()) {
                    listener.onSuccess(task.getResult());
                }
            }
        });
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (!task.isSuccessful()) {
                    listener.onFailure(task.getException());
                }
            }
        });
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
