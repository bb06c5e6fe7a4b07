package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings and dimensions that the track grid is laid out by.
 */
public final class LayoutUtils {
    private LayoutUtils() {
    }

    /**
     * The adaptive-columns setting, true when unset.
     */
    public static boolean useAdaptiveSpans(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns_key), true);
    }

    /**
     * The width, in pixels, that the grid's starting span count is meant for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
