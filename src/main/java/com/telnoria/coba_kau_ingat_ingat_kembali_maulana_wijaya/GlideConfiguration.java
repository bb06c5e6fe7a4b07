/*
 * A Glide module whose only change to Glide's defaults is the bitmap decode format.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 bitmaps for higher quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
