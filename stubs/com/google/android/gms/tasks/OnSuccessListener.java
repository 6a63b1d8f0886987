// Stand-in for the success listener of a cloud storage task: hears the task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
