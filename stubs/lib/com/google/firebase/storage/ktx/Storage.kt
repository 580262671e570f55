/*
 * Stand-in for Firebase Storage's Kotlin extension (firebase-storage is not served here): Firebase.storage
 * gives the local FirebaseStorage stand-in, which reads the folder named by the setting
 * vivimass.firebaseStorageDir.
 */
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
