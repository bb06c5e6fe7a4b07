package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * Fills the outer info fields from the lookup result for one AudioItem, removes dialog 3 and then
 * shows dialog 2.
 */
final class Audioplayer_1607824428_40a6ba3d57$17 implements InfoCallback {
  final Audioplayer_1607824428_40a6ba3d57 outer;
  final AudioItem audioItem;

  Audioplayer_1607824428_40a6ba3d57$17(Audioplayer_1607824428_40a6ba3d57 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1607824428_40a6ba3d57.cancelInfoTimeout(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    // With no track info, artist, album and genre are blanked so values from an earlier track
    // never appear.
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
    Audioplayer_1607824428_40a6ba3d57.blankMissingInfo(this.outer);
    // Set before showDialog, so dialog 2 is built with the flag already true.
    this.outer.infoDialogRequested = true;
    Audioplayer_1607824428_40a6ba3d57.removeInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
