/*
 * doInBackground checks every path and keeps going after a failure. The result is delivered to the
 * callback on the main thread in onPostExecute.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. Success means none of them is left on disk.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted. With no paths at all, the result
            // is true.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (null != callback) {
            callback.onComplete(success);
        }
    }
}
