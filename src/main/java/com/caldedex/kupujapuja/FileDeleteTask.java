/*
 * AsyncTask that takes one path, deletes it on a background thread and hands the boolean result to
 * Callback in onPostExecute.
 */
package com.caldedex.kupujapuja;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then tells the callback on the main thread whether it did.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleted(boolean isSuccess);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete answers false for a missing file or a non-empty
        // folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onDeleted(isSuccess);
    }
}
