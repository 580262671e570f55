/*
 * Stand-in for Firebase Storage's FileDownloadTask: copies the object's file from the local folder
 * on a background thread; the success listeners then run on the main thread with the byte count,
 * through the served play-services-tasks Task. A missing object fails the task.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask {
    private final TaskCompletionSource<TaskSnapshot> result = new TaskCompletionSource<>();

    FileDownloadTask(File source, File destination) {
        new Thread(() -> {
            try {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                result.setResult(new TaskSnapshot(destination.length()));
            } catch (Exception e) {
                result.setException(e);
            }
        }, "FileDownloadTask").start();
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final long totalByteCount;

        TaskSnapshot(long totalByteCount) {
            this.totalByteCount = totalByteCount;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
