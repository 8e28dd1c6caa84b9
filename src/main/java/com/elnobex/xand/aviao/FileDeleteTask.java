package com.elnobex.xand.aviao;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is deleted. The result is false when the file could not be deleted,
        // and also when it does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // A null listener just drops the result.
        if (listener != null)
        {
            listener.onDeleteResult(success);
        }
    }
}
