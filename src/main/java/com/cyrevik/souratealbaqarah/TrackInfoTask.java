/*
 * Binds the screens' tag and status lookups to AsyncTask and gives them one shared tag reader
 * built on MediaMetadataRetriever.
 */
package com.cyrevik.souratealbaqarah;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of a screen's track-info lookups (HtmlFetchTask, AssetInfoTask, RemoteTrackInfoLoader). The lookup runs
 * off the main thread and reports on it; a screen holds the running one to cancel(true) it, after which it reports
 * nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags of the retriever's data source, or null when it has none of artist, album and year. */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        // The caller must already have set the retriever's data source; extractMetadata returns
        // null for any tag the source lacks.
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A source with only some tags still yields a TrackInfo whose missing fields are null;
        // only when all three are missing does the callback receive null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
