/*
 * Runs the base class's detach handling first, then clears the adapter; nothing here restores it
 * on reattach, so the owner must set it again.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, not just the adapter
        // reference.
        swapAdapter(null, true);
    }
}
