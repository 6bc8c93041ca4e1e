package com.zenvetec.musicedcosta;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index (-1 for none), a repeat mode and a shuffle mode. Items keep
 * their indexes; shuffle() only changes the play order that next() and previous() follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Track type of an entry that names a podcast (RSS) feed. The expander fetches the feed and
     * adds one remote track per episode. Other types are AudioItem.StreamType names.
     */
    static final String TYPE_FEED = "feed";

    public String id;
    public String title;
    /** Asset folder of the playlist's bundled tracks. */
    public String folder;
    public String titles, descriptions, trackTypes, description, album, artist, genre;
    public String url, format, type, extendedTimes, options, properties, flags;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state while it holds this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    // Play order under SHUFFLE (item indexes), or null when not shuffled yet
    private int[] order;

    /** Called before a playlist is handed to the service; there is nothing to set up. */
    public static void ensureInitialized() {
    }

    /**
     * True when one of the tracks is not a bundled asset (a remote file, a live stream or a feed):
     * such a list is expanded by the playlist manager in the background and kept as a saved file.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (!TextUtils.isEmpty(files[i]) && (isFeed(types[i]) || streamType(types[i], files[i]) != AudioItem.StreamType.ASSET)) return true;
        }
        return false;
    }

    static boolean isFeed(String type) {
        return type != null && TYPE_FEED.equalsIgnoreCase(type.trim());
    }

    /** The StreamType named by type, or else REMOTE for a uri with a scheme and ASSET otherwise. */
    static AudioItem.StreamType streamType(String type, String file) {
        for (AudioItem.StreamType t : AudioItem.StreamType.values()) {
            if (type != null && t.name().equalsIgnoreCase(type.trim())) return t;
        }
        return file != null && file.contains("://") ? AudioItem.StreamType.REMOTE : AudioItem.StreamType.ASSET;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** Same playlist by id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True for this very object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** True when both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int p = 0; p < size(); p++) {
            if (!AudioItem.areSame(getItem(at(p)), other.getItem(other.at(p)))) return false;
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest);
        int[] newOrder = new int[items.size()];
        int p = 0;
        if (isValidIndex(currentIndex)) newOrder[p++] = currentIndex;
        for (int i : rest) newOrder[p++] = i;
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. At the end, OFF stays on the last track while
     * ONE_TRACK and ALL_TRACKS wrap to the first: repeating one track is the player's job, and a
     * manual advance leaves it.
     */
    public void next(AdvanceReason reason) {
        move(1);
    }

    /** Moves to the previous track in play order, with the same end rules as next(). */
    public void previous() {
        move(-1);
    }

    private void move(int step) {
        int n = items.size();
        if (n == 0) return;
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) shuffle();
        int p = currentIndex == -1 ? 0 : position(currentIndex) + step;
        if (p < 0 || p >= n) {
            p = repeatMode == RepeatMode.OFF ? (p < 0 ? 0 : n - 1) : (p + n) % n;
        }
        currentIndex = at(p);
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    // Item index at play position p
    private int at(int p) {
        return isShuffled() ? order[p] : p;
    }

    // Play position of item index i
    private int position(int i) {
        if (!isShuffled()) return i;
        for (int p = 0; p < order.length; p++) {
            if (order[p] == i) return p;
        }
        return -1;
    }


    /**
     * Makes a playlist from the four track arrays of a screen: files, titles, descriptions and
     * track types. A type is an AudioItem.StreamType name ("asset", "remote", "live") or "feed".
     * path is both the playlist id and its asset folder. Safe to cancel from another thread.
     */
    public static class PlaylistExpander {

        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        private static final int TIMEOUT_MS = 15000;

        public String path;
        public String title;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder, titles, descriptions, trackTypes, description, album, artist, genre;
        public String url, format, type, extendedTimes, options, properties, flags;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources r = context.getResources();
            return expand(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions),
                    r.getStringArray(types));
        }

        /** Adds the tracks; a feed entry is fetched and adds its episodes. Returns this expander. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = get(types, i);
                    if (isFeed(type)) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], get(titles, i), get(descriptions, i), streamType(type, files[i])));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                state = DONE;
            }
            return this;
        }

        private static String get(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        // Each RSS <item> with an <enclosure url> becomes a remote track
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            URLConnection connection = new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.StreamType.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && item != null && TextUtils.isEmpty(parser.getNamespace())) {
                        if ("title".equals(tag)) item.title = parser.nextText();
                        else if ("description".equals(tag)) item.description = parser.nextText();
                        else if ("enclosure".equals(tag)) item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        if (!TextUtils.isEmpty(item.uri)) items.add(item);
                        item = null;
                    }
                }
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) return null;
            Playlist p = new Playlist();
            p.id = path;
            p.title = title;
            p.folder = folder != null ? folder : path;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            p.titles = titles; p.descriptions = descriptions; p.trackTypes = trackTypes;
            p.description = description; p.album = album; p.artist = artist; p.genre = genre;
            p.url = url; p.format = format; p.type = type;
            p.extendedTimes = extendedTimes; p.options = options; p.properties = properties; p.flags = flags;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }


    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. A cancelled load keeps
     * no playlist; a file that is not a playlist makes hasFailed() true.
     */
    public static class PlaylistFile {

        public enum CancelMode { NONE, CANCELLED }

        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        private static final String[] KEYS = {"id", "title", "folder", "titles", "descriptions", "trackTypes",
                "description", "album", "artist", "genre", "url", "format", "type", "extendedTimes", "options",
                "properties", "flags"};

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** Modification time of the loaded file, epoch ms. */
        public long timestamp;

        private Playlist playlist;
        private volatile int state = PENDING;
        private volatile boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            state = RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
                if (!isCancelled()) playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                state = DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            String[] values = {p.id, p.title, p.folder, p.titles, p.descriptions, p.trackTypes, p.description,
                    p.album, p.artist, p.genre, p.url, p.format, p.type, p.extendedTimes, p.options, p.properties,
                    p.flags};
            for (int i = 0; i < KEYS.length; i++) o.put(KEYS[i], values[i]);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int i : p.order) order.put(i);
                o.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem a : p.items) {
                items.put(new JSONObject().put("uri", a.uri).put("title", a.title).put("album", a.album)
                        .put("artist", a.artist).put("year", a.year).put("description", a.description)
                        .put("stream", a.stream.name()));
            }
            o.put("items", items);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            String[] v = new String[KEYS.length];
            for (int i = 0; i < KEYS.length; i++) v[i] = string(o, KEYS[i]);
            Playlist p = new Playlist();
            p.id = v[0]; p.title = v[1]; p.folder = v[2]; p.titles = v[3]; p.descriptions = v[4];
            p.trackTypes = v[5]; p.description = v[6]; p.album = v[7]; p.artist = v[8]; p.genre = v[9];
            p.url = v[10]; p.format = v[11]; p.type = v[12]; p.extendedTimes = v[13]; p.options = v[14];
            p.properties = v[15]; p.flags = v[16];
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject a = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(a, "uri"), string(a, "title"), string(a, "description"),
                        AudioItem.StreamType.valueOf(a.getString("stream")));
                item.album = string(a, "album");
                item.artist = string(a, "artist");
                item.year = string(a, "year");
                p.items.add(item);
            }
            JSONArray order = o.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) p.order[i] = order.getInt(i);
            }
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        private static String string(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
