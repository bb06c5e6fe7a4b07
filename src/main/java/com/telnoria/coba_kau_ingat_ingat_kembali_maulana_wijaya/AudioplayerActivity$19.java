package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{
  final AudioplayerActivity activity;
  
  AudioplayerActivity$19( AudioplayerActivity audioplayerActivity) {
    activity = audioplayerActivity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Closes dialog 3 first. 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
