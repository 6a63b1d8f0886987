// Stand-in for a cloud storage upload that has already run: success listeners hear its snapshot.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask(Exception error) {
        super(error == null ? new TaskSnapshot() : null, error);
    }

    /** What a finished upload reports. */
    public static class TaskSnapshot {
    }
}
