package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * Only the decode format is changed; other builder fields keep their values.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 bitmaps for higher quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
