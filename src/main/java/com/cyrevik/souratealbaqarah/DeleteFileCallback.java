/*
 * Gets the outcome of one DeleteFileTask; deleted is false when the file was not removed.
 */
package com.cyrevik.souratealbaqarah;

/** Told on the main thread whether DeleteFileTask removed its file. */
public interface DeleteFileCallback
{
	void onResult(boolean deleted);
}
