package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>&nbsp;</p>
 * Every broadcast also carries the extras of the intent that requested the download.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancels the download given in the FROM_URI extra. Without a FROM_URI extra the current
     * download is cancelled. A TIMESTAMP older than the one of the current request leaves the
     * download running.
     */
    public static final String ACTION_CANCEL = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.action.CANCEL";

    /**
     * Broadcast when a download was cancelled.
     * <p>&nbsp;</p>
     * Extras: FROM_URI.
     */
    public static final String ACTION_CANCELLED = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.CANCELLED";

    /**
     * The file cannot be downloaded.
     * <p>&nbsp;</p>
     * Extras: FROM_URI, ERROR_MESSAGE.
     */
    public static final String ACTION_ERROR = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.ERROR";

    /**
     * The file is downloading.
     * <p>&nbsp;</p>
     * Extras: FROM_URI, TO_PATH.
     */
    public static final String ACTION_DOWNLOADING = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.DOWNLOADING";

    /**
     * The file was downloaded successfully, or it already existed and OVERWRITE was false.
     * <p>&nbsp;</p>
     * Extras: FROM_URI, TO_PATH.
     */
    public static final String ACTION_DOWNLOADED = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.DOWNLOADED";

    /**
     * The progress of the file being downloaded.
     * <p>&nbsp;</p>
     * Extras: FROM_URI, PROGRESS_BYTES, TOTAL_BYTES.
     */
    public static final String ACTION_PROGRESS = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.FileDownloader.broadcast.PROGRESS";

    /**
     * The Accept header to send with the request (String).
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.ACCEPT_HEADER";

    /**
     * The URI of the file to download (String).
     */
    public static final String EXTRA_FROM_URI = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FROM_URI";

    /**
     * Identifies the request (long); see {@link #ACTION_CANCEL}.
     */
    public static final String EXTRA_TIMESTAMP = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TIMESTAMP";

    /**
     * An error message describing the error.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.ERROR_MESSAGE";

    /**
     * Whether an existing file is downloaded again (boolean, defaults to true). When false the
     * existing file is reported as downloaded.
     */
    public static final String EXTRA_OVERWRITE = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.OVERWRITE";

    /**
     * The number of bytes that have already been downloaded (long).
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.PROGRESS_BYTES";

    /**
     * The local file or directory to save to (String). In a directory the file is named after
     * the URI.
     */
    public static final String EXTRA_TO_PATH = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TO_PATH";

    /**
     * The total number of bytes of the file being downloaded (long).
     */
    public static final String EXTRA_TOTAL_BYTES = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.TOTAL_BYTES";

    /**
     * MIME types that must not be downloaded (ArrayList of String).
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
     * on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * The timestamps of cancel requests, by URI, for downloads that were still queued.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    LocalBroadcastManager localBroadcastManager;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or the download throws
     * IOException. Throws IllegalArgumentException when toPath is a directory and no filename can
     * be guessed.
     * A request cancelled before its download starts also gives null.
     */
    private File downloadFile(
            final String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent sourceIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                // Name the file after the URI it is downloaded from
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file is returned before the wifi lock or DOWNLOADING broadcast, and the
            // caller then reports it as downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager.WifiLock wifiLock = null;
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Broadcasts carry the resolved absolute path, including a filename guessed from
                // the URI.
                toPath = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(ACTION_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    // Source extras go in first so the FROM_URI and TO_PATH set below replace any
                    // same-named ones.
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                // Kept in a field so onDestroy and a cancel request can set its cancelled flag
                // while the download runs.
                progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                // Locked with onStartCommand, so a cancel reports CANCELLED after DOWNLOADING, or
                // before it, and then the download does not start.
                synchronized (this) {
                    if (cancelled) {
                        return null;
                    }
                    localBroadcastManager.sendBroadcast(intent);
                }
                UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
                // A null result stops onHandleIntent from also broadcasting DOWNLOADED after this
                // error.
                file = null;
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running download sees the flag at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand; its queued intent is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored so that onStartCommand can match cancel requests against the request being
        // handled; a missing timestamp reads as 0. A cancel of an earlier request does not carry
        // over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // Gather the rest of the intent extras
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without a URI or target path nothing is downloaded and only an error is broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // A cancel that came while this request was queued, by the same rule as in
            // onStartCommand.
            Long cancelTimestamp = queuedCancels.remove(fromUri);
            if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
                broadcastCancelled(fromUri, intent);
                fromUri = null;
                return;
            }
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancelled download was already reported by onStartCommand, so only a download
            // that was not cancelled is reported here. Once it ends, a cancel of its URI no longer
            // matches it and waits for a queued download of that URI.
            synchronized (this) {
                if (!cancelled && file != null) {
                    broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
                }
                fromUri = null;
            }
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: with the current request at 100, a cancel stamped 90 is ignored, while
                // 100 or 120 cancels. A 0 on either side always cancels.
                boolean cancelIt = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is current; an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelIt)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the current download, not the URI given in the cancel
                    // request.
                    broadcastCancelled(this.fromUri, intent);
                } else if (fromUri.length() > 0) {
                    // Any other download of that URI may still be queued, and is cancelled when
                    // its turn comes.
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One listener per download. It forwards progress as broadcasts carrying the requesting
     * intent's extras.
     */
    final class ProgressListener implements UrlDownloader.Listener {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * Example: 100 MB total gives 5242880 bytes; 10 MB gives 524288, so 2097152 is used.
         * Before setTotalBytes is called the total is 0, which also gives 2097152.
         */
        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but at least 2 MB (2097152 bytes)
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long readBytes) {
            // No progress is broadcast once cancelled; the flag itself is returned to the
            // downloader.
            if (!cancelled) {
                broadcastProgress(fromUri, readBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long size) {
            // Until this is called, totalBytes is 0 in progress broadcasts and in the buffer size.
            totalBytes = size;
        }

    }
}
