package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * A loaded track: the source to play, and whether it is the cached copy.
 */
public class TrackResult {
    public final String source;
    public final boolean cached;

    public TrackResult(String source, boolean cached) {
        this.source = source;
        this.cached = cached;
    }
}
