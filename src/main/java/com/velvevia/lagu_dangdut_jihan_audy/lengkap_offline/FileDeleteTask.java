package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(final DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onResult(deleted);
    }
}
