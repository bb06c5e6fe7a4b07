/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome as a local
 * broadcast whose action is the broadcast prefix plus one result word. The map comes from
 * AudioCacheMap.read and is handed to AudioCacheService unless the service was destroyed during
 * the read. The request's file name and merge flag are echoed back so the receiver can match the
 * answer to its request.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named cache file and registers its map with AudioCacheService, answering LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.coba_kau_ingat_ingat_kembali_maulana_wijaya.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, as FileNotFoundException is its
            // subclass. A missing file is an expected case and prints no stack trace.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        // The flag is only passed back to the receiver; if the request had none, it goes out as
        // false.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
