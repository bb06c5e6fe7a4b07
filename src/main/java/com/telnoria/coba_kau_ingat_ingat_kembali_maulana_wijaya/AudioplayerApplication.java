package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.app.Application;

import java.io.File;

/**
 * The app's start: gives ConnectivityChecker the application Context and the cache map its folder.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
        AudioCacheMap.setCacheDir(new File(getFilesDir(), "audio_cache").getPath());
    }
}
