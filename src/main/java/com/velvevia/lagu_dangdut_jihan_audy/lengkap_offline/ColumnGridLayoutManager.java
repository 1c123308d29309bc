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
     * Result is never below baseCount: candidates run from baseCount to baseCount + 8. baseCount
     * must be positive, since it divides the reference width.
     */
    protected final int computeSpanCount(final int baseCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Width not yet defined so add a listener to set it later
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return baseCount;
        }

        final Context context = recyclerView.getContext();

        if (DeviceUtils.useAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Example: a reference width of 1200 with baseCount 3 targets columns of 400. A 1800
            // width gives differences 200, 50, 40, then 100, so the result is 5.
            final int limitWidth = DeviceUtils.getReferenceWidth(context) / baseCount;
            int newSpanCount = baseCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            final int iterMax = 9;
            for (int i = 0; i < iterMax; i++) {
                final int candidateCount = baseCount + i;
                final int viewWidth = width / candidateCount;
                final int compareDiff = Math.abs(viewWidth - limitWidth);
                if (compareDiff < minDiff) {
                    minDiff = compareDiff;
                    newSpanCount = candidateCount;
                } else if (compareDiff > lastDiff) {
                    // The minimum has been passed; exit immediately
                    break;
                }
                lastDiff = compareDiff;
            }
            return newSpanCount;
        } else {
            return baseCount;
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
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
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
