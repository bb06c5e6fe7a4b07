/*
 * Holds the current AudioCacheMap of audio items keyed by source URI, broadcasts each item state
 * change locally, and hands the slow work to other services: AudioCacheLoader reads a cache file,
 * AudioCacheSaver writes one, FileDownloader fetches audio, and AudioCacheUpdater records a
 * finished download in a cache file that is no longer current. Four inner receivers take those
 * services' result broadcasts, update the map and the shared bookkeeping fields (loadingFilename,
 * savingFilename, pendingDownloads, activeDownloads), and re-broadcast the outcome. A static
 * registry keyed by cache file name shares maps between these steps. The change and save
 * timestamps decide whether a save is due. The service enters the foreground for each started
 * download and leaves it when the active count reaches zero, saving first if anything changed.
 * onCreate must run before the other methods, since it creates the broadcast manager and registers
 * the receivers.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for accessing per audio-file item cache map information and performing cache
 * downloads. An instance of the service can be bound via the
 * LocalServiceBinder&lt;AudioCacheService&gt; class.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Static, so every instance of the service shares it; created lazily by registerCache, so it
     * stays null until the first map is registered, and getCache treats that as "not found".
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFile first runs.
     * The download receiver compares it with each broadcast's AUDIO_CACHE_FILENAME to decide
     * whether a result belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * A file to load once the save in progress ends: the saver receiver loads and clears it after
     * SAVED, CANCELLED or ERROR, and loadCache clears it when it starts loading that same name.
     */
    private String pendingFilename = "";
    /**
     * Stamped on every item state change, on a finished load and on a merge; hasChangedSinceSave
     * compares it with lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Stamped only when AudioCacheSaver reports SAVED for the file named in savingFilename.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight; startSaver refuses a second save of the same name while it is
     * set, and each saver result clears it to "". It is null until onCreate registers the saver
     * receiver.
     */
    private String savingFilename;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in flight, kept like savingFilename: loadCache refuses the same name again
     * until a loader result clears it.
     */
    private String loadingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download has been started and not yet finished; set back to null whenever its
     * last entry is removed, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts foreground entries made for downloads: startForegroundNotification adds one, and each
     * terminal download or updater broadcast for a pending key subtracts one. It is clamped at
     * zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and the foreground notification share one builder
     * and keep the last content text set on it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so
     * nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional outside listener; cacheStatusListener forwards each state change to it after
     * broadcasting, and while it is null only the broadcast is sent.
     */
    private CacheStatusListener.CacheStatusCallback statusListener;

    /**
     * Turns the map's file-deletion reports into broadcasts: DELETED with the key and path on
     * success, otherwise ERROR carrying the localized "unable to delete" message that names the
     * path.
     */
    private AudioCacheMap.CacheEvictionListener evictionListener = new AudioCacheMap.CacheEvictionListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so evictionListener is already assigned here;
     * moving this line above it would pass null. cacheStatusListener is declared later and is
     * still null at this point, so onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);

    /**
     * Shared by every map this service makes current. Each change stamps lastChangeTime,
     * broadcasts STATUS_CHANGE with the enum constant's name and the item key, then calls
     * statusListener.
     */
    private CacheStatusCallback cacheStatusListener = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Setting this on every state change is what makes hasChangedSinceSave true, so any
            // change marks the map for the next save.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();

            intent.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            String name = state.name();
            intent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.STATUS", name);
            intent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            // Read once into a local so the null check and the call see the same reference.
            CacheStatusCallback listener = AudioCacheService.this.statusListener;

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Capacity given to every AudioCacheMap this service creates, whether in the field
     * initializer, switchCache or onCreate.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Pairs each startForeground with one increment of activeDownloads. The notification id is the
     * same one the progress updates post under, so they replace this notification rather than
     * adding another.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores or removes a map under a cache file name: a null or empty key is ignored, a null map
     * removes the entry, and anything else replaces it. For example, registerCache("a", m)
     * followed by registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String key, AudioCacheMap addMap) {
        if (key != null && key.length() > 0) {
            if (null == cacheRegistry) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (null != cacheRegistry) {
                if (addMap != null) {
                    cacheRegistry.put(key, addMap);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a registry not yet created, and for a name with no
     * entry.
     */
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(key) : null;
    }

    /**
     * Writes a "notfound_" flag for the key into the private "AudioCacheService" preferences;
     * requestMerge reads it and skips such files. This class only ever writes true, and apply()
     * stores it asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts a save only for a non-empty name, a non-null map and a name that differs from the
     * save already in flight; a save of another name is not blocked. The map is registered under
     * the name first so the registry holds it when the saver starts. Because
     * startForegroundService is used, newer Android versions expect the saver to call
     * startForeground soon after it starts.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(key, map);
            saverIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME", key);
            savingFilename = key;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes the cache map registered for the given cache file current. When none is registered, a
     * new empty map is registered and loading of the file is started.
     *
     * @param key        the cache file name
     * @param mergeNewly whether the items of the previous map are merged into the registered map
     */
    private void switchCache(String key, boolean mergeNewly) {
        AudioCacheMap newMap = getCache(key);

        // No map registered for this file yet: a fresh empty map becomes current right away and is
        // filled when loading finishes. The previous map is not merged in this branch, even when
        // mergeNewly is true.
        if (newMap == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
            cache.statusCallback = cacheStatusListener;
            // Registering before loading lets the LOADED handler's later switchCache find this map
            // through getCache.
            registerCache(key, cache);
            loadCache(key);
        } else {
            // The registered map may not carry this instance's listeners, so both are attached
            // before it becomes current; otherwise its changes would neither be broadcast nor mark
            // the map as changed.
            newMap.evictionListener = evictionListener;
            newMap.statusCallback = cacheStatusListener;
            // The previous map's items are merged into the registered one only on request and only
            // when they are different objects. If the registry still holds the map created in the
            // branch above, newMap is already the current map and nothing is merged.
            if (mergeNewly && cache != null && newMap != cache) {
                newMap.merge(cache);
            }

            cache = newMap;
        }

        // Updated only after cache has been replaced, so the name and the map change together.
        currentFilename = key;
    }

    /**
     * Saves the current map under currentFilename only when something changed since the last
     * confirmed save; startSaver ignores the call while currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Tells listeners that a requested URI already has a cached file, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent i = new Intent();

        i.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI", fromUri);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Strictly greater: a change at 100 ms with SAVED received at 150 ms gives false, and a change
     * at 200 ms gives true again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built with the application context on the "audio_cache" channel that onCreate creates on
     * Android O and later. It is ongoing and alerts only once, so the repeated progress updates
     * stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created lazily and ignores duplicates, so the DOWNLOADING broadcast can add a key
     * that download() already added.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name that is not already loading; loadingFilename
     * then blocks repeats until a loader result clears it. Unlike a save, the load uses plain
     * startService.
     */
    final void loadCache(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME", key);
            loadingFilename = key;
            startService(loaderIntent);

            // Starting the load satisfies a deferred load of the same name, so the saver receiver
            // will not start it a second time.
            if (key.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * These item setters delegate to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndState(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    /**
     * Updates the cache state of a given network-hosted resource in the current cache map.
     *
     * @param key    the unique identifier for the audio-file in question, usually a
     *               publicly-hosted HTTP resource
     * @param status the state to save for the given URI
     */
    public final void setItemState(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(key, status);
        }
    }

    /**
     * Re-broadcast of a finished download for listeners, sent both for downloads into the current
     * map and for those recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String toPath) {
        final Intent i = new Intent();

        i.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI", key);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    public final void setItemCached(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    /**
     * Returns true when the key is already downloading, when a cached file for it exists and
     * overwrite is false, or when a download was started; it returns false with nothing changed
     * for no map, a null or empty key, or no connectivity.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // Checked before the key is validated; isPending copes with a null key itself.
        if (isPending(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // The cached flag alone is not enough: if the recorded file is gone, the code falls
            // through and downloads again.
            if (!overwrite && cache.isCached(key)) {
                final String toPath = cache.getPath(key);

                if (new File(toPath).exists()) {
                    // A cached item that still has its file goes back to READY, and the
                    // ALREADY_IN_CACHE broadcast carries its path.
                    cache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, toPath);

                    return true;
                }
            }

            // Offline: no state change, no pending entry, and the method returns false.
            if (ConnectivityChecker.isConnected()) {
                // Go to the foreground with a temporary, otherwise-blank notification, only for a
                // download that is started, since only its terminal broadcast leaves it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED is one of the two states cancelDownload acts on, so the download can be
                // cancelled from this point on.
                cache.setState(key, CacheItem.CacheState.QUEUED);
                // The directory is created before a path in it is chosen; the boolean result of
                // mkdirs is not checked.
                new File(cache.getCacheDir()).mkdirs();

                // The path is created and stored on the item first, and the TO_PATH extra below
                // reads it back from the map.
                final String path = cache.createPath(key);

                cache.setPath(key, path);

                final Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH", cache.getPath(key));
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY", autoplay);
                // Records which cache file asked for this download; when results arrive, the
                // receiver compares it with currentFilename to choose between updating the current
                // map and sending the result to AudioCacheUpdater.
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null) {
                    downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY_INTENT", intent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();

                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloaderIntent);
                // Added after the service is started; the terminal broadcasts remove it and
                // decrement activeDownloads for the foreground entry made above.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Getter for the cache directory where downloaded audio files are stored.
     *
     * @return the cache directory of the current cache map, or an empty string when there is none
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDir() : "";
    }

    /**
     * Reports a removed cached file, sent both by the eviction listener and by deleteCacheFile.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent i = new Intent();

        i.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI", key);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A generic error with an empty FILE extra and no message, so receivers cannot tell which item
     * it concerns.
     */
    final void broadcastError() {
        final Intent i = new Intent();

        i.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE, so the loader
     * receiver merges it with the current map and deletes it. Files flagged not found and the
     * current file are skipped. The key must not be null, since length() is called on it.
     */
    public final void requestMerge(String key) {
        if (key.length() > 0) {
            boolean notFound = false;

            if (key.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }

            // No loadingFilename bookkeeping is done for a merge, so a merge neither blocks nor is
            // blocked by a regular load.
            if (!notFound && !key.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME", key);
                loaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Error broadcast carrying a readable message and the key of the item concerned.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        final Intent i = new Intent();

        i.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Makes the given cache file the current one. A current map that is already in use is
     * registered and saved first; otherwise the previous map is merged into the new one.
     *
     * @param key the cache file name
     */
    public final void setCurrentFile(String key) {
        // The key must not be null; an empty key changes nothing.
        if (key.length() > 0) {
            if (cache != null) {
                // Already current: no save, no switch.
                if (key.equals(currentFilename)) {
                    return;
                }

                // No current file yet (first call since onCreate): the items gathered in the
                // unnamed map are merged into the file's registered map, or, if none is registered
                // yet, a fresh map is made current and loading starts.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(key, true);
                    return;
                }

                // The outgoing map is registered under its own name before saving, so the saver
                // can reach it and a later switch back finds the same map in the registry.
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }

            // Also reached when cache is null after onDestroy, where no save is attempted.
            switchCache(key, false);
        }
    }

    /**
     * Saves the current cache map to local file storage under the given file name.
     *
     * @param key the cache file name
     */
    private void saveCache(String key) {
        startSaver(key, cache);
    }

    /**
     * A null set or a null URI counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download request: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The item state is not changed here;
     * the FileDownloader CANCELLED broadcast does that when it arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            final CacheItem.CacheState status = cache.getState(key);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent downloaderIntent = new Intent("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns true for any cached item while the device is online, even when its path is empty,
     * and returns before an asynchronous delete finishes; the result of that delete comes back as
     * a DELETED or ERROR broadcast.
     */
    public final boolean deleteCacheFile(String key) {
        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(key)) {
            final String path = cache.getPath(key);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean successful) {
                            if (successful) {
                                // After a successful delete the item stays in the map, uncached
                                // and READY, so it can be downloaded again.
                                cache.setCached(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(new String[]{path});
                } else {
                    // The file is already gone, so the item is marked uncached at once with no
                    // broadcast.
                    cache.setCached(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * These getters fall back to an empty item, false or "" when onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isAvailable(String key) {
        return cache != null && cache.isCached(key);
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getItemSource(String key) {
        return cache != null ? cache.getSource(key) : "";
    }

    /**
     * Tells listeners a cache file finished loading, or that a merged file was folded into the
     * current map.
     */
    final void broadcastLoaded(String fileName) {
        final Intent i = new Intent();

        i.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by the loader and saver receivers to report a cancelled load or save of the named
     * file.
     */
    final void broadcastCancelled(String fileName) {
        final Intent i = new Intent();

        i.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on every bind.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is set first because the receiver registrations below need it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; the id must match the "audio_cache" id
        // used by getNotificationBuilder. Low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", description, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced by a real map so later item updates have somewhere to
        // go.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
        }

        // Attached here because cacheStatusListener was still null when the cache field was
        // initialized.
        cache.statusCallback = cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy sets the fields
        // back to null, so registrations are not duplicated.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared on registration so no stale name blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise cleared so the first loadCache is not blocked.
                loadingFilename = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which records downloads into cache files that
        // are not current.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving after this point are not handled.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight save name also keeps the saveIfChanged call below from being
            // blocked by an earlier save of the same file.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs after the saver receiver is gone, so its SAVED result no longer
        // updates lastSaveTime.
        saveIfChanged();

        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed instance.
            cache.statusCallback = null;
            cache.evictionListener = null;
        }

        // With no map, the public item methods become no-ops or return their fallback values.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be non-null. START and SET_ITEM do nothing
     * beyond starting the service. START_NOT_STICKY means the system does not restart the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.action.START")) {
        } else if (action.equals("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current file; if that is empty too,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // confirmed save.
            if (!intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");

            // Same fallback as for saving; an empty result makes loadCache do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }

            loadCache(fileName);
        } else if (action.equals("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; callers learn the outcome from the broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI");

            // Same for delete: the result goes out only through broadcasts.
            deleteCacheFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // we return true, so onRebind will get called when binding again
        return true;
    }

    /**
     * Handles AudioCacheUpdater results for downloads whose cache file was not current when they
     * finished. Each result for a pending key removes it from pendingDownloads and subtracts one
     * active download; the last one saves any changes and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY", false);

                    // The autoplay intent is fired only when the AUTOPLAY flag is set; a cancelled
                    // intent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a key that is still pending holds a foreground entry to release; any
                    // other key just gets the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloads;

                        // Clamped so a surplus terminal broadcast cannot drive the count below
                        // zero. At zero, any change is saved and the notification is removed with
                        // the foreground state.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.KEY");

                // A cancelled update sends no broadcast of its own; it only releases the pending
                // entry and the foreground count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release as for cancel; no error is re-broadcast here.
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results. current is true when the result's cache file is the current
     * one. A result whose key is known to the current map, or belongs to the current file, updates
     * the map; a DOWNLOADED result for another file is also sent to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUDIO_CACHE_FILENAME");
            // Worked out once per broadcast, so a switch of current file while the download ran
            // routes the result away from the map unless the map already has the key.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cache.contains(key))) {
                    String path = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH");

                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Adds the key even when this instance did not start the download, so
                    // isPending sees it later.
                    addPendingDownload(key);

                    final Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // The map is updated when the file is current or the map already holds the
                    // key, possibly both.
                    if (current || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH");

                        cache.setCached(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed, since isPending would be false
                        // afterwards.
                        final boolean shouldStop = (current || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast after the map and pending set are updated, so listeners see
                        // consistent state.
                        broadcastDownloaded(key, path);

                        if (shouldStop) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs independently of the block above: a download for another file whose key
                    // is also in the current map updates both.
                    if (!current) {
                        final String path = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH");

                        // The download belongs to another cache file: let the updater record it there.
                        if (cacheFilename != null && cacheFilename.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            // SET_DOWNLOADED is sent to AudioCacheUpdater as an explicit intent to
                            // that class.
                            Intent updaterIntent = new Intent("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the downloader result, including AUTOPLAY
                                // and AUTOPLAY_INTENT, before the three below are set.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.KEY", key);
                            updaterIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.PATH", path);
                            // Started as a foreground service; its SAVED, CANCELLED or ERROR
                            // result comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cache.contains(key))) {
                    final long progressBytes = intent.getLongExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH");

                    String shortName = "";

                    if (fileName != null) {
                        // Keeps the name after the last '/' or, failing that, the last '\\'. For
                        // example, "/x/cache/a.mp3" gives "a.mp3", and a bare "a.mp3" is kept as
                        // is.
                        int slash = fileName.lastIndexOf('/');

                        if (slash < 0) {
                            slash = fileName.lastIndexOf('\\');
                        }

                        if (slash >= 0) {
                            shortName = fileName.substring(slash + 1);
                        } else {
                            shortName = fileName;
                        }
                    }

                    // The progress bar's maximum is the total byte count and its value is the
                    // bytes so far, both cast to int; a total of 0 gives a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posted under the foreground notification's id, so it replaces that
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cache.contains(key))) {
                    // CANCELLED is written to the item before the pending and foreground
                    // bookkeeping, which happens only for the current file or a pending key.
                    cache.setState(key, CacheItem.CacheState.CANCELLED);

                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (current || cache.contains(key))) {
                    // The item moves to ERROR; listeners get the downloader's message when there
                    // is one, otherwise the generic error broadcast.
                    cache.setState(key, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();

                        errorIntent.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Released for the current file or a pending key only, as for cancel, so
                    // counts stay paired with foreground entries.
                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A MERGE_AND_DELETE load (from requestMerge)
     * folds another cache file into the current one and removes that file. A regular load of the
     * current file makes the loaded map current and clears loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean doMerge = intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.MERGE_AND_DELETE", false);

                    if (doMerge) {
                        boolean newCache = false;

                        // The current file is never merged into itself.
                        if (!fileName.equals(currentFilename)) {
                            AudioCacheMap newMap = getCache(fileName);

                            if (newMap != null) {
                                newMap.evictionListener = evictionListener;
                                newMap.statusCallback = cacheStatusListener;

                                // The current map is merged into the loaded one, which then
                                // becomes current and is registered under currentFilename, so the
                                // current file now holds both sets of items.
                                if (newMap != cache && cache != null) {
                                    newMap.merge(cache);
                                }

                                cache = newMap;
                                registerCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();

                                // The merged file's items now live in the current map, so its file
                                // on disk is deleted asynchronously and the result is ignored.
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean successful) {
                                            // nothing to do once the merged file is deleted
                                        }
                                    })).execute(new String[]{path});
                                }

                                // The merged file is flagged not found and dropped from the
                                // registry, so requestMerge will not merge it again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }

                                newCache = true;
                            }
                        }

                        // Only a completed merge marks the map changed and broadcasts LOADED.
                        if (newCache) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // Merging brings in items added to the placeholder map while the load was
                        // running.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Stamped so the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");

                // Only the load being tracked counts; other cancellations are ignored.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");
                boolean doMerge = intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.MERGE_AND_DELETE", false);

                // A missing merge file is flagged so requestMerge skips it from now on; for a
                // regular load of the tracked file, a generic error is broadcast.
                if (doMerge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");
                boolean doMerge = intent.getBooleanExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.MERGE_AND_DELETE", false);

                // Errors during a merge are silent; only the tracked regular load reports one.
                if (!doMerge && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename. Each outcome clears
     * that name and then starts any deferred load in pendingFilename; only SAVED updates
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    // Stamped when the result arrives, so a change made while the save was running
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent savedIntent = new Intent();

                    savedIntent.setAction("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The deferred load starts only after the save has ended, so a file is not
                        // read while it is still being written.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
