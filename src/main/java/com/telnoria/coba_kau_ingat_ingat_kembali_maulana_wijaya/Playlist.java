/*
 * Holds a playlist's id, name, nine optional text fields and its list of AudioItem tracks.
 * PlaylistFile saves or loads a playlist as one JSON object in an app-private file, and
 * PlaylistBuilder assembles one from parallel arrays of track data. Both helpers keep volatile
 * flags, so another thread can watch their progress or cancel them. FIELDS, fieldValues and
 * setFieldValues must list the fields in the same order, because JSON keys and values are paired
 * by index.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks.
 */
public class Playlist {
    /**
     * The JSON keys of the optional fields; index i names the value at index i of fieldValues and
     * setFieldValues, so adding a field means changing all three together.
     */
    private static final String[] FIELDS = {"title", "description", "owner", "author", "artwork", "image", "source", "language", "collection"};

    public final String id;
    public final String name;
    public String title;
    public String description;
    public String owner;
    public String author;
    public String artwork;
    public String image;
    public String source;
    public String language;
    public String collection;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private String[] fieldValues() {
        return new String[]{title, description, owner, author, artwork, image, source, language, collection};
    }

    private void setFieldValues(String[] values) {
        title = values[0];
        description = values[1];
        owner = values[2];
        author = values[3];
        artwork = values[4];
        image = values[5];
        source = values[6];
        language = values[7];
        collection = values[8];
    }

    /**
     * Reads a playlist from, or writes one to, the app's private file of the given name, with the
     * time of writing. Setting cancelMode to CANCEL stops a read or write under way.
     */
    public static class PlaylistFile {
        public enum CancelMode {CANCEL}

        /**
         * Volatile so that a cancel set on another thread is seen by the loops in read and write.
         */
        public volatile CancelMode cancelMode;
        public long timestamp;
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        /**
         * Set only by read when the JSON cannot be parsed, and never cleared afterwards.
         */
        private boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that cannot be parsed
         * makes isFailed true; a cancel makes isCancelled true.
         */
        public void read(Context context, String fileName) throws IOException {
            reading = true;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                // Lines are rejoined with '\n' because readLine strips line ends; the loop also
                // stops early once cancelled, leaving partial text that is then discarded.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } finally {
                reading = false;
            }
            // A cancelled read returns before parsing, so playlist and timestamp keep their
            // earlier values and failed is unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // id, tracks and timestamp are required: a missing one throws JSONException and
                // marks the read failed, while the other keys fall back to null.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                String[] values = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    values[i] = json.optString(FIELDS[i], null);
                }
                read.setFieldValues(values);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned last, so a parse failure part way through never leaves a half-filled
                // playlist visible through toPlaylist.
                playlist = read;
            } catch (JSONException e) {
                failed = true;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A cancelled write throws InterruptedIOException and leaves no file behind.
         */
        public void write(Context context, String fileName) throws IOException {
            writing = true;
            try {
                JSONObject json = new JSONObject();
                // The write time is stored here, and read later puts it into the timestamp field.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                String[] values = playlist.fieldValues();
                for (int i = 0; i < FIELDS.length; i++) {
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the file and optString reads them back as null.
                    json.put(FIELDS[i], values[i]);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // Checked before the file is opened, so a cancel at this point leaves any existing
                // file of that name untouched.
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A cancel that landed during the write is caught here; the new file has already
                // replaced any old one, so deleting it removes both.
                if (isCancelled()) {
                    context.deleteFile(fileName);
                    throw new InterruptedIOException("cancelled");
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }
    }

    /**
     * Builds a playlist of the given id and name, with the copied fields, and one track for each
     * entry of the sources' files.
     */
    public static class PlaylistBuilder {
        public String title;
        public String description;
        public String owner;
        public String author;
        public String artwork;
        public String image;
        public String source;
        public String language;
        public String collection;
        private final String id;
        private final String name;
        /**
         * Starts empty, so build without withSources yields a playlist with no tracks and never
         * touches the null arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean building;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel: index i of each describes the same track, and titles,
         * descriptions and types must be at least as long as files.
         */
        public PlaylistBuilder withSources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPreparing() {
            return !building && !built;
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Returns null when cancelled before or while building.
         */
        public Playlist build() {
            building = true;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.setFieldValues(new String[]{title, description, owner, author, artwork, image, source, language, collection});
                // Cancel is checked before each track, so a cancel from another thread stops the
                // loop early.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
                }
                // This also catches a cancel that arrived after the last track was added; the
                // finally below marks the builder built either way, so isPreparing never turns
                // true again.
                return cancelled ? null : playlist;
            } finally {
                building = false;
                built = true;
            }
        }
    }
}
