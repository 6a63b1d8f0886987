// Stand-in for a reference to a cloud storage object: the object is the file at the reference's
// path under the folder in the system property storage.dir.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The reference to the object at the given path below this one. */
    public StorageReference child(String childPath) {
        return new StorageReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** Uploads the bytes to this object. */
    public UploadTask putBytes(byte[] bytes) {
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new UploadTask(null);
        } catch (IOException e) {
            return new UploadTask(e);
        }
    }

    /** Downloads this object; fails when it is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = file();
        if (!file.isFile()) {
            return new Task<>(null, new IOException("Object does not exist: " + path));
        }
        if (file.length() > maxDownloadSizeBytes) {
            return new Task<>(null, new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes: " + path));
        }
        try {
            return new Task<>(Files.readAllBytes(file.toPath()), null);
        } catch (IOException e) {
            return new Task<>(null, e);
        }
    }

    private File file() {
        return new File(System.getProperty("storage.dir"), path);
    }
}
