/*
 * Records a finished download in a cache map, writes the map to its file on the IntentService
 * worker thread, then answers with a local broadcast. It prefers the map AudioCacheService has
 * registered under the file name, so the in-memory copy changes too. Otherwise it works on the
 * saved file, or on a fresh map when there is no file. Foreground handling is borrowed from
 * AudioCacheSaver.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and writes
 * it, answering SAVED, ERROR or CANCELLED with the extras it got. Started with
 * startForegroundService, so it goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, and no broadcast is sent for them.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // The map in use under that name, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet: a new map is started, and the write below creates the file.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            // State is set last, so a status callback on a registered map sees the path and cached
            // flag already set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Cancellation only skips the write; the in-memory map has already been changed.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver gets the key, path and file name back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
