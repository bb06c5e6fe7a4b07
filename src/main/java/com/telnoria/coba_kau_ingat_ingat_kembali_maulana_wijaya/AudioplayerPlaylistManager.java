/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can check progress through
 * the static readStatus helpers. A load reads a playlist file, rejects it when a positive age
 * limit is exceeded, and hands the result to AudioService. An expand rebuilds the static current
 * playlist from four string-array resources and can save it afterwards, while a save writes the
 * current playlist to a named file. Cancel requests skip the work queue and flag the in-flight
 * file or builder.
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

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Preferences file that holds a single "STATUS" key, written by writeStatus and read by
   * readStatus.
   */
  private static final String PREFS_NAME = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager";
  /**
   * The action and broadcast strings all start with the value returned by getActionPrefix; the
   * extra keys do not.
   */
  private static final String ACTION_LOAD = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
   * them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager.broadcast.ERROR";
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker; the broadcast methods copy this value into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status;
  /**
   * The in-flight file and builder are kept in fields so the main thread can cancel them; each new
   * load, save or expand replaces them.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Only ever set to true, so once a cancel arrives, later LOAD and EXPAND intents handled by this
   * instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives a single service instance and can be shared with callers
   * through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * UNKNOWN lives only in memory here; the preferences keep the last persisted status until the
   * first setStatus call.
   */
  public AudioplayerPlaylistManager() {
    super("Audioplayer_1607823524_b15525d34a_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
    // this extra gets the 86,400,000 ms (one day) default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  public static String getActionPrefix() { return "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.Audioplayer_1607823524_b15525d34a.PlaylistManager."; }
  
  /**
   * A null playlist, or a null or empty name, skips straight to ERROR_SAVING plus an error
   * broadcast; an IOException from write ends the same way after its stack trace is printed.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so a cancel request can reach the write, although onDestroy leaves it
      // alone while the status is SAVING.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null)
        return; 
      try {
        playlistFile.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      } catch (IOException iOException) {
        iOException.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Returns null in every case except a fresh read, and the caller tells the cases apart by status
   * and cancel flags. A cancelled or failed read returns without changing the status, so it stays
   * LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    long age = 0L;
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null)
      try {
        // Age starts as the current time and has the file timestamp subtracted after the read. For
        // example, now 10,000 and timestamp 4,000 give an age of 6,000, which is STALE when the
        // max age is 5,000. A timestamp in the future gives a negative age, which also counts as
        // stale whenever the max age is positive.
        age = System.currentTimeMillis();
        playlistFile.read(this, fileName);
        if (playlistFile.isCancelled())
          return playlist; 
        if (playlistFile.isFailed())
          return playlist; 
        age -= playlistFile.timestamp;
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        } 
        playlist = playlistFile.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService learns of the playlist before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) { return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    // EXPANDING counts in both this helper and isSavingOrExpanding, so either check sees an expand
    // in progress, including one that will save afterwards.
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    // The field and the preference are updated together, so broadcasts and readStatus report the
    // same value.
    writeStatus("STATUS", playlistStatus);
  }
  
  private void writeStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the new status is stored before setStatus returns on the
        // worker thread.
        editor.commit();
      } 
    } 
  }
  
  private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory("android.intent.category.DEFAULT");
    // The static playlist is set before sending, so a receiver that calls getCurrentPlaylist sees
    // the new playlist; the intent itself carries only its id.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistNotLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory("android.intent.category.DEFAULT");
    // The status shows why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
    // read failed or was cancelled without an exception.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory("android.intent.category.DEFAULT");
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    // A null file name or playlist id is left out of the intent, so receivers must allow for
    // either extra being absent.
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName); 
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this manager, so none of them may run before onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish; a read or write in any other status is flagged for
    // cancellation.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
      playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL; 
    if (playlistBuilder != null && (playlistBuilder.isBuilding() || playlistBuilder.isPreparing()))
      playlistBuilder.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      Playlist playlist;
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the name is checked, so a null or empty name moves the status
        // straight to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist loaded = loadPlaylist(fileName, maxAge);
        // Cancellation is checked first, so it wins over a successfully loaded playlist; the
        // builder check can reflect an earlier expand on this instance.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        } else if (loaded != null) {
          broadcastPlaylistLoaded(loaded, fileName);
        } else {
          broadcastPlaylistNotLoaded(fileName);
        } 
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist while it
        // is being built.
        Playlist current = currentPlaylist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } 
        String playlistId = current.id;
        // Callers must supply all four array ids, because getStringArray throws
        // Resources.NotFoundException for an id that does not exist, such as the default 0.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file name is null, and !"".equals(null) is true, so with the flag set a save
        // is attempted and savePlaylist then reports ERROR_SAVING.
        boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
        } else if (current != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Stored in the field before building so a cancel request can reach it; the metadata
            // is copied from the current playlist onto the builder.
            playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.name);
            if (playlistBuilder != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = playlistBuilder;
              builder.owner = current.owner;
              builder.description = current.description;
              builder.artwork = current.artwork;
              builder.image = current.image;
              builder.source = current.source;
              playlist = builder.withSources(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        // A cancelled builder reports CANCELLED_EXPANDING even if build returned a playlist.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified first, then the broadcast makes this playlist current, and
          // only then is it optionally saved.
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);
          if (saveAfter)
            savePlaylist(playlist, fileName); 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } 
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at this moment; a null one ends in ERROR_SAVING.
        // savePlaylist sets SAVING again itself.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } 
    } 
  }
  
  // Cancel requests are handled here so they take effect at once instead of waiting in the work queue.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread. The cancel intent is still passed to super and queued, but
    // onHandleIntent has no branch for it. stopSelf then ends the service, and onDestroy repeats
    // the cancel checks.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null)
        playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL; 
      if (playlistBuilder != null)
        playlistBuilder.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
