// Stand-in for Google Play services OnCompleteListener: told when a Task has finished, whether or not it succeeded.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
