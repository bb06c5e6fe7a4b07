/*
 * Grid layout manager that can change its column count to suit the RecyclerView's width. The count
 * given to setSpanCount is kept as a base, and each time the grid attaches, the count is worked
 * out again from that base. When the view has no width yet, the calculation waits for the next
 * global layout.
 */
package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep a detached view alive. It holds null whenever
     * no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount. calculateSpanCount is always called with this
     * value, and the count it adapts to is set on the grid alone, so that it never becomes the base.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries spans up to spans+8 and keeps the count whose child width is closest to
     * referenceWidth/spans. It stops once the gap grows past the previous one. Example with
     * reference 1200 and spans 3, so ideal 400: width 2000 gives gaps 266, 100, 0, then 67 at six
     * spans, so it returns 5. Width 1000 gives 67, then 150, so it returns 3.
     */
    protected final int calculateSpanCount(int spans) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spans;
        } else {
            // A width of 0 means no layout has happened yet, so the base count is used until the
            // listener recomputes it.
            if (recycler.getWidth() == 0) {
                ViewTreeObserver vto = recycler.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ColumnGridLayoutManager.GlobalLayoutListener(recycler));
                return spans;
            }
            else {
                Context context = recycler.getContext();
                if (LayoutUtils.useAdaptiveSpans(context)) {
                    int recyclerWidth = recycler.getWidth();
                    int idealChildWidth = LayoutUtils.getReferenceWidth(context) / spans;
                    int spanCount = spans;
                    int leastDelta = Integer.MAX_VALUE;
                    int prevLeastDelta = Integer.MAX_VALUE;
                    // try increasing span counts until the child width stops getting closer to the ideal
                    for (int spansIncr = 0; spansIncr < 9; spansIncr++) {
                        int checkSpans = spans + spansIncr;
                        int deltaFrom = Math.abs((recyclerWidth  / checkSpans) - idealChildWidth);
                        if (deltaFrom < leastDelta) {
                            leastDelta = deltaFrom;
                            spanCount = checkSpans;
                        } else if (deltaFrom > prevLeastDelta) {
                            return spanCount;
                        }
                        prevLeastDelta = deltaFrom;
                    }
                    return spanCount;
                }
                return spans;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Recomputed from the base field, so reattaching to a view of another width adapts again.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    /**
     * Removes itself on its first callback, so the recount runs once per listener added. Below
     * JELLY_BEAN only the older removal method exists.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int spans = calculateSpanCount(spanCount);
            // Calls the superclass method directly, so the adapted count is not stored as the new
            // base.
            ColumnGridLayoutManager.super.setSpanCount(spans);
        }
    }
}
