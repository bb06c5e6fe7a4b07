/*
 * Keeps per-track cache records (state, progress, cached flag, file path) in an access-ordered map
 * capped at a size, and deletes the file of each record pushed out. The records are stored as a
 * JSON array in an app-private file. Setters create a record for an unknown key on demand, while
 * getters fall back to an empty record without adding one. Access to a shared map's records holds
 * the object's monitor, and status callbacks run after that lock is released.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cache items by key (a track's URI). Past maxSize the least recently used item is dropped and
 * its file deleted. Written to and read from an app-private file.
 */
public class AudioCacheMap {
    public interface CacheEvictionListener {
        void onFileDeleted(String key, String path, boolean successful);
    }

    /**
     * With maxSize 0, each put makes the size 1, which exceeds 0, so the new record is evicted at
     * once. Setters on EMPTY therefore change a detached record, and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static String cacheDir = "";

    public volatile CacheStatusListener.CacheStatusCallback statusCallback;
    public volatile CacheEvictionListener evictionListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheEvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // Access order true makes every get and put count as a use, and removeEldestEntry runs
        // after each put. Example with maxSize 2: put A, put B, get A, put C gives size 3, so B,
        // the least recently used, is removed.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().path;
                CacheEvictionListener listener = AudioCacheMap.this.evictionListener;
                // The file is deleted only if it exists, and the listener is told only then. The
                // record is dropped even when delete fails. This runs inside the put, so it holds
                // the lock of the synchronized caller.
                if (path != null && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The folder of the app's own storage that downloads go to, given by the app's start.
     */
    static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Callers must hold the lock. Creating a record may evict the eldest one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState state) {
        CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        changed(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        changed(key, state);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The cached file where it exists, else the key itself.
     */
    public String getSource(String key) {
        CacheItem item = getItem(key);
        // Example: a record marked cached whose file has since been deleted returns the key, so
        // callers fall back to the track's URI.
        return item.cached && item.path != null && new File(item.path).exists() ? item.path : key;
    }

    /**
     * A path in the cache folder, named after the key, that no file and no item has yet.
     */
    public synchronized String createPath(String key) {
        // Example: a key ending in song.mp3 gives song.mp3; if a file or record already uses that
        // path, 1-song.mp3 is tried, then 2-song.mp3, and so on. A key with no path segment gives
        // the name track.
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name : "track";
        Set<String> held = new HashSet<>();
        for (CacheItem item : items.values()) {
            held.add(item.path);
        }
        File file = new File(cacheDir, name);
        for (int i = 1; file.exists() || held.contains(file.getPath()); i++) {
            file = new File(cacheDir, i + "-" + name);
        }
        return file.getPath();
    }

    /**
     * Copies the other map's items into this one; they replace items of the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock and then put under this one, so both
            // locks are never held at once. The copy is shallow, so both maps share record
            // objects, and putAll may evict down to this map's maxSize.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void write(Context context, String fileName) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Entries go out in access order, least recently used first, and read puts them back
            // in that order, so recency survives a save and load. JSONObject.put leaves a null
            // path out, and read gets it back as null.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("progress", item.progress).put("cached", item.cached).put("path", item.path));
            }
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when it cannot be
     * parsed.
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line);
            }
        }
        try {
            // The cap is the service's current size. If the file holds more records than that, the
            // earliest are evicted while loading and their files are deleted, even though there is
            // no listener.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                // An unknown state name throws IllegalArgumentException. It is wrapped together
                // with JSON errors, so callers see only IOException.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
                item.cached = json.getBoolean("cached");
                item.path = json.optString("path", null);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
