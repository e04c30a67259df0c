/*
 * Opens the URL with MediaMetadataRetriever in the background and reads it through the inherited
 * readTags. It then hands the result, or null when nothing could be read, to the callback in
 * onPostExecute.
 */
package com.cyrevik.souratealbaqarah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL, started with execute(url). */
final class RemoteTrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteTrackInfoLoader(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not reachable, or not a media file the retriever can read.
            return null;
        } finally {
            try {
                // The retriever is released on every path; release is declared with IOException,
                // which is only printed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
