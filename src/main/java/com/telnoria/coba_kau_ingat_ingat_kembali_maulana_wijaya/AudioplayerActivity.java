/*
 * Drives the player screen. It binds AudioCacheService for per-track cache state, asks
 * AudioplayerPlaylistManager to load the saved playlist, and redraws the list on local broadcasts
 * from both. When no playlist was saved, it builds one from resources and has the manager expand
 * and save it. A tap loads the track through TrackLoader and starts AudioService. A long press
 * offers info and download actions, and the info read runs on a background thread behind dialog 3
 * with a 15-second time-out.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * The audio player screen: the playlist's tracks with their cache state, played on a tap, with
 * track info and downloads on a long press.
 */
public class AudioplayerActivity extends AppCompatActivity {
    /**
     * These file names are passed to the playlist manager and, through setCurrentFile, to the
     * cache service.
     */
    static final String PLAYLIST_FILE = "audioplayer_playlist.json";
    static final String CACHE_FILE = "audioplayer_cache.json";
    private static final String PLAYLIST_EXTRA = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.";
    private static final String AUDIO_CACHE_BROADCAST = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.";
    /**
     * After 15 seconds the info read is given up and a toast is shown.
     */
    private static final long INFO_TIMEOUT_MILLIS = 15000;

    /**
     * Set only by PlayLoadedTrack and read right after load returns, so only an error reported
     * before load returns shows in the status line.
     */
    String lastError;
    /**
     * Tag fields that onCreateDialog reads when it builds dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Dialog 2 is built only once this is true, and nothing sets it back to false.
     */
    boolean infoDialogRequested;

    /**
     * Created with the activity on the main thread, so posted time-outs run there.
     */
    private final Handler handler = new Handler();
    private Runnable infoTimeout;
    private AudioCacheService cacheService;
    /**
     * Empty until a playlist is shown, so the list starts with no rows.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private TrackAdapter adapter;
    private TextView status;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once bound, the service is pointed at this screen's cache file, and every row is
            // redrawn to show cache states.
            cacheService = ((LocalServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, rows show no state and the download actions are ignored.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded playlists are both shown from the manager's current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandNewPlaylist();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache change redraws every row.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        status = findViewById(R.id.status);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"}) {
            cacheFilter.addAction(AUDIO_CACHE_BROADCAST + name);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        // Binding and the load request run side by side. If the playlist arrives first, rows show
        // no cache state until the service connects and redraws them.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer arrives on playlistReceiver.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Drops a pending info time-out so no toast appears after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: a new one from the resources becomes current and is expanded from the
     * four arrays, then saved.
     */
    private void expandNewPlaylist() {
        // Identity, name, title and image come from string resources; the tracks come from the
        // expand request.
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.title = getString(R.string.playlist_title);
        playlist.image = getString(R.string.playlist_image);
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        Intent expand = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the list as it was.
        if (playlist != null) {
            // The playlist's own list is kept, not copied.
            tracks = playlist.tracks;
            adapter.notifyDataSetChanged();
            // Glide loads the artwork asynchronously into the artwork view.
            Glide.with(this).load(playlist.image).into((ImageView) findViewById(R.id.artwork));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onTrackTapped(AudioItem item) {
        // Cleared first so a message from an earlier tap is not shown again.
        lastError = null;
        // A new loader is built for each tap with the current cacheService, which may be null.
        new TrackLoader(this, cacheService).load(item, new PlayLoadedTrack(this, item));
        if (lastError != null) {
            status.setText(lastError);
        }
    }

    private void onTrackAction(AudioItem item, int action) {
        // The action index is the position in R.array.track_actions. Info works without the cache
        // service; the other three actions need it.
        if (action == 0) {
            showTrackInfo(item);
        } else if (cacheService != null && action == 1) {
            // Downloads are keyed by the track's path, as are the rows' cache states.
            cacheService.startDownload(item.path);
        } else if (cacheService != null && action == 2) {
            cacheService.cancelDownload(item.path);
        } else if (cacheService != null && action == 3) {
            cacheService.deleteCacheFile(item.path);
        }
    }

    /**
     * Reads the track's tags in the background behind dialog 3; a failure or the time-out shows
     * a toast instead.
     */
    private void showTrackInfo(AudioItem item) {
        // When bound, the cache service chooses the source for the path; unbound, the track's path
        // is used as is.
        String source = cacheService != null && item.path != null ? cacheService.getItemSource(item.path) : item.path;
        // A null source, or an uncached path while offline, skips reading tags and shows only
        // title and path.
        if (source == null || (source.equals(item.path) && !ConnectivityChecker.isConnected())) {
            new ShowInfoWithoutTags(this, item).run();
            return;
        }
        showDialog(3);
        infoTimeout = new InfoFailureToast(this);
        // The read's callback cancels this time-out. If the time-out fires first, dialog 3 closes
        // with a toast.
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        InfoCallback callback = new ShowLoadedInfo(this, item);
        // Tags are read off the main thread. Results and failures are posted back with
        // runOnUiThread because they touch dialogs and fields. Only RuntimeException is caught.
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(source);
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    // Inside the lambda, this is the activity.
                    cancelInfoTimeout(this);
                    new InfoFailureToast(this).run();
                });
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog, which is why dialog
        // 2 is removed before each new show.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // Before any info was requested, id 2 falls through to the default.
        if (id == 2 && infoDialogRequested) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoComment, infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded track through AudioService.
     */
    static void playTrack(AudioplayerActivity activity, AudioItem item, TrackResult trackResult) {
        // indexOf compares by reference, as AudioItem does not override equals. An item no longer
        // in the list gives -1, and AudioService then continues at index 0 when it ends.
        activity.startService(AudioService.createPlayIntent(activity, trackResult.source, activity.tracks.indexOf(item)));
        activity.status.setText(activity.getString(R.string.playing, item.title));
    }

    /**
     * Drops the pending info time-out.
     */
    static void cancelInfoTimeout(AudioplayerActivity activity) {
        activity.handler.removeCallbacks(activity.infoTimeout);
    }

    /**
     * Turns missing tag values into empty text.
     */
    static void blankMissingInfo(AudioplayerActivity activity) {
        // Example: a null artist from the tags becomes empty text, so the formatted message shows
        // nothing there instead of null.
        activity.infoTitle = activity.infoTitle != null ? activity.infoTitle : "";
        activity.infoArtist = activity.infoArtist != null ? activity.infoArtist : "";
        activity.infoAlbum = activity.infoAlbum != null ? activity.infoAlbum : "";
        activity.infoYear = activity.infoYear != null ? activity.infoYear : "";
        activity.infoGenre = activity.infoGenre != null ? activity.infoGenre : "";
        activity.infoComment = activity.infoComment != null ? activity.infoComment : "";
        activity.infoPath = activity.infoPath != null ? activity.infoPath : "";
    }

    /**
     * Removes the old dialog 2, so that it is built again with the new fields.
     */
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    /**
     * Binds the activity and the item whose track is being loaded.
     */
    static final class PlayLoadedTrack implements TrackLoader.TrackCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        PlayLoadedTrack(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
            activity = audioplayerActivity;
            item = audioItem;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            playTrack(activity, item, trackResult);
        }

        @Override
        public final void onTrackError(String message, int code) {
            // Only codes -3 and -1 record the message in lastError. Other codes are dropped.
            if (code == -3 || code == -1)
                activity.lastError = message;
        }
    }

    static final class ShowLoadedInfo implements InfoCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowLoadedInfo(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
            activity = audioplayerActivity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is closed before dialog 2 opens. When trackInfo is null, the fields are
            // blanked so the previous track's details do not appear, and the comment is always
            // cleared.
            activity.removeDialog(3);
            // Cancelled here so the failure toast does not follow a successful read.
            cancelInfoTimeout(activity);
            activity.infoTitle = item.title;
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoYear = trackInfo.year;
                activity.infoGenre = trackInfo.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            // The path shown is the track's URI, not the cached file.
            activity.infoPath = item.path;
            // Tag values from trackInfo may themselves be null; this turns them into empty text.
            blankMissingInfo(activity);
            activity.infoDialogRequested = true;
            // Removed after the fields are set and before showDialog, so onCreateDialog builds
            // dialog 2 with the new text.
            removeInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    static final class ShowInfoWithoutTags implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowInfoWithoutTags(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
            activity = audioplayerActivity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Shows dialog 2 with only title and path. Unlike the info callback, removeInfoDialog
            // runs before the fields are filled.
            activity.removeDialog(3);
            // Clears a spinner and time-out left by an earlier info request.
            cancelInfoTimeout(activity);
            // Removing before the fields change still works, since the dialog is only built again
            // by showDialog below.
            removeInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            blankMissingInfo(activity);
            activity.infoDialogRequested = true;
            activity.showDialog(2);
        }
    }

    /**
     * Used both as the delayed time-out and, run directly, when the read throws.
     */
    static final class InfoFailureToast implements Runnable {
        final AudioplayerActivity activity;

        InfoFailureToast(AudioplayerActivity audioplayerActivity) {
            activity = audioplayerActivity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 first.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rows read the outer tracks list and cacheService each time they are bound.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The cache service is asked by the track's path; while unbound, the state is left
            // blank.
            holder.cacheState.setText(cacheService != null ? cacheService.getCacheItem(item.path).state.name() : "");
            // Listeners are set on every bind, so a recycled row acts on its current track.
            holder.itemView.setOnClickListener(view -> onTrackTapped(item));
            holder.itemView.setOnLongClickListener(view -> {
                new AlertDialog.Builder(AudioplayerActivity.this)
                        .setTitle(item.title)
                        .setItems(R.array.track_actions, (dialog, which) -> onTrackAction(item, which))
                        .show();
                return true;
            });
        }

        @Override
        public int getItemCount() {
            // Zero until a playlist is shown.
            return tracks.size();
        }
    }

    /**
     * Holds the row's views, found once when the row is created.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            cacheState = view.findViewById(R.id.track_cache_state);
        }
    }
}
