/*
 * Holds a screen's tracks and moves through them: next and previous pick the new current index
 * from the repeat and shuffle modes, with -1 meaning no track. PlaylistExpander turns resource
 * arrays into a Playlist, fetching .pls or .m3u station links over HTTP off the main thread, and
 * PlaylistLoader writes or reads that Playlist as JSON. Both helpers share PlaylistLoader.State;
 * once CANCELLED is set from another thread, every later state change fails, which ends their work
 * early.
 */
package com.mivorio.dev665279.app946753;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and the player state
 * last known for it. Built from a screen's four track arrays by PlaylistExpander and kept as a
 * JSON file in the app's files by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL: the user asked for another track; AUTOMATIC: the current track ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /**
     * One generator shared by all playlists, created lazily by the synchronized ensureInitialized.
     */
    private static Random random;

    public String id, name, folder, activityClassName;
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    // Carried to the expanded playlist and kept in the JSON file
    public Object style, options, source, extras;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either a valid index into items or -1; setCurrentIndex forces anything out of range to -1.
     */
    private int currentIndex = -1;

    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Same logical list (same id).
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same object.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, so a null argument never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track (a random other one when shuffling). MANUAL always moves and wraps
     * around; AUTOMATIC stays on the track with ONE_TRACK, wraps with ALL_TRACKS and, with OFF,
     * returns false after the last track.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        final boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // ONE_TRACK keeps the track only while one is current; with no current track a new one is
        // chosen.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 items and current index 2, sequential order gives 3, which is past the end.
        int index = shuffleMode == ShuffleMode.SHUFFLE ? randomIndex() : currentIndex + 1;
        if (index >= items.size()) {
            // That case returns false on AUTOMATIC with OFF and leaves the index at 2; otherwise
            // it wraps to 0. Shuffled indexes are always in range, so a shuffled AUTOMATIC run
            // never ends here.
            if (automatic && repeatMode == RepeatMode.OFF) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous track (a random other one when shuffling), wrapping to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int index = shuffleMode == ShuffleMode.SHUFFLE ? randomIndex() : currentIndex - 1;
        // From index 0, or from -1 for no track, the list wraps to its last item.
        currentIndex = index < 0 ? items.size() - 1 : index;
        return true;
    }

    /**
     * Callers check for an empty list first, because nextInt(0) would throw.
     */
    private int randomIndex() {
        ensureInitialized();
        final int size = items.size();
        if (size < 2 || !isValidIndex(currentIndex)) {
            // With one item or no current track, any index may be chosen, including the current
            // one.
            return random.nextInt(size);
        }
        final int index = random.nextInt(size - 1);
        // With 5 items and current index 2, nextInt(4) gives 0 to 3; 0 and 1 stay and 2 and 3
        // become 3 and 4, so the current track is never chosen and the others are equally likely.
        return index < currentIndex ? index : index + 1;
    }

    /**
     * True if any track of the arrays is a station link that needs expanding over the network.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (typeOf(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The resources' track-type words are the AudioItem.Type names: asset, url, stream, playlist.
     */
    private static AudioItem.Type typeOf(String type) {
        // Locale.US keeps the uppercasing independent of the device language; an unknown word
        // throws IllegalArgumentException.
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /**
     * Decodes the whole stream as UTF-8 and closes it even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, with the time it was
     * saved. Its state is volatile because a manager cancels it from the main thread while it
     * works on the worker thread; a cancel is never overwritten.
     */
    public static class PlaylistLoader {

        public enum State { IDLE, STARTED, RUNNING, FINISHED, STOPPED, CANCELLED }

        public volatile State state = State.IDLE;
        /**
         * Milliseconds since the epoch at which the file was written, taken from the file by load
         * or set by save.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            playlist = toSave;
        }

        /**
         * Sets timestamp and keeps the playlist for getPlaylist; ends FINISHED, STOPPED (failed)
         * or CANCELLED. A file that is not valid JSON throws IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            try {
                // If the loader is already cancelled, every moveTo here is refused and the state
                // stays CANCELLED.
                moveTo(State.STARTED);
                final String text = read(context.openFileInput(fileName));
                // A cancel that arrives while the file is read skips parsing, and playlist keeps
                // its old value.
                if (moveTo(State.RUNNING)) {
                    final JSONObject json = new JSONObject(text);
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                    moveTo(State.FINISHED);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // A missing or badly typed key and an unknown enum name both end up as this
                // IOException; a missing file throws FileNotFoundException, which passes through
                // unchanged.
                throw new IOException("Unreadable playlist " + fileName, e);
            } finally {
                // Any failure or early exit ends STOPPED, unless the loader was cancelled, since
                // moveTo refuses to leave CANCELLED.
                if (state != State.FINISHED) {
                    moveTo(State.STOPPED);
                }
            }
        }

        public void save(Context context, String fileName) throws IOException {
            try {
                // Save starts at RUNNING with no STARTED step and goes on even when this call is
                // refused; only the state stays CANCELLED.
                moveTo(State.RUNNING);
                // The time is taken before serializing, so the field and the saved file carry the
                // same value.
                timestamp = System.currentTimeMillis();
                final byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                moveTo(State.FINISHED);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state != State.FINISHED) {
                    moveTo(State.STOPPED);
                }
            }
        }

        public Playlist getPlaylist(Context context) {
            // The playlist given to the constructor or read by the last finished load, else null.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isStopped() {
            return state == State.STOPPED;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Synchronized so a check for CANCELLED and the following write happen together with
         * respect to other moveTo calls.
         */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // JSONObject.put with a null value stores no key, so a null field is missing from
                // the file and optString's null fallback restores it.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
                    .put("folder", p.folder).put("activityClassName", p.activityClassName)
                    .put("state", p.state.name()).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("currentIndex", p.currentIndex)
                    .put("style", p.style).put("options", p.options).put("source", p.source)
                    .put("extras", p.extras).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.activityClassName = json.optString("activityClassName", null);
            // The state and both modes are required: a missing key throws JSONException, and an
            // unknown name throws IllegalArgumentException from valueOf.
            p.state = AudioService.State.valueOf(json.getString("state"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.style = json.opt("style");
            p.options = json.opt("options");
            p.source = json.opt("source");
            p.extras = json.opt("extras");
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // Runs after the items are added, because setCurrentIndex checks the index against
            // them; an index saved past the end becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays (files, titles, descriptions,
     * types). addTracks expands each station link (.pls or .m3u) into the streams it lists.
     */
    public static class PlaylistExpander {
        public String path, activityClassName;
        /**
         * Not copied into the built playlist.
         */
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public Object style, options, source, extras;
        private String id, name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may be called from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.IDLE;

        /**
         * For a screen: the playlist takes the screen's title as its name, path as its id.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                // A non-activity context leaves the name null.
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        /**
         * Re-creates a playlist with the id and name of an earlier one.
         */
        public PlaylistExpander(String id, String name) {
            // The id doubles as the path, and build() then uses it as the folder too.
            this.id = path = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four arrays as they are, without network work.
         */
        public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            // Types must have an entry for every file; titles and descriptions may be shorter and
            // fill in "".
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each station link by the streams it lists (read over HTTP, so
         * never on the main thread); a link that cannot be read stays a PLAYLIST item. Stops at
         * the next track once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Tracks go onto any already added by loadTracks or an earlier addTracks call.
            moveTo(PlaylistLoader.State.STARTED);
            // Cancellation is checked before each track; a network read that has already started
            // is not interrupted.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem item = track(files, titles, descriptions, types, i);
                final List<String> streams = new ArrayList<String>();
                // Once RUNNING, the state stays RUNNING through later non-link tracks until
                // FINISHED below; a cancel that lands just before this call skips the read.
                if (item.type == AudioItem.Type.PLAYLIST && moveTo(PlaylistLoader.State.RUNNING)) {
                    streams.addAll(readStreams(item.uri));
                }
                for (String stream : streams) {
                    // A .pls that lists two streams yields two STREAM items, both with the link's
                    // title and description.
                    items.add(new AudioItem(stream, item.title, item.description, AudioItem.Type.STREAM));
                }
                if (streams.isEmpty()) {
                    // A non-link track, or a link that gave no streams, is added unchanged.
                    items.add(item);
                }
            }
            // Refused after a cancel, so a cancelled expander never reports FINISHED.
            moveTo(PlaylistLoader.State.FINISHED);
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The new playlist has no current track (-1) and the Stopped state.
            final Playlist playlist = new Playlist();
            // An explicit id wins; otherwise the path is the id.
            playlist.id = id != null ? id : path;
            playlist.name = name;
            playlist.folder = path;
            playlist.activityClassName = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.style = style;
            playlist.options = options;
            playlist.source = source;
            playlist.extras = extras;
            // Copies the item references into the playlist's own list, so later additions to the
            // expander do not change it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.State.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        private synchronized boolean moveTo(PlaylistLoader.State next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // A missing title or description becomes "", while a missing type throws
            // ArrayIndexOutOfBoundsException.
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "", typeOf(types[i]));
        }

        /**
         * The stream URLs of a station link: "FileN=URL" lines of a .pls, the URL lines of an
         * .m3u ("#" lines are comments). None if the link cannot be read.
         */
        private static List<String> readStreams(String link) {
            final List<String> streams = new ArrayList<String>();
            try {
                // Each link gets 15 seconds to connect and 15 seconds per read.
                final HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // The whole body is read before any line is looked at, so an IOException
                    // leaves the list empty and never partial.
                    for (String line : read(connection.getInputStream()).split("\r?\n")) {
                        line = line.trim();
                        if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                            line = line.substring(line.indexOf('=') + 1).trim();
                        }
                        // Only http and https lines count, which also drops "#EXTM3U" and other
                        // "#" lines of an .m3u.
                        if (line.startsWith("http://") || line.startsWith("https://")) {
                            streams.add(line);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return streams;
        }
    }
}
