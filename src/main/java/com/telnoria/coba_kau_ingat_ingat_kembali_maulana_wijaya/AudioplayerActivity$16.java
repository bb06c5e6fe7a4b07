package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * Binds the activity and the item whose track is being loaded.
 */
final class AudioplayerActivity$16 implements TrackLoader.TrackCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$16( AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackResult trackResult) { AudioplayerActivity.playTrack(activity, item, trackResult); }
  
  @Override
  public final void onTrackError(String message, int code) {
    // Only codes -3 and -1 record the message in lastError. Other codes are dropped.
    if (code == -3 || code == -1)
      activity.lastError = message; 
  }
}
