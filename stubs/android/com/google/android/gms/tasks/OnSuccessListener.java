// Stand-in for Play Services' OnSuccessListener: a plain local replacement, not the real library.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
