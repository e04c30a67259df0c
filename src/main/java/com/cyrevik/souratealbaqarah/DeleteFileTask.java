/*
 * Deletes one file on AsyncTask's background thread and reports the result to a DeleteFileCallback
 * on the main thread.
 */
package com.cyrevik.souratealbaqarah;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread, then tells its callback. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	private final DeleteFileCallback callback;

	public DeleteFileTask(final DeleteFileCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		// Only the first path is used. File.delete gives false for a missing file or one that
		// cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted)
	{
		// Runs on the main thread after doInBackground, so the callback may touch views.
		callback.onResult(deleted);
	}
}
