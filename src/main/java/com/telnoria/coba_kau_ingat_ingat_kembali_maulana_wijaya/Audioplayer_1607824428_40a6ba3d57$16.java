package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * Tied to one AudioItem, so the lookup result is passed on together with the item the lookup was
 * started for.
 */
final class Audioplayer_1607824428_40a6ba3d57$16 implements TrackLoader.TrackCallback {
  final Audioplayer_1607824428_40a6ba3d57 outer;
  final AudioItem audioItem;

  Audioplayer_1607824428_40a6ba3d57$16(Audioplayer_1607824428_40a6ba3d57 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackResult trackResult) {
    Audioplayer_1607824428_40a6ba3d57.playTrack(this.outer, this.audioItem, trackResult);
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
