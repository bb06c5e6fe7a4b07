/*
 * Deletes files off the main thread, then hands one combined result to the callback on the main
 * thread.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean successful);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when delete succeeds or the file is already absent, so a
            // missing file does not spoil the result, but one failure makes the whole result
            // false.
            successful &= file.delete() || !file.exists();
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
