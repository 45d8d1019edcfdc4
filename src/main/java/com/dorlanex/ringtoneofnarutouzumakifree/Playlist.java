package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The tracks of the audio screen with the current track and the play order. It is built from the
 * resource arrays by PlaylistExpander and saved to / loaded from a JSON file by PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track; AUTOMATIC: a track finished. */
    public enum Advance { MANUAL, AUTOMATIC }

    public String id, name, folder, source, owner;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** The entries the items were expanded from; PlaylistExpander.withEntries adds to copies of them. */
    public ArrayList<String> fileIds = new ArrayList<>(), titleIds = new ArrayList<>(),
            descriptionIds = new ArrayList<>(), trackTypeIds = new ArrayList<>();
    private int currentIndex = 0;

    private Playlist() {
    }

    /** The playlist that loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        source = json.optString("source", null);
        owner = json.optString("owner", null);
        String mode = json.optString("updateMode", null);
        updateMode = mode != null ? UpdateMode.valueOf(mode) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        timestamp = json.optLong("timestamp");
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.file = entry.optString("uri", null);
            builder.title = entry.optString("title", null);
            builder.description = entry.optString("description", null);
            builder.artist = entry.optString("artist", null);
            builder.album = entry.optString("album", null);
            builder.year = entry.optString("year", null);
            builder.type = AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.AUDIO.name()));
            items.add(builder.build());
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("folder", folder).put("source", source).put("owner", owner);
        json.put("updateMode", updateMode != null ? updateMode.name() : null);
        json.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
        json.put("timestamp", timestamp).put("currentIndex", getCurrentIndex());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("type", item.type != null ? item.type.name() : null));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** A new playlist starts on its first track; -1 when the list is empty or none is selected. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist, by id, whatever its items or state. */
    public boolean matches(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** A new random play order over all items, used while shuffleMode is SHUFFLE. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /*
     * next and previous step through the play order (item order, or shuffleOrder under SHUFFLE).
     * ONE_TRACK keeps the current track on AUTOMATIC and steps like OFF on MANUAL; ALL_TRACKS wraps
     * around; OFF returns -1 past either end and leaves the current index as it is. With no current
     * track both go to the first track of the play order.
     */
    public int next(Advance advance) {
        return step(1, advance);
    }

    public int previous() {
        return step(-1, Advance.MANUAL);
    }

    private int step(int direction, Advance advance) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size)) {
            shuffle();
        }
        int current = getCurrentIndex();
        int position = shuffled ? shuffleOrder.indexOf(current) : current;
        if (position == -1) {
            position = 0;
        } else if (repeatMode == RepeatMode.ONE_TRACK && advance == Advance.AUTOMATIC) {
            return current;
        } else {
            position += direction;
            if (position < 0 || position >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                position = (position + size) % size;
            }
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /** Playlists are handed between the screen and the service on the main thread only. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist handed over off the main thread");
        }
    }

    /** Whether the playlist is kept in a file and can be refreshed (expanded again). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return Objects.equals(name, other.name) && Objects.equals(id, other.id) && updateMode == other.updateMode
                && Objects.equals(folder, other.folder) && shuffleMode == other.shuffleMode
                && Objects.equals(source, other.source) && repeatMode == other.repeatMode
                && timestamp == other.timestamp && Objects.equals(items, other.items)
                && Objects.equals(shuffleOrder, other.shuffleOrder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id, updateMode, folder, shuffleMode, source, repeatMode, timestamp, items, shuffleOrder);
    }

    /** Reads and writes the playlist file (JSON) in the app's files. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written; stored in it as "savedAt". */
        public long loadedAt;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that writes playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file; returns early once cancelled. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                loadedAt = json.optLong("savedAt");
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                if (!isCancelled()) {
                    state = LoaderState.ERROR;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Writes the playlist as JSON text with the current time as its save time. */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject data = playlist.toJson();
                loadedAt = System.currentTimeMillis();
                data.put("savedAt", loadedAt);
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays (file, title, description, type name), or from
     * items set by hand.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTING, RUNNING, EXPANDING, EXPANDED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.STARTING;
        public String id, owner;
        /** The asset folder the items live in; becomes Playlist.folder. */
        public String path;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        /** Left null, build() makes them from the entry lists. */
        public ArrayList<AudioItem> items;
        public ArrayList<String> fileIds, titleIds, descriptionIds, trackTypeIds;

        public PlaylistExpander(Context context) {
            this(null, context.getClass().getName());
        }

        public PlaylistExpander(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Adds the entries to copies of the entry lists; arrays of unequal length add nothing. */
        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            fileIds = copy(fileIds);
            titleIds = copy(titleIds);
            descriptionIds = copy(descriptionIds);
            trackTypeIds = copy(trackTypeIds);
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                Collections.addAll(fileIds, files);
                Collections.addAll(titleIds, titles);
                Collections.addAll(descriptionIds, descriptions);
                Collections.addAll(trackTypeIds, types);
            }
            return this;
        }

        private static ArrayList<String> copy(ArrayList<String> list) {
            return list != null ? new ArrayList<>(list) : new ArrayList<String>();
        }

        public Playlist build() {
            if (items == null && fileIds != null && !isCancelled()) {
                state = ExpanderState.EXPANDING;
                items = new ArrayList<>(fileIds.size());
                for (int i = 0; i < fileIds.size() && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = fileIds.get(i);
                    builder.title = titleIds.get(i);
                    builder.description = descriptionIds.get(i);
                    builder.type = AudioItem.Type.valueOf(trackTypeIds.get(i));
                    items.add(builder.build());
                }
                timestamp = System.currentTimeMillis();
                if (!isCancelled()) {
                    state = ExpanderState.EXPANDED;
                }
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.owner = owner;
            playlist.folder = path;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            if (items != null) {
                playlist.items = items;
            }
            if (fileIds != null) {
                playlist.fileIds = fileIds;
                playlist.titleIds = titleIds;
                playlist.descriptionIds = descriptionIds;
                playlist.trackTypeIds = trackTypeIds;
            }
            return playlist;
        }
    }
}
