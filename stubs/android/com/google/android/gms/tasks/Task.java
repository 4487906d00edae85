// Stand-in for Play Services' Task: a plain local replacement, not the real library. A task is
// made finished (see Tasks.forResult); success listeners run at once, on the caller's thread.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    Task(TResult result) { this.result = result; }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
