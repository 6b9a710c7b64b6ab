/*
 * Sizes a grid's column count to the width of the RecyclerView it is attached to. On attach, the
 * manager keeps a weak reference to the view and picks a count by comparing column widths against
 * a reference width divided by the base count. If the view has no width yet, a one-shot layout
 * listener repeats the calculation after layout. Adjusted counts go straight to the superclass, so
 * the override keeps only the base count.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    /**
     * Removes itself before recalculating, so it fires once per registration; if the width is
     * still zero, calculateSpanCount registers a fresh listener.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener (RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            //noinspection deprecation
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }


    // Picks the span count whose column width comes closest to the reference column width.
    protected final int calculateSpanCount(int uColumn) {
        RecyclerView recyclerView = recyclerViewRef.get();
        // With no attached view there is no width to measure, so the base count is kept.
        if (recyclerView == null) {
            return uColumn;
        }

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return uColumn;
        }

        int spanCount = 0;
        Context c = recyclerView.getContext();

        if (DisplayUtils.shouldAdjustColumns(c)) {
            int recyclerWidth = recyclerView.getWidth();
            int columnWidth = DisplayUtils.getReferenceWidth(c) / uColumn;
            int minDiff = Integer.MAX_VALUE;
            int currentDiff;

            // Tries the base count and up to eight larger counts, stopping once the gap grows.
            // Example: base 2, reference 1080 and view 1920 give gaps of 420, 100, 60 and then
            // 156, so 4 is returned.
            for (int i=0, newCount, prevDiff=Integer.MAX_VALUE; i<9; i++) {
                newCount = uColumn + i;
                currentDiff = Math.abs((recyclerWidth / newCount) - columnWidth);
                if (currentDiff < minDiff) {
                    minDiff = currentDiff;
                    spanCount = newCount;
                } else if (currentDiff > prevDiff) {
                    return spanCount;
                }
                prevDiff = currentDiff;
            }

            if (spanCount == 0) {
                spanCount = uColumn;
            }
        } else {
            spanCount = uColumn;
        }

        return spanCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Calls the superclass directly so the stored base count is not overwritten by the
        // adjusted count.
        super.setSpanCount(calculateSpanCount(spanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Until the next attach, calculations return the base count unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The next attach starts its search from this value. The adjusted counts bypass this
        // override, so the base count set here does not grow with each attach.
        this.spanCount = spanCount;
    }
}
