/*
 * Saves a registered cache map to its file on the IntentService worker thread and reports SAVED,
 * ERROR or CANCELLED as a local broadcast carrying the file name. The map is looked up in
 * AudioCacheService by file name, so it must be registered before the request runs. The static
 * startForeground also serves AudioCacheUpdater, which shares this notification.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, answering
 * SAVED, ERROR or CANCELLED. Started with startForegroundService, so it goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME";
    /**
     * Shared with AudioCacheUpdater, so both services post under the same notification id.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground on the "audio_cache"
     * channel.
     */
    static void startForeground(Service service) {
        // The audio_cache channel must already exist on platforms that have channels. Calling this
        // from onCreate puts each new instance in the foreground before any intent is handled.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        // Cancellation is checked before the map lookup, so it wins over a missing map; in both
        // cases the file is left untouched.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.write(this, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
