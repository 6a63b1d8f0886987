// Stand-in for cloud storage: a local store whose objects are files under the folder in the system
// property storage.dir.
package com.google.firebase.storage;

public class FirebaseStorage {

    private FirebaseStorage() {
    }

    /** The storage. */
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    /** The root reference. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
