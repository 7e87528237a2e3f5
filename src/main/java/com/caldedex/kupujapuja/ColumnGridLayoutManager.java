/*
 * On large screens, this grid layout manager swaps the requested span count for the one whose
 * column width best fits the RecyclerView's actual width, and it recomputes on each attach to a
 * window. If the view has no width yet, a one-shot global layout listener reapplies the
 * computation after layout. The last applied count is kept in spanCount and becomes the desired
 * count for the next computation.
 */
package com.caldedex.kupujapuja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Holds the attached view without keeping it reachable; reset to empty on detach, after which
     * computeSpanCount returns the desired count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the best span count for this layout manager in the current layout pass
     * @param desiredSpanCount - the requested span count for this layout manager
     * @return the best span count to use for this layout manager in the current pass
     *         through the layout
     */
    protected final int computeSpanCount(final int desiredSpanCount) {
        int spanCount = desiredSpanCount;
        int width;
        int columnWidth;
        final RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            width = rv.getWidth();
            if (width == 0) {
                // not laid out yet: recompute once the layout is done
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            } else {
                Context context = rv.getContext();
                // Only large screens are adjusted; otherwise the desired count is returned as is.
                if (DisplayUtils.isLargeScreen(context)) {
                    columnWidth = DisplayUtils.getScreenWidth(context);
                    // The target column width is the screen width split into the desired number of
                    // columns.
                    columnWidth = columnWidth / desiredSpanCount;
                    // pick the span count whose column width is closest to columnWidth
                    final int maxSpanCount = desiredSpanCount + 9;
                    int spanCountDiff = Integer.MAX_VALUE;
                    int prevSpanCountDiff = spanCountDiff;
                    for (int spCount = desiredSpanCount; spCount < maxSpanCount; spCount++) {
                        int currSpanCountDiff = Math.abs(width / spCount - columnWidth);
                        if (currSpanCountDiff < spanCountDiff) {
                            spanCountDiff = currSpanCountDiff;
                            spanCount = spCount;
                        } else if (currSpanCountDiff > prevSpanCountDiff) {
                            break;
                        }
                        prevSpanCountDiff = currSpanCountDiff;
                    }
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The previously applied count serves as the desired count.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the recount runs once; the older method name is used before
                // Jelly Bean, where removeOnGlobalLayoutListener is not available.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Casts the view's layout manager to GridLayoutManager; computeSpanCount reads the
            // outer manager's recyclerViewRef, not this listener's view.
            GridLayoutManager mgr = (GridLayoutManager) this.recyclerView.getLayoutManager();
            mgr.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
