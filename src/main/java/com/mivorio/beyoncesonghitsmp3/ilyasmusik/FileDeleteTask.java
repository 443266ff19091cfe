/*
 * One-shot AsyncTask: the paths passed to execute() are deleted on a background thread, and the
 * combined outcome reaches the callback on the main thread.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;

        for (String path : paths)
        {
            // Using &= rather than && still tries every path after a failure; any file that cannot
            // be deleted, a missing one included, makes the result false, and no paths at all
            // gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleted(success);
    }
}
