/*
 * Models a playable list of AudioItem tracks with its cursor and modes, and moves that cursor
 * through next and previous, which map between item indexes and playing order with toOrder and
 * fromOrder. PlaylistExpander builds a Playlist from parallel resource arrays, and PlaylistLoader
 * writes one to JSON and reads it back; the Playlist(PlaylistLoader, Context) constructor takes
 * over what a loader holds. checkConsistency repairs the playlist held by
 * Audio591412_PlaylistManager so that its cursor and shuffle order fit its items.
 */
package com.valvoria.aishanahlaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list with the cursor and the modes used to play them. With shuffle on, the
 * tracks are visited in shuffleOrder, a permutation of the item indexes.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Type {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: a user's request, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_FINISHED
    }

    public String id;
    public String name;
    public Type type = Type.AUTOMATIC;
    public String folder;
    public String author;
    public String artwork;
    public String genre;
    public String language;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no track is selected; the cursor methods treat any index outside 0 to size - 1 the
     * same way.
     */
    public int currentIndex = -1;
    public int position;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Should hold each index from 0 to size - 1 exactly once; ensureShuffleOrder rebuilds it only
     * when its length differs from size.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State state = AudioService.State.Stopped;

    Playlist() {
    }

    /**
     * Takes the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must already hold a playlist, read by load or passed to its constructor,
        // since it is used without a null check; the item and shuffle lists are shared with it,
        // not copied.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        type = loaded.type;
        folder = loaded.folder;
        author = loaded.author;
        artwork = loaded.artwork;
        genre = loaded.genre;
        language = loaded.language;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
        position = loaded.position;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
    }

    /**
     * True while a network connection is up: the playlist is then expanded and saved by its
     * manager. Offline, it is built straight from the resources.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Repairs the playlist held by the manager, so that the playlists compared with it are
     * judged against a valid cursor and shuffle order.
     */
    public static void checkConsistency() {
        Playlist loaded = Audio591412_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
            loaded.ensureShuffleOrder();
            // An invalid cursor moves to the first track, or to -1 when the list is empty.
            if (!loaded.isValidIndex(loaded.currentIndex)) {
                loaded.currentIndex = loaded.size() > 0 ? 0 : -1;
            }
        }
    }

    public int size() {
        // A null item list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists with null ids count as the same.
        return other != null && ObjectUtils.equals(id, other.id);
    }

    /**
     * A new random order of all items.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            shuffleOrder.add(index);
        }
        // Collections.shuffle uses its own random source, so each call gives a fresh order; an
        // empty list gives an empty order.
        Collections.shuffle(shuffleOrder);
    }

    private void ensureShuffleOrder() {
        // Only the length is checked: an order of the right size is kept as it stands.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
    }

    /**
     * The places of the items in playing order: shuffleOrder with shuffle on, else 0 to size - 1.
     */
    private int toOrder(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        ensureShuffleOrder();
        // indexOf searches the whole order; with order [2, 0, 1], item 0 sits at place 1.
        return shuffleOrder.indexOf(index);
    }

    private int fromOrder(int order) {
        // Expects order in 0 to size - 1 and, with shuffle on, a shuffleOrder of full length.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(order) : order;
    }

    /**
     * Moves the cursor to the track that plays next. A finished track plays again with repeat
     * ONE_TRACK; after the last track the cursor wraps to the first only with ALL_TRACKS. Returns
     * false, leaving the cursor, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a finished track repeats; a MANUAL advance moves on even with ONE_TRACK.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // A cursor outside the list starts at the first place in playing order. With shuffle order
        // [2, 0, 1] and cursor 0, place 1 plus 1 gives place 2, so the cursor becomes item 1; from
        // item 1, place 3 runs past the end and wraps to place 0, item 2, only with ALL_TRACKS.
        int order = isValidIndex(currentIndex) ? toOrder(currentIndex) + 1 : 0;
        if (order >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            order = 0;
        }
        currentIndex = fromOrder(order);
        return true;
    }

    /**
     * Moves the cursor to the track before. At the first track it wraps to the last with
     * ALL_TRACKS and otherwise stays, returning false.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // An invalid cursor goes to the first place in playing order, and ONE_TRACK has no effect
        // here. With three sequential tracks and cursor 0, place -1 becomes place 2 under
        // ALL_TRACKS.
        int order = isValidIndex(currentIndex) ? toOrder(currentIndex) - 1 : 0;
        if (order < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            order = size() - 1;
        }
        currentIndex = fromOrder(order);
        return true;
    }

    /**
     * Builds a playlist from the four track arrays of the resources: file, title, description
     * and AudioItem.Type name, one entry per track.
     */
    public static class PlaylistExpander {
        public enum Source {
            RESOURCES
        }

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public String id;
        public String name;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public Source source = Source.RESOURCES;
        public String author;
        public String artwork;
        public String genre;
        public String language;
        /**
         * volatile, so a cancel set from another thread is seen by the loop in expand.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Leaves every field at its default, including a null id and name.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            expand(files, titles, descriptions, types);
        }

        /**
         * One item per file; a cancel stops it between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // Only a PENDING expander becomes RUNNING; a cancelled one stays CANCELLED and adds
            // nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Each call replaces the items, so expanding twice does not duplicate tracks.
            items.clear();
            // The title, description and type arrays must be at least as long as files, and each
            // type must name an AudioItem.Type constant, or valueOf throws
            // IllegalArgumentException.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                items.add(new AudioItem(files[index], titles[index], descriptions[index],
                        AudioItem.Type.valueOf(types[index])));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The playlist with the items expanded so far, its cursor on the first track.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.type = type;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.language = language;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The copy keeps the built playlist apart from later expand calls on this expander.
            playlist.items = new ArrayList<>(items);
            // An empty expansion leaves the cursor at -1.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // A fresh shuffle order is made every time, matching the copied items.
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, stamped with the time it
     * was saved.
     */
    public static class PlaylistLoader {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile, so a cancel set on another thread is seen by the item loop in load.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * Set by the constructor or by a successful load; save and the Playlist constructor read
         * it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * FileNotFoundException when the file is absent, IOException when it can't be read as a
         * playlist.
         */
        public void load(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            byte[] data;
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from file.length(), and the loop reads until it is full or
                // the stream ends; an early end leaves the rest of the buffer unfilled.
                data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            }
            // A cancel set before this point stays CANCELLED instead of being overwritten.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // optString with a null fallback returns null for an absent key, which is how the
                // null fields that save leaves out come back.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                // type, the two modes, currentIndex, position, items, shuffleOrder and timestamp
                // are required: a missing key throws JSONException and an unknown enum name throws
                // IllegalArgumentException, and both end in FAILED and an IOException.
                loaded.type = Type.valueOf(json.getString("type"));
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.genre = json.optString("genre", null);
                loaded.language = json.optString("language", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.position = json.getInt("position");
                JSONArray items = json.getJSONArray("items");
                // A cancel stops the item loop early, but the partial playlist and its timestamp
                // are still stored below.
                for (int index = 0; index < items.length() && !isCancelled(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    AudioItem audioItem = new AudioItem(item.optString("uri", null),
                            item.optString("title", null), item.optString("description", null),
                            AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.album = item.optString("album", null);
                    audioItem.artist = item.optString("artist", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                // The stored order is taken as it is; checkConsistency or toOrder rebuild it if
                // its length no longer matches the items.
                for (int index = 0; index < order.length(); index++) {
                    loaded.shuffleOrder.add(order.getInt(index));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // playlist must be set, by the constructor or a load. Android's JSONObject.put
                // removes the key for a null value, so null fields are left out of the file.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("type", playlist.type.name());
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("genre", playlist.genre);
                json.put("language", playlist.language);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("position", playlist.position);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", audioItem.uri)
                            .put("title", audioItem.title)
                            .put("description", audioItem.description)
                            .put("album", audioItem.album)
                            .put("artist", audioItem.artist)
                            .put("year", audioItem.year)
                            .put("type", audioItem.type.name()));
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                // The timestamp is taken before writing, so it changes even when the write below
                // fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // FileOutputStream replaces any earlier file of that name in the files folder; an
                // IOException here passes straight out and leaves state as it was.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist not saved: " + filename, e);
            }
        }
    }
}
