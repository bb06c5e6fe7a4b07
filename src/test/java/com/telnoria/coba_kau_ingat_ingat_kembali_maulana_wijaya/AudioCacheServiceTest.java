/*
 * Exercises AudioCacheService under Robolectric against a local test track server: downloading,
 * tracks with the same file name, cancelling, deleting, saving and reloading the cache file,
 * merging another cache file, finishing a download after the current file changes, and evicting
 * the least recently used entry. Each test gets the bound service, records its broadcasts into a
 * list, and polls with runner.waitFor until the expected broadcast or state appears, because the
 * work happens on other threads. Tests use the gated big.wav when they need a download that is
 * still under way.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.TestSupport.bytes;
import static com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action prefix of the service's broadcasts; the helper all matches each recorded intent
     * against this prefix plus an event name.
     */
    private static final String BROADCAST = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final TestSupport.ServiceRunner runner = new TestSupport.ServiceRunner();
    private TestSupport.TrackServer server;
    private List<Intent> received;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.TrackServer();
        server.files.put("a.wav", bytes(3000));
        server.files.put("big.wav", bytes(5000000));
        server.gated = "big.wav";
        // Recording starts before the service is bound, so broadcasts sent while it is created are
        // captured too.
        received = record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR");
        // Binding through onBind returns a LocalServiceBinder that hands over the service object
        // itself, so tests call its methods directly.
        service = ((LocalServiceBinder<AudioCacheService>) runner.get(AudioCacheService.class).onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private List<Intent> all(String name) {
        return received.stream().filter(intent -> (BROADCAST + name).equals(intent.getAction())).collect(Collectors.toList());
    }

    private CacheItem.CacheState state(String key) {
        return service.getCacheItem(key).state;
    }

    /**
     * Starts a download and waits until the item is available, returning its URI for tests that
     * only need a cached track.
     */
    private String download(String name) {
        String uri = server.uri(name);
        assertTrue(service.startDownload(uri));
        runner.waitFor(() -> service.isAvailable(uri));
        return uri;
    }

    @Test
    public void downloadsATrackIntoTheCacheFolder() {
        service.setCurrentFile("download.json");
        String uri = server.uri("a.wav");
        assertTrue(service.startDownload(uri));
        // The state is already QUEUED when startDownload returns.
        assertEquals(CacheItem.CacheState.QUEUED, state(uri));
        runner.waitFor(() -> !all("DOWNLOADED").isEmpty());

        assertTrue(service.isAvailable(uri));
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(context.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(3000, file.length());
        // These three status broadcasts, in this order, mark one complete download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                all("STATUS_CHANGE").stream().map(intent -> intent.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList()));
        // The download ran as a foreground service under the download notification id.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        // A second request for a cached URI only broadcasts ALREADY_IN_CACHE.
        assertTrue(service.startDownload(uri));
        runner.waitFor(() -> all("ALREADY_IN_CACHE").size() == 1);
        // Nothing to download, so no foreground notification is left behind.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Downloading again over it goes to a new file, since the downloader never overwrites.
        assertTrue(service.download(uri, true, false, null));
        runner.waitFor(() -> all("DOWNLOADED").size() == 2);
        assertEquals(3000, new File(service.getFilePath(uri)).length());
        // The first file is kept, and the item now points at the new one.
        assertTrue(!file.equals(new File(service.getFilePath(uri))) && file.exists());
        // With no active network the service refuses a new download at once and posts no
        // foreground notification.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(server.uri("b.wav")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void tracksQueuedTogetherWithTheSameFileNameGetTheirOwnFiles() {
        service.setCurrentFile("same-name.json");
        // Both URIs end in track.wav, and the cache must keep them in separate files even while
        // both are queued.
        server.files.put("a/track.wav", bytes(1000));
        server.files.put("b/track.wav", bytes(2000));
        String first = server.uri("a/track.wav");
        String second = server.uri("b/track.wav");
        assertTrue(service.startDownload(first));
        assertTrue(service.startDownload(second));
        runner.waitFor(() -> service.isAvailable(first) && service.isAvailable(second));

        assertFalse(service.getFilePath(first).equals(service.getFilePath(second)));
        assertEquals(1000, new File(service.getFilePath(first)).length());
        assertEquals(2000, new File(service.getFilePath(second)).length());
    }

    @Test
    public void cancelsADownloadUnderWay() {
        service.setCurrentFile("cancel.json");
        String uri = server.uri("big.wav");
        assertTrue(service.startDownload(uri));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Polls until the notification shows a nonzero maximum, which means the content length is
        // known.
        runner.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(5000000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Progress stands at 2097152 bytes of the 5000000-byte file, so the download is only
        // partly done when it is cancelled.
        assertEquals(2097152, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        service.cancelDownload(uri);
        runner.waitFor(() -> state(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isAvailable(uri));
    }

    @Test
    public void deletesADownloadedTrack() {
        service.setCurrentFile("delete.json");
        String uri = download("a.wav");
        File file = new File(service.getFilePath(uri));
        // The file is removed on another thread, so the test waits for the DELETED broadcast
        // before checking it.
        assertTrue(service.deleteCacheFile(uri));
        runner.waitFor(() -> !all("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isAvailable(uri));
    }

    @Test
    public void savesTheCacheFileAndANewServiceLoadsItBack() {
        service.setCurrentFile("first.json");
        service.setItemState("http://127.0.0.1/1.wav", CacheItem.CacheState.ERROR);
        context.startService(new Intent("com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class));
        runner.waitFor(() -> all("SAVED").size() == 1);
        service.setItemState("http://127.0.0.1/2.wav", CacheItem.CacheState.CANCELLED);
        // Switching to another file saves the previous one first, so the second SAVED names
        // first.json and includes the CANCELLED item set after the first save.
        service.setCurrentFile("second.json");
        runner.waitFor(() -> all("SAVED").size() == 2);
        assertEquals("first.json", all("SAVED").get(1).getStringExtra(EXTRA + "FILENAME"));
        service.onDestroy();

        AudioCacheService.registerCache("first.json", null);
        // A new service that is given first.json as its current file loads it and gets back both
        // states the old service saved.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("first.json");
        runner.waitFor(() -> !all("LOADED").isEmpty());
        assertEquals(CacheItem.CacheState.ERROR, state("http://127.0.0.1/1.wav"));
        assertEquals(CacheItem.CacheState.CANCELLED, state("http://127.0.0.1/2.wav"));
    }

    @Test
    public void mergesAnotherCacheFileOnceAndReportsAMissingFile() throws Exception {
        // A separate map with one DOWNLOADED entry is written to other.json to be merged.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        other.setState("http://127.0.0.1/other.wav", CacheItem.CacheState.DOWNLOADED);
        other.write(context, "other.json");
        service.setCurrentFile("merge.json");
        // merge.json does not exist yet, so making it current broadcasts ERROR.
        runner.waitFor(() -> !all("ERROR").isEmpty());

        service.requestMerge("other.json");
        // After merging, the other file is deleted, which the wait also checks.
        runner.waitFor(() -> !all("LOADED").isEmpty() && !context.getFileStreamPath("other.json").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, state("http://127.0.0.1/other.wav"));
        other.write(context, "other.json");
        // Merging the same file name again starts no service, so each file name is merged only
        // once.
        service.requestMerge("other.json");
        assertNull(shadowOf(context).peekNextStartedService());
    }

    @Test
    public void recordsADownloadFinishedUnderAnotherCacheFileAndAutoplays() throws Exception {
        service.setCurrentFile("earlier.json");
        String uri = server.uri("big.wav");
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Passes a PendingIntent that the test later expects to be broadcast once the download
        // finishes.
        assertTrue(service.download(uri, false, true, autoplay));
        runner.waitFor(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);
        // The current file changes while the download is still running.
        service.setCurrentFile("later.json");
        // Releasing the gated server response lets the big track finish.
        server.release.countDown();
        runner.waitFor(() -> !all("DOWNLOADED").isEmpty());

        // The finished download is recorded in earlier.json, the file that was current when it
        // started, and not in the new current map.
        assertTrue(AudioCacheMap.read(context, "earlier.json").isCached(uri));
        assertFalse(service.hasItem(uri));
        assertEquals("test.AUTOPLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemAndItsFilePastTheLimit() {
        service.setCurrentFile("evict.json");
        String uri = download("a.wav");
        File file = new File(service.getFilePath(uri));
        // Adding as many new entries as the maximum cache size pushes out the downloaded entry,
        // which is the least recently used.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemState("http://127.0.0.1/" + i + ".wav", CacheItem.CacheState.READY);
        }
        assertFalse(service.hasItem(uri));
        // Eviction also deletes its file, and the DELETED broadcast names the evicted URI.
        assertFalse(file.exists());
        runner.waitFor(() -> !all("DELETED").isEmpty());
        assertEquals(uri, all("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
