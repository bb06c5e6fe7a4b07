package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.content.Context;

/**
 * Finds what to play for a track: the cached file when the cache holds it, else the track's URI
 * to stream when the device is connected.
 */
public class TrackLoader {
    public interface TrackCallback {
        void onTrackLoaded(TrackResult trackResult);

        /**
         * Code -1: no connection; code -3: the track has no path.
         */
        void onTrackError(String message, int code);
    }

    private final Context context;
    private final AudioCacheService cacheService;

    /**
     * The cache service may be null while it is not bound; then nothing counts as cached.
     */
    public TrackLoader(Context context, AudioCacheService cacheService) {
        this.context = context;
        this.cacheService = cacheService;
    }

    public void load(AudioItem item, TrackCallback callback) {
        if (item.path == null || item.path.length() == 0) {
            callback.onTrackError(context.getString(R.string.track_has_no_path), -3);
            return;
        }
        String source = cacheService != null ? cacheService.getItemSource(item.path) : item.path;
        if (!source.equals(item.path)) {
            callback.onTrackLoaded(new TrackResult(source, true));
        } else if (ConnectivityChecker.isConnected()) {
            callback.onTrackLoaded(new TrackResult(item.path, false));
        } else {
            callback.onTrackError(context.getString(R.string.track_not_connected), -1);
        }
    }
}
