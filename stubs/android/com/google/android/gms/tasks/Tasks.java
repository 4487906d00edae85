// Stand-in for Play Services' Tasks: a plain local replacement, not the real library.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) { return new Task<>(result); }
}
