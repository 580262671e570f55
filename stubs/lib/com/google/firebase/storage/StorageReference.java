/*
 * Stand-in for Firebase Storage's StorageReference: a path in the local folder that
 * FirebaseStorage (stand-in) reads.
 */
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Copies this object into destinationFile in the background. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(new File(bucket, path), destinationFile);
    }
}
