/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL intents. LOAD reads a playlist file and accepts
 * it only if it is younger than a maximum age. EXPAND rebuilds the current playlist from four
 * string-array resources and can save it afterwards. SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in the field and in shared preferences, so other components
 * can poll it through readStatus, and results go out as local broadcasts. CANCEL is intercepted on
 * the main thread so it can interrupt the file or builder in progress.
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

public class Audioplayer_1607824107_f2e1f0354f_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy and onStartCommand,
     * hence volatile; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file operation in progress so the main-thread cancel paths can set its cancelMode
     * while the worker is blocked in read or write.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
     * same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both act on it.
     */
    private static Playlist currentPlaylist;

    private static String ACTION_LOAD = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.action.EXPAND";
    private static String ACTION_SAVE = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.action.CANCEL";

    private static String ACTION_ERROR = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.broadcast.ERROR";

    private static String ACTION_PLAYLIST_LOADED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String ACTION_PLAYLIST_NOT_LOADED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The extra names use a shorter prefix than the action names, so getPrefix does not match
     * them.
     */
    private static String EXTRA_FILENAME = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.STATUS";

    private final static String SHARED_PREFS_NAME = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager";
    private final static String SHARED_PREFS_KEY_STATUS = "STATUS";

    // prefix shared by the action and broadcast names of this service
    public static String getPrefix() {
        return "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607824107_f2e1f0354f.PlaylistManager.";
    }

    public Audioplayer_1607824107_f2e1f0354f_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1607824107_f2e1f0354f_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Needed before any request is handled, because every broadcast helper sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While SAVING, an open file write is left to finish, so a destroy does not cut a playlist
        // file short.
        if (status != PlaylistStatus.SAVING) {

            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }

        // The builder is cancelled whatever the status, so an expansion never keeps running after
        // the service is gone.
        if (playlistBuilder != null && (playlistBuilder.isPreparing() || playlistBuilder.isBuilding())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread, while queued intents
            // wait behind the one being handled; waiting in onHandleIntent would only see CANCEL
            // after the work had finished.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass and reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0 instead, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before
                    // CANCEL arrived is dropped and reported as an error with status
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (p == null) {

                        // A null result leaves the status that loadPlaylist set, such as STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the read was cancelled or
                        // failed, and receivers get that name in the STATUS extra.
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);

                    } else if (p != null) {

                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before the
                        // broadcast, so receivers can fetch it with getCurrentPlaylist.
                        currentPlaylist = p;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // An empty or missing filename is rejected without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = currentPlaylist;
                String playlistId = "";
                if (p != null) {

                    playlistId = p.id;

                    // All four resource ids must be supplied, because 0 is not a valid resource id
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSaveAfterExpanding = false;
                    // Saving is only considered when a filename was given, so an EXPAND without a
                    // filename never writes anything.
                    if (!"".equals(filename)) {
                        shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedP = null;
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);

                    } else if (p != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // A new builder is created for each expansion and stored in the field,
                            // so CANCEL and onDestroy can reach it while build runs.
                            playlistBuilder = new Playlist.PlaylistBuilder(p.id, p.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Metadata is copied from the current playlist, so only the track
                                // list comes from the resources.
                                playlistBuilder.title = p.title;
                                playlistBuilder.description = p.description;
                                playlistBuilder.author = p.author;
                                playlistBuilder.language = p.language;
                                expandedP = playlistBuilder.withSources(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The builder's own cancelled state wins over a result, so an expansion
                    // cancelled during build is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedP != null) {
                        // The order is: status EXPANDED, AudioService notified, current playlist
                        // replaced, broadcast sent, then the optional save; the save then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedP);

                        if (expandedP != null) {

                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedP;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedP.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedP, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING along
                // with the filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last persisted by any instance through saveStatus; UNKNOWN is returned when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; saveStatus only ever stores name() values.
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving, because an expansion may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, so isLoading and isSaving are both true during an
        // expansion.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * without any limit on its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1607824107_f2e1f0354f_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist treats any maxAgeMillis of 0 or less as no limit, so a file of any age is
        // accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field and the preference are updated together, so the value broadcastError sends
        // matches what readStatus returns.
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    private void savePlaylist(Playlist p, final String filename) {

        if (p != null && filename != null && !"".equals(filename)) {

            // Set before the write begins so that onDestroy, which checks for SAVING, leaves the
            // write to finish.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed write; the success
        // path returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

        return;
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {

            try {
                // The time is taken before the read, so how long the read takes does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled or failed read returns null and leaves the status at LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    long age = now - playlistFile.timestamp;
                    // The age must be between 0 and the maximum, so a timestamp in the future
                    // counts as stale. Example: with a maximum of 86400000 and a file written 25
                    // hours ago, the age is 90000000, which is over the limit, so the status
                    // becomes STALE and the result is null.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O errors, because
                // FileNotFoundException is a subclass of IOException and is caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, statusValue.name());
                // commit writes synchronously, so the new status is already stored when a
                // broadcast sent straight afterwards reaches other components.
                prefsEdit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // send an intent saying the playlist has been saved
        Intent intent2 = new Intent();
        intent2.setAction(ACTION_PLAYLIST_SAVED);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastError( String filename, String playlistId) {
        // send an intent reporting the failure with the current status
        Intent intent2 = new Intent();
        intent2.setAction(ACTION_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always set before this is called, so receivers can tell from it which step
        // failed and why.
        intent2.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent2.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent2);
    }

}
