package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

final class AudioplayerActivity$18 implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$18( AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Shows dialog 2 with only title and path. Unlike the info callback, removeInfoDialog runs before
    // the fields are filled.
    activity.removeDialog(3);
    AudioplayerActivity.cancelInfoTimeout(activity);
    AudioplayerActivity.removeInfoDialog(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoPath = item.path;
    AudioplayerActivity.blankMissingInfo(activity);
    activity.infoDialogRequested = true;
    activity.showDialog(2);
  }
}
