/*
 * Reads artist, album, year and genre from an audio source with MediaMetadataRetriever and wraps
 * them in an immutable value, or gives null when none are present.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, read with MediaMetadataRetriever.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    private TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Returns null when the track has none of the tags. Throws RuntimeException when the source
     * cannot be read.
     */
    public static TrackInfo read(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Any single tag is enough to return an object, and its other fields then stay null,
            // so callers must handle null field by field.
            if (artist == null && album == null && year == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, year, genre);
        } finally {
            // Release runs on every exit, including the null return and a thrown setDataSource
            // error; a failure to release is only printed, so it never hides the result or the
            // first exception.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
