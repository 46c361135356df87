/*
 * A GridLayoutManager that, when DisplayUtils enables column adjustment, resizes its span count so
 * each column's width is as close as possible to a preferred width. The count is computed when the
 * RecyclerView is attached; if the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout. The view is held weakly and cleared on detach, and the
 * chosen count is stored back into columnCount.
 */
package com.valvoria.laguviavallenoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * An empty reference makes computeSpanCount return the count unchanged; the weak reference
     * keeps the manager from holding a detached view.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // Each recompute starts from the count given here, so the columns can shrink back.
        columnCount = spanCount;
    }

    /**
     * Runs once: it removes itself before recomputing, so later layouts don't change the count
     * again.
     */
    protected final class SpanCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Before API 16 only the older removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Tries span counts from columnCount up to columnCount+8, with column width = container width
     * / span, and keeps the one nearest the preferred width, stopping once the difference grows.
     * Example: width 1080, preferred grid width 600, count 2 gives 300 preferred; spans 2, 3, 4, 5
     * give diffs 240, 60, 30, 84, so the loop stops at 5 and picks 4. The result replaces
     * columnCount, so later calls search upward from it.
     */
    protected final int computeSpanCount(int columnCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {

            // An unmeasured view gets the listener, and the current count is returned for now.
            if (recyclerView.getWidth() == 0) {

                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountListener(recyclerView));
            } else {

                final Context context = recyclerView.getContext();
                if (DisplayUtils.isColumnAdjustmentEnabled(context)) {

                    int result = columnCount;
                    int containerWidth = recyclerView.getWidth();
                    int preferredColumnWidth = DisplayUtils.getPreferredGridWidth(context) / columnCount;
                    int minDiff = Integer.MAX_VALUE;
                    int lastDiff = Integer.MAX_VALUE;

                    for (int i = 0; i < 9; i++) {
                        final int tempSpanCount = columnCount + i;
                        final int tempColumnWidth = containerWidth / tempSpanCount;
                        final int currDiff =
                                Math.abs(tempColumnWidth - preferredColumnWidth);

                        if (currDiff < minDiff) {
                            minDiff = currDiff;
                            result = tempSpanCount;
                        } else if (currDiff > lastDiff) {
                            break;
                        }

                        lastDiff = currDiff;
                    }

                    columnCount = result;
                }
            }
        }

        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set first, or computeSpanCount would find no view and leave the
        // count unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef =
                new WeakReference<RecyclerView>(null);
    }
}
