// Stand-in for the failure listener of a cloud storage task: hears why the task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
