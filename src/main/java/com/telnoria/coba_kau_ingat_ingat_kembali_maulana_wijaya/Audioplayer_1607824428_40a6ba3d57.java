/*
 * Holds four callbacks that the inherited player screen uses for track loading and tag reading;
 * each one keeps the screen it acts on in outer. PlayLoadedTrack sends a loaded track to the
 * inherited playTrack helper. ShowLoadedInfo and ShowInfoWithoutTags both remove dialog 3, call
 * cancelInfoTimeout, fill the screen's info fields from the AudioItem and any tags, call
 * blankMissingInfo, set infoDialogRequested and show dialog 2. InfoFailureToast removes dialog 3
 * and shows a toast instead.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.widget.Toast;

/**
 * The audio player screen under another name: its callbacks use the fields and helpers it
 * inherits.
 */
public class Audioplayer_1607824428_40a6ba3d57 extends AudioplayerActivity {
    /**
     * The TrackResult is paired with the AudioItem captured when this callback was made, not with
     * one read back from the screen.
     */
    static final class PlayLoadedTrack implements TrackLoader.TrackCallback {
        final Audioplayer_1607824428_40a6ba3d57 outer;
        final AudioItem audioItem;

        PlayLoadedTrack(Audioplayer_1607824428_40a6ba3d57 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            playTrack(this.outer, this.audioItem, trackResult);
        }

        /**
         * Other codes leave lastError unchanged, so it keeps the most recent -3 or -1 message.
         */
        @Override
        public final void onTrackError(String message, int code) {
            // only the codes -3 and -1 keep their message
            if (code == -3 || code == -1)
                this.outer.lastError = message;
        }
    }

    static final class ShowLoadedInfo implements InfoCallback {
        final Audioplayer_1607824428_40a6ba3d57 outer;
        final AudioItem audioItem;

        ShowLoadedInfo(Audioplayer_1607824428_40a6ba3d57 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            cancelInfoTimeout(this.outer);
            this.outer.infoTitle = this.audioItem.title;
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            this.outer.infoComment = "";
            this.outer.infoPath = this.audioItem.path;
            blankMissingInfo(this.outer);
            // The flag is already true by the time showDialog(2) runs.
            this.outer.infoDialogRequested = true;
            // removeInfoDialog runs here after the fields are filled, while ShowInfoWithoutTags
            // calls it before filling them.
            removeInfoDialog(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows the same dialog as ShowLoadedInfo with only the title and path filled and every tag
     * field empty.
     */
    static final class ShowInfoWithoutTags implements Runnable {
        final Audioplayer_1607824428_40a6ba3d57 outer;
        final AudioItem audioItem;

        ShowInfoWithoutTags(Audioplayer_1607824428_40a6ba3d57 outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            cancelInfoTimeout(this.outer);
            removeInfoDialog(this.outer);
            this.outer.infoTitle = this.audioItem.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.audioItem.path;
            blankMissingInfo(this.outer);
            this.outer.infoDialogRequested = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Holds no AudioItem, since it only reports that the track info could not be fetched.
     */
    static final class InfoFailureToast implements Runnable {
        final Audioplayer_1607824428_40a6ba3d57 outer;

        InfoFailureToast(Audioplayer_1607824428_40a6ba3d57 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
