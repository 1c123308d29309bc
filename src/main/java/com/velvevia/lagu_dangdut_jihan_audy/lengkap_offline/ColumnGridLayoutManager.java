package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adjusts its number of columns to the width of the attached
 * {@link android.support.v7.widget.RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Stores the last span count that was set from outside: the base of every computed count
    protected int savedSpanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Result is never below zeroCount: candidates run from zeroCount to zeroCount + 8. zeroCount
     * must be positive, since it divides the reference width.
     */
    protected final int computeSpanCount(final int zeroCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return zeroCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Width not yet defined so add a listener to set it later
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return zeroCount;
        }

        final Context context = recyclerView.getContext();

        if (DeviceUtils.useAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Example: a reference width of 1200 with zeroCount 3 targets columns of 400. A 1800
            // width gives differences 200, 50, 40, then 100, so the result is 5.
            final int limitWidth = DeviceUtils.getReferenceWidth(context) / zeroCount;
            int newSpanCount = zeroCount;
            int minDiff = Integer.MAX_VALUE;
            int lastMinDiff = Integer.MAX_VALUE;
            final int iterMax = 9;
            for (int i = 0; i < iterMax; i++) {
                final int compareI = zeroCount + i;
                final int viewWidth = width / compareI;
                final int compareDiff = Math.abs(viewWidth - limitWidth);
                if (compareDiff < minDiff) {
                    minDiff = compareDiff;
                    newSpanCount = compareI;
                } else if (compareDiff > lastMinDiff) {
                    // The minimum has been passed; exit immediately
                    break;
                }
                lastMinDiff = compareDiff;
            }
            return newSpanCount;
        } else {
            return zeroCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        // Held weakly, so the manager does not keep the view alive after it is detached.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Once the recycler view is attached, update the span, keeping the base
        super.setSpanCount(computeSpanCount(savedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int newSpanCount) {
        super.setSpanCount(newSpanCount);
        // Records the count set as the base for the next computation.
        savedSpanCount = newSpanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        // Strong reference to the RecyclerView whose layout this listener waits for
        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 on.
            if (Build.VERSION.SDK_INT < 16) {
                // noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view still uses a GridLayoutManager. After detach, computeSpanCount
            // returns savedSpanCount unchanged.
            // The base is kept, since a computed count is not a base.
            final int baseSpanCount = savedSpanCount;
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(baseSpanCount));
            savedSpanCount = baseSpanCount;
        }
    }

}
