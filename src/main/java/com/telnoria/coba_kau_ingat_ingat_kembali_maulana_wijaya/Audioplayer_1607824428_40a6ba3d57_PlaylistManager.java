/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a status both in a volatile
 * field and in shared preferences, so the static helpers such as isLoading can read it from any
 * context without a reference to the service. A loaded or expanded playlist goes into a static
 * field read by getCurrentPlaylist, and the expand and save actions work on whatever that field
 * holds, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand, which sets a flag and cancels the active loader or builder.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607824428_40a6ba3d57_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name below; getActionPrefix returns it so
     * receivers can match them.
     */
    private static final String ACTION = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824428_40a6ba3d57.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION + "action.LOAD";
    private static final String ACTION_SAVE = ACTION + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because it is assigned on the worker thread but read and cancelled from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Volatile for the same reason as playlistLoader: onStartCommand and onDestroy cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    public static final String PREFERENCES_KEY = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824428_40a6ba3d57.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Last value given to setStatus; its name goes into EXTRA_STATUS of the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with callers in the process and outlives each service instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only in onStartCommand when a cancel intent arrives; onHandleIntent checks it after
     * loading and before expanding.
     */
    private volatile boolean cancelled;

    public Audioplayer_1607824428_40a6ba3d57_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1607824428_40a6ba3d57_PlaylistManager");
    }
    /**
     * A max age of 0 makes loadPlaylist skip the staleness check. An intent that lacks the extra
     * gets 86400000 ms (24 hours) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607824428_40a6ba3d57_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the read is cancelled or fails, is stale, is not found or throws an
     * IOException; the last three also set a status. On success it sets FRESH and hands the
     * playlist to AudioService before onHandleIntent broadcasts it.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) return playlist;

        try {
            // The time is taken before the read, so the age is measured from when loading started.
            long currentTime = System.currentTimeMillis();
            playlistLoader.read(this, playlistFileName);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return playlist;
            }

            // a max age of zero or less disables the staleness check
            long age = currentTime - playlistLoader.timestamp;
            // Example with maxAge 86400000: a timestamp 1000 ms in the past gives age 1000, which
            // passes; a timestamp in the future gives a negative age and marks the playlist STALE.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The preferences file is named by
     * PREFERENCES_KEY, so any context in the app reads the value the service wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name yields ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a PlaylistFile and written. The wrapper is stored in
     * playlistLoader so that onDestroy and onStartCommand can see the writer.
     */
    private void savePlaylist(Playlist playlistToSave, String fileToSave) {
        if (playlistToSave == null || fileToSave == null || "".equals(fileToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileToSave, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, fileToSave);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileToSave);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileToSave, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus(PREF_KEY_STATUS, value);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred. The file name
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Only EXPANDING counts here. isLoading and isSaving below also treat EXPANDING as busy,
     * because an expand can end with a save.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readValue = readStatus(contextWrapper);
        return (readValue == PlaylistStatus.LOADING || readValue == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readValue = readStatus(contextWrapper);
        return (readValue == PlaylistStatus.SAVING || readValue == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not told to cancel, so a write in progress
        // keeps running. The builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String playlistFileName;

        if (null != intent) {
            action = intent.getAction();
        } else {
            return;
        }
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the file name is checked, so an empty name goes from LOADING
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (playlistFileName != null && !"".equals(playlistFileName)) {
                Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAge);
                // Cancellation is checked after loadPlaylist returns. A set flag, a cancelled
                // loader or a cancelled builder all yield CANCELLED_LOADING, even when a playlist
                // was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            intentLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(intentLoaded);
                        }
                        return;
                    }
                    // Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS gives
                    // the reason: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                    // reader itself reported a failure.
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcaster.sendBroadcast(intentNotLoaded);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            // This local shadows the static field, so the expand keeps working on the playlist as
            // it was when the intent started.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                String currentPlaylistId = currentPlaylist.id;
                // The four resource ids name string arrays that are passed, in this order, to
                // withSources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A saveAfterExpanding request with a null file name still sets the flag, because
                // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistFileName)) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder gets the id and name of the current playlist and copies its
                        // title, description, collection and image. Only the tracks come from the
                        // resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            String[] srcFiles = resources.getStringArray(filesResId);
                            String[] srcTitles = resources.getStringArray(titlesResId);
                            String[] srcDescriptions = resources.getStringArray(descriptionsResId);
                            String[] srcTrackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.collection = currentPlaylist.collection;
                            playlistExpander.image = currentPlaylist.image;
                            expandedPlaylist = playlistExpander
                                    .withSources(srcFiles, srcTitles, srcDescriptions, srcTrackTypes)
                                    .build();
                        }
                    }
                }
                // Builder cancellation is checked first, so a cancelled build reports
                // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The class name is needed because the local currentPlaylist shadows the
                        // static field inside this branch.
                        Audioplayer_1607824428_40a6ba3d57_PlaylistManager.currentPlaylist = expandedPlaylist;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intentExpanded);
                    }

                    // The save runs within the same intent, after the expanded broadcast, so the
                    // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist the static field holds; savePlaylist reports a missing
            // playlist or file name.
            setStatus(PlaylistStatus.SAVING);
            playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), playlistFileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lifecycle callbacks run on the main thread as each intent arrives, so this reaches a
        // load or expand that onHandleIntent is still running. A queued intent would only run
        // after that work. stopSelf asks the system to stop the service, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
