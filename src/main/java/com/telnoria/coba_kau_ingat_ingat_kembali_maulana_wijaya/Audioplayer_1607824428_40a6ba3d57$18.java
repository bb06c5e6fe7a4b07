package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * Shows dialog 2 with only the title and path of the item, for when no track info is available.
 */
final class Audioplayer_1607824428_40a6ba3d57$18 implements Runnable {
  final Audioplayer_1607824428_40a6ba3d57 outer;
  final AudioItem audioItem;

  Audioplayer_1607824428_40a6ba3d57$18(Audioplayer_1607824428_40a6ba3d57 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audioplayer_1607824428_40a6ba3d57.cancelInfoTimeout(this.outer);
    Audioplayer_1607824428_40a6ba3d57.removeInfoDialog(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    // Every other field is blanked so nothing from a previously shown track remains.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    Audioplayer_1607824428_40a6ba3d57.blankMissingInfo(this.outer);
    this.outer.infoDialogRequested = true;
    this.outer.showDialog(2);
  }
}
