package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * One track of a playlist. The path is the URI of the track's file.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
