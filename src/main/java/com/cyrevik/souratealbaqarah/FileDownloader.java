/*
 * Downloads files on IntentService's single worker thread, one request at a time in arrival order.
 * Each request streams the response into a ".part" file beside the target and renames it over the
 * target only when complete, so a partial file never takes the target's name. CANCEL reaches the
 * running download through the volatile fields, which onStartCommand sets on the main thread while
 * the worker loop reads them. Every outcome is reported by a broadcast carrying FROM_URI and
 * TO_PATH.
 */
package com.cyrevik.souratealbaqarah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and broadcasts DOWNLOADING, then
 * DOWNLOADED (with AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI.
 * The action CANCEL with FROM_URI stops the download of that uri while it runs.
 */
public class FileDownloader extends IntentService
{
	/** The uri being downloaded, and whether CANCEL asked to stop it; read by the worker thread. */
	private volatile String downloadingUri;
	/**
	 * Checked between reads of the response body, so a cancel takes effect within one buffer.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		// The name given to the worker thread.
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A queued CANCEL would wait behind the download it stops, so it acts here at once. It
		// is still queued, and onHandleIntent ignores it.
		if (intent != null && "com.cyrevik.souratealbaqarah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
			if (fromUri != null && fromUri.equals(downloadingUri)) {
				cancelled = true;
			}
		}
		// The CANCEL intent still goes into the queue; onHandleIntent drops it because it has an
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Download requests carry no action; any intent with one, such as CANCEL, is skipped.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.cyrevik.souratealbaqarah.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cyrevik.souratealbaqarah.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.cyrevik.souratealbaqarah.extra.OVERWRITE", false);
		boolean autoplay = intent.getBooleanExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", false);

		File file = new File(toPath);
		// Without overwrite, a file already at the path is the download's result.
		if (!overwrite && file.exists()) {
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}

		// The flag is cleared for each download, so a cancel aimed at an earlier uri does not stop
		// this one.
		downloadingUri = fromUri;
		cancelled = false;
		broadcast("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, null);

		// The data goes to a temporary file that replaces the file only when it is complete.
		File tempFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// This call sends the request; any status other than 200 is an ERROR that includes the
			// code and message.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				broadcast("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.ERROR", fromUri, toPath,
						getString(R.string.download_failed, fromUri, responseCode + " " + connection.getResponseMessage()));
				return;
			}
			String contentType = connection.getContentType();
			// Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg". A
			// missing Content-Type gives "".
			String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			// Lets a caller refuse responses, such as an HTML error page, that come back with
			// status 200.
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				broadcast("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.ERROR", fromUri, toPath,
						getString(R.string.download_failed, fromUri, mimeType));
				return;
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				// Copies 8 KB at a time until the stream ends or cancelled is set.
				for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				// Both streams are closed even when a read or write throws.
				out.close();
				in.close();
			}

			// A cancelled download leaves no ".part" file and leaves any file already at the
			// target untouched.
			if (cancelled) {
				tempFile.delete();
				broadcast("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.CANCELLED", fromUri, toPath, null);
			}
			else if (tempFile.renameTo(file)) {
				broadcastDownloaded(fromUri, toPath, autoplay);
			}
			else {
				tempFile.delete();
				broadcast("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.ERROR", fromUri, toPath,
						getString(R.string.download_failed, fromUri, toPath));
			}
		}
		catch (IOException e) {
			// Any I/O failure, including a bad URL, removes the partial file and reports the
			// exception text.
			tempFile.delete();
			broadcast("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.ERROR", fromUri, toPath,
					getString(R.string.download_failed, fromUri, e.toString()));
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in every outcome, so a later CANCEL for this uri finds nothing running and
			// sets no flag.
			downloadingUri = null;
		}
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		Intent broadcastIntent = newBroadcast("com.cyrevik.souratealbaqarah.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
		// AUTOPLAY is echoed back so the receiver can start playback once the file is in place.
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}

	private void broadcast(String action, String fromUri, String toPath, String errorMessage)
	{
		Intent broadcastIntent = newBroadcast(action, fromUri, toPath);
		if (errorMessage != null) {
			broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(broadcastIntent);
	}

	private Intent newBroadcast(String action, String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		// Receivers must list category DEFAULT in their filters to receive these broadcasts.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.cyrevik.souratealbaqarah.extra.TO_PATH", toPath);
		return broadcastIntent;
	}
}
