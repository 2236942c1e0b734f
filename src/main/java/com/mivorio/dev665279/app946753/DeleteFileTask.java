/*
 * One-shot AsyncTask: execute(path) deletes that file on a worker thread, then hands
 * File.delete()'s answer to the listener on the main thread.
 */
package com.mivorio.dev665279.app946753;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the main thread.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onFinished(boolean deleted);
    }

    private final Listener listener;

    DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is read; the answer is also false when the file was already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFinished(deleted);
    }
}
