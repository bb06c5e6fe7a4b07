package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * Told of a track's tags once they are read; null when the track has none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
