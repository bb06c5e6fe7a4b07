/*
 * Tests drive FileDownloader directly. setUp starts a local TrackServer, records the five
 * broadcast actions the downloader sends, and creates the service. Tests pass intents through
 * onStartCommand with rising start ids, or call onHandleIntent directly, and then wait for the
 * recorded broadcasts. request() builds a download intent whose keys are spelled from a literal
 * prefix, plus an unrelated extra that every broadcast must carry back. The cases cover progress
 * and paths, no-overwrite, error reports, and cancels matched by URI and timestamp, including
 * cancels that wait for a queued request's turn.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import static com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.TestSupport.bytes;
import static com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.TestSupport.find;
import static com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.TestSupport.record;
import static com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The keys are spelled out literally, so the tests pin the exact extra names the service
     * reads, not only its constants.
     */
    private static final String EXTRA = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private TestSupport.TrackServer server;
    private FileDownloader downloader;
    private List<Intent> received;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.TrackServer();
        // The returned list collects each broadcast of these actions in the order it is sent.
        received = record(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
                FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String fromUri, String toPath) {
        Intent intent = new Intent(context, FileDownloader.class).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*").putExtra("test.extra", "mine");
        return intent.putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath);
    }

    private void start(Intent intent) {
        // The pre-increment gives each request a new start id, 1, 2, 3 and so on, as Android
        // would.
        downloader.onStartCommand(intent, 0, ++startId);
    }

    private Intent await(String action) {
        // find returns the first recorded intent with the action, so this waits for that first one
        // only.
        waitFor(() -> find(received, action) != null);
        return find(received, action);
    }

    private List<Intent> all(String action) {
        return received.stream().filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    private long count(String action) {
        return all(action).size();
    }

    @Test
    public void downloadsToAFileReportingEachStep() throws Exception {
        byte[] body = bytes(3000000);
        server.files.put("track.wav", body);
        File target = new File(context.getCacheDir(), "track-copy.wav");
        start(request(server.uri("track.wav"), target.getPath()));

        Intent downloaded = await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        Intent progress = find(received, FileDownloader.ACTION_PROGRESS);
        // The first progress report comes at 2097152 bytes, that is 2 × 1024 × 1024, out of the
        // 3000000-byte total.
        assertEquals(2097152L, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(3000000L, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // DOWNLOADING is always the first broadcast of a download.
        assertEquals(FileDownloader.ACTION_DOWNLOADING, received.get(0).getAction());
        for (Intent intent : received) {
            assertEquals("mine", intent.getStringExtra("test.extra"));
            assertEquals(server.uri("track.wav"), intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        // The server saw exactly one request, and it carried the Accept header given in the
        // extras.
        assertEquals(List.of("audio/*"), server.acceptHeaders);
    }

    @Test
    public void namesTheFileAfterTheUriInAFolderAndKeepsAnExistingFileWithoutOverwrite() throws Exception {
        server.files.put("tone-a.wav", bytes(100));
        // When the target is a folder, the file takes its name from the URI's last segment, here
        // tone-a.wav.
        start(request(server.uri("tone-a.wav"), context.getCacheDir().getPath()));
        File named = new File(context.getCacheDir(), "tone-a.wav");
        assertEquals(named.getAbsolutePath(), await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(named.exists());

        received.clear();
        Files.write(named.toPath(), "old".getBytes());
        // With overwrite off and the file present, DOWNLOADED is reported without any request. The
        // server's header count stays at one, and no DOWNLOADING is sent.
        start(request(server.uri("tone-a.wav"), named.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals("old", new String(Files.readAllBytes(named.toPath())));
        assertEquals(1, server.acceptHeaders.size());
        assertNull(find(received, FileDownloader.ACTION_DOWNLOADING));
    }

    @Test
    public void reportsErrorsAndLeavesNoFile() {
        server.files.put("page.html", bytes(100));
        File missing = new File(context.getCacheDir(), "missing.wav");
        File page = new File(context.getCacheDir(), "page.wav");
        // There are four failures: no source URI, no target path, a 404 for a missing file, and a
        // MIME type excluded by the extras.
        start(request(null, missing.getPath()));
        start(request(server.uri("missing.wav"), null));
        start(request(server.uri("missing.wav"), missing.getPath()));
        start(request(server.uri("page.html"), page.getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(List.of("text/html"))));
        waitFor(() -> count(FileDownloader.ACTION_ERROR) == 4);

        // The errors arrive in the order the requests were started, so each index matches one case
        // above.
        List<Intent> errors = all(FileDownloader.ACTION_ERROR);
        String invalid = context.getString(R.string.error_invalid_parameters);
        assertEquals(invalid, errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(invalid, errors.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertTrue(errors.get(2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(errors.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // Neither the 404 nor the refused page leaves a file behind.
        assertFalse(missing.exists());
        assertFalse(page.exists());
    }

    @Test
    public void cancelStopsOnlyTheMatchingDownloadAndLeavesNoPartialFile() {
        server.files.put("big.wav", bytes(5000000));
        server.files.put("next.wav", bytes(100));
        server.files.put("skip.wav", bytes(100));
        server.gated = "big.wav";
        File target = new File(context.getCacheDir(), "big.wav");
        String uri = server.uri("big.wav");
        start(request(uri, target.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L));
        // A progress broadcast means big.wav is mid-download before any cancel is sent.
        await(FileDownloader.ACTION_PROGRESS);
        File skipped = new File(context.getCacheDir(), "skip.wav");
        start(request(server.uri("skip.wav"), skipped.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L));
        start(request(server.uri("next.wav"), new File(context.getCacheDir(), "next.wav").getPath()));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
        start(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, 90L));
        start(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, server.uri("other.wav")).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L));
        // A queued request is cancelled when its turn comes.
        start(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, server.uri("skip.wav")).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L));
        waitFor(() -> true);
        // Nothing is cancelled yet, because the skip.wav cancel only applies when that request's
        // turn comes.
        assertEquals(0, count(FileDownloader.ACTION_CANCELLED));

        // The same URI with timestamp 100 matches the running download and stops it.
        start(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L));
        waitFor(() -> count(FileDownloader.ACTION_CANCELLED) == 1);
        // The service goes on with the queued requests, which the cancel leaves alone.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        server.release.countDown();
        // With big.wav stopped and skip.wav cancelled on its turn, next.wav is the only completed
        // download.
        assertEquals(server.uri("next.wav"), await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(target.exists() || skipped.exists());
        // Two cancels are reported: big.wav first, then the queued skip.wav.
        assertEquals(2, count(FileDownloader.ACTION_CANCELLED));
        assertEquals(server.uri("skip.wav"), all(FileDownloader.ACTION_CANCELLED).get(1).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // The queued cancels are no download requests: only the request after them is an error.
        start(request(null, target.getPath()));
        await(FileDownloader.ACTION_ERROR);
        assertEquals(1, count(FileDownloader.ACTION_ERROR));
    }

    @Test
    public void aCancelAfterADownloadEndedCancelsTheQueuedDownloadOfThatUri() {
        server.files.put("tone.wav", bytes(100));
        Intent download = request(server.uri("tone.wav"), new File(context.getCacheDir(), "tone.wav").getPath());
        // onHandleIntent runs the timestamp-100 download synchronously, so it has finished before
        // the cancel arrives.
        downloader.onHandleIntent(new Intent(download).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L));
        start(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.uri("tone.wav")).putExtra(FileDownloader.EXTRA_TIMESTAMP, 300L));
        // This queued download's timestamp of 200 is older than the cancel's 300, so the cancel
        // catches it.
        downloader.onHandleIntent(new Intent(download).putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L));
        waitFor(() -> count(FileDownloader.ACTION_CANCELLED) == 1);

        // Only the first download completes, and CANCELLED is the last broadcast sent.
        assertEquals(1, count(FileDownloader.ACTION_DOWNLOADED));
        assertEquals(FileDownloader.ACTION_CANCELLED, received.get(received.size() - 1).getAction());
    }
}
