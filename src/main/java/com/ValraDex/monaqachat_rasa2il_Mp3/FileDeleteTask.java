/*
 * Runs File.delete on the AsyncTask worker for the path passed to execute, then hands the outcome
 * to the optional callback on the main thread.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.os.AsyncTask;

import java.io.File;

// Deletes one file off the main thread and reports whether it is gone
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Also true when the file was already absent, so deleting twice still counts as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onDeleted(result);
    }
}
