/*
 * Keeps a screen's tracks in items, with a parallel order list of indexes and a cursor,
 * currentIndex. next and previous move the cursor through either plain index order or the shuffled
 * order, under the repeat rules. PlaylistExpander fills the items from a screen's resource arrays
 * and reads .m3u and .pls files from assets or over HTTP. Its build copies the result into a plain
 * Playlist. PlaylistFileStore writes the identity, modes and tracks to JSON in private storage and
 * reads them back into a new Playlist. Both helpers keep a volatile state that other threads poll,
 * and a cancel makes them stop early.
 */
package com.cyrevik.souratealbaqarah;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play cursor, its repeat and shuffle modes and the player's state. The
 * managers hand it over through their static slot; PlaylistExpander builds it and PlaylistFileStore saves it.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * ONE_TRACK repeats only on a COMPLETED advance, so a MANUAL next still moves on; ALL_TRACKS
     * wraps in both directions; OFF stops at either end.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the cursor moves on: a user's request, or the end of the track being played. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Saved by name, and restored only when the file has the key.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * The playlist's identity for isSamePlaylist; a null id never matches.
     */
    public String id;
    public String title;
    /** The assets folder of the tracks; null or empty when an asset's uri is its whole path. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state when the playlist was handed over; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Metadata that the managers carry from the playlist they expand onto the new one.
    public String baseUrl, description, author, imageUrl, category, copyright, language, genre, artwork;
    /**
     * The strings from baseUrl on, and playerState, are copied by the private constructor but not
     * saved by PlaylistFileStore, so a loaded playlist has them null and Stopped.
     */
    public String firstModifiedDate, networkDownloadType, networkDownloadInterval, lowerCaseFilenames;
    public String urlFormat, titleFormat, filenameTemplate, trackType, prefix, sortOrder;
    public String version, updatedAt, extra, sourceId, sourceUrl, sourceName, sourceExtra;

    /**
     * Package-private so the nested classes can read it; only add appends, which keeps order a
     * permutation of 0 to size - 1.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The shuffled order, which plays in SHUFFLE mode: indexes into items. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * setCurrentIndex does not check it, so it may hold an invalid index; every reader guards with
     * isValidIndex or falls back to the start of play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Re-adds each item through add, so order starts as 0..n-1, then reshuffles in SHUFFLE mode.
     * currentIndex is not copied and stays -1, so no track is pinned first.
     */
    private Playlist(final Playlist p) {
        id = p.id;
        title = p.title;
        folder = p.folder;
        ownerClassName = p.ownerClassName;
        source = p.source;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        playerState = p.playerState;
        baseUrl = p.baseUrl;
        description = p.description;
        author = p.author;
        imageUrl = p.imageUrl;
        category = p.category;
        copyright = p.copyright;
        language = p.language;
        genre = p.genre;
        artwork = p.artwork;
        firstModifiedDate = p.firstModifiedDate;
        networkDownloadType = p.networkDownloadType;
        networkDownloadInterval = p.networkDownloadInterval;
        lowerCaseFilenames = p.lowerCaseFilenames;
        urlFormat = p.urlFormat;
        titleFormat = p.titleFormat;
        filenameTemplate = p.filenameTemplate;
        trackType = p.trackType;
        prefix = p.prefix;
        sortOrder = p.sortOrder;
        version = p.version;
        updatedAt = p.updatedAt;
        extra = p.extra;
        sourceId = p.sourceId;
        sourceUrl = p.sourceUrl;
        sourceName = p.sourceName;
        sourceExtra = p.sourceExtra;
        for (final AudioItem item : p.items) {
            add(item);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    void add(final AudioItem item) {
        // The new index is the size before the append: with three items, 3 goes into order and the
        // item becomes items[3]. In a shuffled order the new track plays last.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are matched with isSameTrack, and the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so a null uri is never found.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order and returns its index. A finished track is played
     * again under ONE_TRACK; past the last track ALL_TRACKS starts over, and otherwise -1 is returned and the
     * cursor stays.
     */
    public int next(final AdvanceReason reason) {
        // An empty list returns -1 before any mode applies and leaves the cursor alone.
        if (items.isEmpty()) {
            return -1;
        }
        // A replay needs a valid cursor; with no current track, ONE_TRACK moves on as OFF does.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        final List<Integer> playOrder = playOrder();
        // A cursor missing from the order makes indexOf return -1, so position 0, the first track.
        // Example: SEQUENTIAL, three items, cursor 2: position 3 reaches the end, so on a MANUAL
        // advance OFF and ONE_TRACK return -1 and ALL_TRACKS goes to 0.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /**
     * Moves the cursor to the previous track in play order and returns its index. Before the first track
     * ALL_TRACKS goes to the last one, and otherwise the first track stays current.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        final List<Integer> playOrder = playOrder();
        // With the cursor at -1, position is -2; since that cursor is invalid the result is the
        // first track, even under ALL_TRACKS.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Example: with the cursor on the first of four tracks, ALL_TRACKS goes to position 3
            // and the other modes stay at position 0.
            position = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /** The order that plays: the shuffled order in SHUFFLE mode, the list's own order in SEQUENTIAL mode. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The live list is returned, so callers only read it; the sequential list is built
            // anew on each call.
            return order;
        }
        final List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /** Draws a new play order; the current track comes first, so the others all follow it. */
    public void shuffle() {
        // Example: order [0,1,2] shuffled to [2,1,0] with cursor 1 becomes [1,2,0]. Without a
        // valid cursor the shuffle stays as drawn.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The same logical playlist: the same id (the managers rebuild a playlist under its id). */
    public boolean isSamePlaylist(final Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when o is this very playlist object. */
    public boolean matches(final Object o) {
        return this == o;
    }

    /** True when other plays its tracks in the same order, so it needs no shuffle of its own. */
    public boolean hasSameOrder(final Playlist other) {
        // Compares the order lists element by element in either mode; two unshuffled playlists of
        // equal size compare equal.
        return other != null && order.equals(other.order);
    }

    /** Called before each sync comparison; there is nothing to prepare. */
    public static void prepareComparison() {
    }

    /** True when an entry of the track-types array is a playlist file, which the screen's manager expands. */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // Only the types array is read; filesResId is not used.
        for (final String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.fromToken(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen (files, titles, descriptions, track types),
     * turning each playlist-file entry into the tracks it lists.
     */
    public static class PlaylistExpander extends Playlist {
        /** Kept from the screen that made the first expander, so a manager's expander can read the assets. */
        private static Context appContext;

        private enum State {
            PENDING, RUNNING, DONE
        }

        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Each Context constructor replaces the shared appContext with the application context.
         * The id and title constructor leaves it as it was, and reading an asset while none is set
         * fails.
         */
        public PlaylistExpander(final Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int typesResId) {
            final Resources res = context.getResources();
            // The titles, descriptions and types arrays are indexed by the files array's
            // positions, so each must be at least as long as it.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // RUNNING, then DONE, is set even when the loop is cancelled or a file fails, so
            // isPending is false afterwards.
            state = State.RUNNING;
            // Cancellation is checked between entries; an entry already being read still finishes.
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // The entry's own title is not used, and its description goes to every
                        // track the file lists. A read failure keeps the tracks added so far but
                        // makes build return null.
                        addListed(files[i], readList(files[i]), descriptions[i]);
                    } catch (final IOException e) {
                        Log.w(TAG, "Can't read the playlist " + files[i], e);
                        failed = true;
                    }
                } else {
                    // Any other type becomes one item with the file as its uri.
                    add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            state = State.DONE;
            return this;
        }

        private static String readList(final String location) throws IOException {
            InputStream in;
            // An http or https location is fetched with 15 s timeouts and must answer 200;
            // anything else is an asset path read through appContext.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                in = connection.getInputStream();
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read the asset " + location);
                }
                in = appContext.getAssets().open(location);
            }
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // The whole body is buffered and decoded as UTF-8 at once, so a multi-byte
                // character split across reads stays intact.
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        /** Adds the entries of an .m3u or .pls text; a relative entry is taken from the list's own folder. */
        private void addListed(final String location, final String text, final String description) {
            final int slash = location.lastIndexOf('/');
            // Example: "lists/a.m3u" gives the base "lists/", which prefixes every relative entry;
            // a location without a slash gives an empty base.
            final String base = slash < 0 ? "" : location.substring(0, slash + 1);
            // The .pls rules are chosen by the extension, in any letter case; every other file is
            // read as M3U.
            final boolean pls = location.toLowerCase(java.util.Locale.US).endsWith(".pls");
            final List<String> files = new ArrayList<String>();
            final List<String> titles = new ArrayList<String>();
            String extinf = null;
            // Splits on LF or CRLF, and each line is trimmed before matching.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    final int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    final String key = line.substring(0, eq).toLowerCase(java.util.Locale.US);
                    final String value = line.substring(eq + 1).trim();
                    // Example: "File2=b.mp3" sets files[1]. Numbers may come in any order or with
                    // gaps, and keys such as NumberOfEntries or Length1 are ignored.
                    if (key.matches("file\\d+")) {
                        setAt(files, Integer.parseInt(key.substring(4)) - 1, value);
                    } else if (key.matches("title\\d+")) {
                        setAt(titles, Integer.parseInt(key.substring(5)) - 1, value);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // The text after the first comma titles the next entry line; with no comma the
                    // title is null.
                    extinf = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Any non-empty line that is not a comment is an entry; other # lines are
                    // ignored.
                    files.add(line);
                    titles.add(extinf);
                    // Reset so that an #EXTINF title belongs to one entry only.
                    extinf = null;
                }
            }
            for (int i = 0; i < files.size(); i++) {
                final String file = files.get(i);
                // Gaps that setAt left for missing .pls numbers are skipped.
                if (file == null) {
                    continue;
                }
                final boolean web = file.startsWith("http://") || file.startsWith("https://");
                // titles can be shorter than files, for example when a .pls has fewer TitleN keys.
                String name = i < titles.size() ? titles.get(i) : null;
                if (name == null || name.isEmpty()) {
                    // Example: "dir/b.mp3" without a title is named "b.mp3".
                    name = file.substring(file.lastIndexOf('/') + 1);
                }
                // Absolute web entries become REMOTE with their URL as is; the others become ASSET
                // with the list's base prefixed.
                add(new AudioItem(name, description, web ? file : base + file,
                        web ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
            }
        }

        private static void setAt(final List<String> list, final int index, final String value) {
            // Example: setting index 3 on an empty list pads it to [null, null, null] before
            // writing the value.
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        }

        /** The playlist built so far, or null when a playlist file of it could not be read. */
        public Playlist build() {
            // The copy is a plain Playlist, so the expander's flags and cursor stay behind, and a
            // SHUFFLE copy draws its own order.
            return failed ? null : new Playlist(this);
        }

        public void cancel() {
            // The flag also makes isPending false from then on.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING && !cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files with the time of the save, and loads it back.
     */
    public static class PlaylistFileStore {
        public enum FileState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED by a manager to stop a load. */
        public volatile FileState state = FileState.PENDING;
        /** The time of the save, in milliseconds since the epoch, once a load has read it. */
        public long timestamp;
        /**
         * Set by the save constructor, or replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(final Context context, final String filename) throws IOException {
            // A store cancelled before it starts reads nothing and keeps its playlist.
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.RUNNING;
            try {
                // Opens the file among the app's private files; a missing file throws and leaves
                // the state FAILED.
                final FileInputStream in = context.openFileInput(filename);
                final JSONObject json;
                try {
                    final StringBuilder text = new StringBuilder();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String line; (line = reader.readLine()) != null;) {
                        text.append(line).append('\n');
                    }
                    json = new JSONObject(text.toString());
                } finally {
                    in.close();
                }
                // A missing timestamp, items or mode key throws JSONException, which is reported
                // as an IOException after FAILED is set.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (final JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (final IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // A cancel during the read keeps the state CANCELLED, yet the playlist just read is
            // kept.
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(final Context context) {
            // The context is unused; before a load this is whatever the constructor gave, null for
            // the no-argument one.
            return playlist;
        }

        /**
         * Saving does not look at CANCELLED and does not update timestamp; MODE_PRIVATE replaces
         * any earlier file of that name.
         */
        public void save(final Context context, final String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                // The whole text is built before the file is opened, so a JSONException leaves an
                // earlier file untouched.
                final byte[] data = toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
                final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (final JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Can't write the playlist " + filename, e);
            } catch (final IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            state = FileState.DONE;
        }

        private static JSONObject toJson(final Playlist p, final long time) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("timestamp", time);
            // Android's JSONObject drops a key whose value is null, so a null id, title, folder or
            // source is simply absent and loads back as null.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("source", p.source == null ? null : p.source.name());
            // Enums are stored by name, and fromJson turns them back with valueOf, so a renamed
            // constant no longer loads.
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            final JSONArray items = new JSONArray();
            for (final AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            // optString with a null fallback gives null for a missing key.
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                // Each item needs a uri and a type; the other fields are optional.
                final AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.getString("uri"), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                // Items go through add, so order stays aligned with them.
                p.add(item);
            }
            // The saved order is not stored, so a loaded SHUFFLE playlist draws a new one; with
            // the cursor at -1, no track is put first.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }
    }
}
