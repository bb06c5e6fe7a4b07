package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * The cache entry of one track: its state, download progress, whether it is cached, and the path
 * of its local file.
 */
public class CacheItem {
    public enum CacheState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public CacheState state = CacheState.READY;
    public int progress;
    public boolean cached;
    public String path;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
