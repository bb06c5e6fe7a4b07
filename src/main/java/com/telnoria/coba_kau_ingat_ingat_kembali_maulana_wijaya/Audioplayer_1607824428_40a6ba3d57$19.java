package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.widget.Toast;

final class Audioplayer_1607824428_40a6ba3d57$19 implements Runnable {
  final Audioplayer_1607824428_40a6ba3d57 outer;

  Audioplayer_1607824428_40a6ba3d57$19(Audioplayer_1607824428_40a6ba3d57 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
