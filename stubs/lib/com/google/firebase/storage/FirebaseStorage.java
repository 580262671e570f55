/*
 * Stand-in for Firebase Storage (firebase-storage is not served here). The bucket is a local folder
 * named by the setting vivimass.firebaseStorageDir (default "firebase-storage" under the working
 * directory); a path in the bucket is a file under it. Only what the app calls is here.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("vivimass.firebaseStorageDir", "firebase-storage")), "");
    }
}
