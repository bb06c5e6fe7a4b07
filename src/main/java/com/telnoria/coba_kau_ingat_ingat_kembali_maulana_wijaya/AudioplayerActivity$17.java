package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

final class AudioplayerActivity$17 implements InfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$17( AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is closed before dialog 2 opens. When trackInfo is null, the fields are blanked so
    // the previous track's details do not appear, and the comment is always cleared.
    activity.removeDialog(3);
    AudioplayerActivity.cancelInfoTimeout(activity);
    activity.infoTitle = item.title;
    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
      activity.infoGenre = trackInfo.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
      activity.infoGenre = "";
    } 
    activity.infoComment = "";
    activity.infoPath = item.path;
    AudioplayerActivity.blankMissingInfo(activity);
    activity.infoDialogRequested = true;
    AudioplayerActivity.removeInfoDialog(activity);
    activity.showDialog(2);
  }
}
