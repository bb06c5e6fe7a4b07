/*
 * Robolectric tests check how AudioService moves from one track to the next. Each test gives
 * ShadowMediaPlayer a one-second fake length for every source it will open. It then hands
 * AudioService a playlist, either directly through the static onPlaylistLoaded hook or through
 * AudioplayerPlaylistManager's expand intent. It collects each shadow player as it is created,
 * starts the service with a play intent and advances the main looper past the first track's end.
 * The assertions check which source each successive player got and that it reached STARTED.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheSourceThenTheNextTrackOfThePlaylist() {
        Playlist playlist = new Playlist("p", "Tones");
        for (String name : new String[]{"a", "b"}) {
            String path = "http://localhost:8000/" + name + ".wav";
            playlist.tracks.add(new AudioItem(name, path, "", "audio/wav"));
            // The 1000 ms duration is what the later 1500 ms looper advance has to pass for the
            // first track to end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The play intent names this cache path, which is not in the playlist, so the next track
        // is expected to follow from index 0 and not from looking the source up.
        String cached = "/data/cache/a.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService.onPlaylistLoaded(playlist);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is registered after setup, so the list only holds players created once the
        // service starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Robolectric.buildService(AudioService.class, AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), cached, 0))
                .create().startCommand(0, 1);
        // Running posted work lets the first player prepare and reach STARTED before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(cached), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Advancing 1500 ms passes the 1000 ms end of track "a", so its completion leads to a
        // second player for index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource("http://localhost:8000/b.wav"), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    /** A first start: the screen's EXPAND builds the playlist, and AudioService goes on along it. */
    @Test
    public void afterTheScreensExpandAnEndedTrackIsFollowedByTheNext() {
        Application context = RuntimeEnvironment.getApplication();
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The service is given no playlist first, so the one it follows must come from the expand
        // run below.
        AudioService.onPlaylistLoaded(null);
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p", "Tones"));
        Intent expand = TestSupport.expandIntent(context, AudioplayerActivity.PLAYLIST_FILE);
        // The intent is handled synchronously, and the intent service is destroyed before playback
        // starts.
        Robolectric.buildIntentService(AudioplayerPlaylistManager.class, expand).create().handleIntent().destroy();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Robolectric.buildService(AudioService.class, AudioService.createPlayIntent(context, files[0], 0)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(files[1]), players.get(1).getDataSource());
    }
}
