/*
 * Robolectric tests cover AudioplayerActivity's screen: the list built from the bundled arrays or
 * a saved playlist, tap to play, the long-press menu and the grid's column count. setUp clears the
 * shared state the tests rely on, namely the current playlist and the registered cache. It also
 * binds AudioCacheService through ServiceRunner. A local TrackServer serves tracks for the
 * download test and is closed after each test. The helpers start the activity and wait for its
 * three rows. They idle the looper before reading a row, pick long-press dialog items by index,
 * and drain started services up to the next play intent.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.TestSupport.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough for every row under the artwork
public class AudioplayerActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The runner stands in for Android in running the services the activity starts. Its waitFor
     * polls a condition while that work goes on.
     */
    private final TestSupport.ServiceRunner runner = new TestSupport.ServiceRunner();
    /**
     * The server is created with the test object and can throw IOException, which is why the
     * constructor declares it.
     */
    private final TestSupport.TrackServer server = new TestSupport.TrackServer();
    private AudioCacheService cacheService;
    private ActivityController<AudioplayerActivity> controller;
    private RecyclerView list;

    public AudioplayerActivityTest() throws IOException {
    }

    @Before
    public void setUp() {
        TestSupport.record();
        // With no current playlist, each start() has to build or load one anew.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILE, null);
        // The bound cache service is kept so the download test can ask where a track's file went.
        cacheService = runner.bindable();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioplayerActivity start() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        list = controller.get().findViewById(R.id.tracks);
        // Every test here expects exactly three tracks, whether from the bundled arrays or from
        // servedPlaylist.
        runner.waitFor(() -> list.getAdapter().getItemCount() == 3);
        return controller.get();
    }

    /** A saved playlist whose tracks the test's server serves. */
    private String[] servedPlaylist() throws IOException {
        Playlist playlist = new Playlist("served", "Served");
        String[] uris = {server.uri("a.wav"), server.uri("b.wav"), server.uri("c.wav")};
        for (String uri : uris) {
            // The title and the server's file key are both the URI's last segment, so ".../b.wav"
            // gives "b.wav".
            playlist.tracks.add(new AudioItem(uri.substring(uri.lastIndexOf('/') + 1), uri, "served", "audio/wav"));
            server.files.put(uri.substring(uri.lastIndexOf('/') + 1), bytes(5000000));
        }
        // The server holds c.wav back, which keeps its download in DOWNLOADING long enough for a
        // cancel to reach it.
        server.gated = "c.wav";
        // The playlist is written before start(), so the activity loads these served tracks and
        // not the bundled arrays.
        new Playlist.PlaylistFile(playlist).write(context, AudioplayerActivity.PLAYLIST_FILE);
        return uris;
    }

    /** The row laid out after the list's latest changes. */
    private View row(int position) {
        // The short idle lets pending adapter and layout work run.
        // findViewHolderForAdapterPosition gives null for a row not laid out, which is why the
        // class asks for a tall screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void menu(int position, int action) {
        row(position).performLongClick();
        // The tests use the dialog items by index: 0 for info, 1 for download, 2 for cancel and 3
        // for delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private Intent nextPlay() {
        Intent next = shadowOf(context).getNextStartedService();
        // Other services the activity starts are skipped. Null comes back when no play intent is
        // queued, which a test uses to show that nothing was played.
        while (next != null && !AudioService.ACTION_PLAY.equals(next.getAction())) {
            next = shadowOf(context).getNextStartedService();
        }
        return next;
    }

    @Test
    public void firstStartExpandsTheArraysAndASecondStartLoadsTheSavedPlaylist() {
        start();
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles[1], text(1, R.id.track_title));
        // Waiting for SAVED makes sure the playlist file exists before the second start.
        runner.waitFor(() -> AudioplayerPlaylistManager.readStatus(context) == PlaylistStatus.SAVED);
        controller.destroy();

        // Clearing the in-memory playlist forces the second start to read the saved file, after
        // which the status reads FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(context));
        assertEquals(titles[2], text(2, R.id.track_title));
        assertEquals("READY", text(2, R.id.track_cache_state));
    }

    @Test
    public void aTapPlaysTheCachedFileOrTheUriOrShowsWhyNot() throws IOException {
        AudioplayerActivity activity = start();
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        File cached = new File(context.getFilesDir(), "cached.wav");
        cached.createNewFile();
        AudioCacheMap cache = AudioCacheService.getCache(AudioplayerActivity.CACHE_FILE);
        // Marking files[0] cached at a real path makes a tap on row 0 play that file in place of
        // the URI.
        cache.setPath(files[0], cached.getPath());
        cache.setCached(files[0], true);

        row(0).performClick();
        assertEquals(cached.getPath(), nextPlay().getStringExtra(AudioService.EXTRA_SOURCE));
        row(1).performClick();
        Intent play = nextPlay();
        assertEquals(files[1], play.getStringExtra(AudioService.EXTRA_SOURCE));
        // The index extra carries the tapped row's position.
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_INDEX, -1));

        // With no active network, a tap on the uncached row 2 starts no playback and shows the
        // not-connected status.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        row(2).performClick();
        assertNull(nextPlay());
        assertEquals(context.getString(R.string.track_not_connected), ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOrBlanksOrTheFailure() {
        AudioplayerActivity activity = start();
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");
        // Reading files[2] throws, so the info action for row 2 should end in the failure toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException("unreadable"));

        menu(0, 0);
        runner.waitFor(() -> activity.infoDialogRequested);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The album was given no tag, so it shows as an empty value.
        assertTrue(shown, shown.contains("Artist: An artist") && shown.contains("Album: \n") && shown.contains("Year: 2020")
                && shown.contains("Genre: Tone") && shown.contains("Path: " + files[0]));

        activity.infoDialogRequested = false;
        menu(1, 0);
        runner.waitFor(() -> activity.infoDialogRequested);
        // files[1] has no metadata registered, so its fields come back blank.
        assertEquals("", activity.infoArtist);
        assertEquals("", activity.infoGenre);

        menu(2, 0);
        runner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Offline, the dialog appears at once with no wait, and the stale genre set here must not
        // show up in it.
        activity.infoGenre = "stale";
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu(1, 0);
        String offline = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(offline, offline.contains("Title: " + activity.infoTitle) && offline.contains("Genre: \n") && offline.contains("Path: " + files[1]));
    }

    @Test
    public void theMenuDownloadsCancelsAndDeletesAndTheListShowsTheCacheState() throws IOException {
        String[] uris = servedPlaylist();
        start();
        menu(0, 1);
        runner.waitFor(() -> "DOWNLOADED".equals(text(0, R.id.track_cache_state)));
        // The cache service reports where the downloaded track was written, so the test can check
        // the file on disk.
        File file = new File(cacheService.getFilePath(uris[0]));
        assertTrue(file.exists());
        // Deleting removes the file and returns the row to READY.
        menu(0, 3);
        runner.waitFor(() -> !file.exists() && "READY".equals(text(0, R.id.track_cache_state)));

        // Row 2 is the gated c.wav, which stays DOWNLOADING until the cancel at item 2 turns it to
        // CANCELLED.
        menu(2, 1);
        runner.waitFor(() -> "DOWNLOADING".equals(text(2, R.id.track_cache_state)));
        menu(2, 2);
        runner.waitFor(() -> "CANCELLED".equals(text(2, R.id.track_cache_state)));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void aWideScreenHasMoreColumnsWhenAdaptiveAndTheClosedListNoAdapter() {
        start();
        int adaptive = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        // Attached again, the list adapts from the same starting count, so it keeps its columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(adaptive, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        controller.destroy();
        // Destroying the activity detaches the adapter from the list.
        assertNull(list.getAdapter());

        // commit() writes the preference synchronously, so the next start already reads adaptive
        // columns as off and uses a single column.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_adaptive_columns_key), false).commit();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start();
        assertTrue(adaptive > 1);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
