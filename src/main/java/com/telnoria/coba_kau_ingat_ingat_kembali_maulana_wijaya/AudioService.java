/*
 * Plays one track at a time with a single MediaPlayer and advances through the playlist on its
 * own. A PLAY intent replaces the current player and records the track's index; preparation runs
 * asynchronously, and onPrepared starts playback. When a track ends, the next index is looked up
 * in the static playlist set through onPlaylistLoaded or onPlaylistExpanded. After the last track,
 * the service stops itself.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the screen's tracks with MediaPlayer. A PLAY intent plays its source; when a track ends,
 * the next track of the playlist this service was told of plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioService.action.PLAY";
    static final String EXTRA_SOURCE = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioService.extra.SOURCE";
    static final String EXTRA_INDEX = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioService.extra.INDEX";

    /**
     * Static and volatile because the static hooks set it and onCompletion reads it.
     */
    static volatile Playlist playlist;
    private MediaPlayer player;
    private int index;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String source, int index) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_INDEX, index);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_SOURCE), intent.getIntExtra(EXTRA_INDEX, 0));
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String source, int trackIndex) {
        // The previous player is released first, so only one plays.
        release();
        index = trackIndex;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the illegal-state and illegal-argument errors setDataSource
            // can throw. The player is then released and nothing plays.
            e.printStackTrace();
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        int next = index + 1;
        // Example: index 2 in a three-track list gives next 3, which is not below 3, so the
        // service stops. The next track plays from its path, not from a cached source.
        if (current != null && next < current.tracks.size()) {
            play(current.tracks.get(next).path, next);
        } else {
            release();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
