package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

/**
 * The audio player screen under another name: its callbacks use the fields and accessors it
 * inherits.
 */
public class Audioplayer_1607824428_40a6ba3d57 extends AudioplayerActivity {
}
