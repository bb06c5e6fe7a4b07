/*
 * Runs the playlist manager intent service under Robolectric: each test builds a request intent,
 * runs it through one service lifetime, and then checks the local broadcasts it sent, the status
 * it stored and the current playlist it left behind. setUp clears the shared current playlist and
 * registers one receiver for the five result actions. That receiver records each intent together
 * with the AudioService playlist seen at the moment of delivery. The current playlist is static
 * state, so a test that sets it must clear it again before relying on a load from file.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix shared by requests ("action.") and results ("broadcast."), taken from the
     * service itself so the strings stay in step with it.
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * Prefix of every extra key; TestSupport.expandIntent builds its keys from the same string.
     */
    private static final String EXTRA = "com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";

    private Application context;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled in step with broadcasts, so index 0 here is what AudioService held when broadcast 0
     * arrived.
     */
    private final List<Playlist> heardByAudioService = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without this, a playlist left by an earlier test would let an expand succeed where it
        // should fail.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Results that carry the default category still match; intents with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                heardByAudioService.add(AudioService.playlist);
            }
        }, filter);
    }

    private void handle(Intent intent) {
        IntentServiceController<AudioplayerPlaylistManager> controller = Robolectric.buildIntentService(AudioplayerPlaylistManager.class, intent);
        controller.create().handleIntent().destroy();
        // LocalBroadcastManager delivers through a main-looper handler, so without idling the
        // recorded list would still be empty when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, context, AudioplayerPlaylistManager.class);
    }

    private String lastAction() {
        // Strips the prefix and "broadcast.", e.g. PREFIX + "broadcast.PLAYLIST_SAVED" becomes
        // "PLAYLIST_SAVED"; throws if nothing was broadcast yet.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus status() {
        return AudioplayerPlaylistManager.readStatus(context);
    }

    @Test
    public void expandSavesTheArraysTracksAndLoadGivesThemBack() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p1", "Tones"));
        handle(TestSupport.expandIntent(context, FILE));

        // Expanding broadcasts EXPANDED first, then SAVED last, because expandIntent sets
        // SAVE_AFTER_EXPANDING.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, status());
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).path);
        assertEquals(titles[1], expanded.tracks.get(1).title);

        // The playlist and both lists are cleared so the load must come from the file, and index 0
        // now refers to the load's broadcast.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        heardByAudioService.clear();
        handle(AudioplayerPlaylistManager.createLoadIntent(context, FILE));

        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals(files[2], loaded.tracks.get(2).path);
        assertEquals(titles[0], loaded.tracks.get(0).title);
        // assertSame proves AudioService held this very instance before PLAYLIST_LOADED was
        // delivered.
        assertSame(loaded, heardByAudioService.get(0));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Playlist playlist = new Playlist("p2", "Saved");
        playlist.tracks.add(new AudioItem("One", "http://localhost/one.wav", "first", "audio/wav"));
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", lastAction());

        handle(AudioplayerPlaylistManager.createLoadIntent(context, FILE));
        assertEquals("p2", AudioplayerPlaylistManager.getCurrentPlaylist().id);
        assertEquals("http://localhost/one.wav", AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(0).path);
    }

    @Test
    public void loadErrorsAreReportedWithTheirStatus() throws Exception {
        // Three failure routes: a missing file gives NOT_LOADED with NOT_FOUND, an empty name
        // gives ERROR with ERROR_LOADING stored, and unparsable content gives NOT_LOADED with
        // LOADING.
        handle(AudioplayerPlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", lastStatus());

        handle(AudioplayerPlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR", lastAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        handle(AudioplayerPlaylistManager.createLoadIntent(context, "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("LOADING", lastStatus());

        // A day old file, loaded with a one hour limit.
        long dayAgo = System.currentTimeMillis() - 86400000L;
        try (FileOutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + dayAgo + ",\"id\":\"old\",\"tracks\":[]}").getBytes());
        }
        // With a timestamp 86400000 ms old against a limit of 3600000 ms, the file is too old, so
        // both the broadcast and the stored status say STALE.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", lastStatus());
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandWithoutCurrentPlaylistAndCancelledLoadAreErrors() {
        // setUp left no current playlist, so there is nothing to expand.
        handle(TestSupport.expandIntent(context, FILE));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", lastStatus());

        IntentServiceController<AudioplayerPlaylistManager> controller =
                Robolectric.buildIntentService(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.createLoadIntent(context, FILE));
        controller.create();
        // CANCEL reaches onStartCommand after create but before the queued load is handled, so the
        // load that runs next reports CANCELLED_LOADING.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_LOADING", lastStatus());
    }
}
