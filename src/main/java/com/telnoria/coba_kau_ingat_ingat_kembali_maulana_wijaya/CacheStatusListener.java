package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * Holds the callback that a cache map tells of every state change.
 */
public interface CacheStatusListener {
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
