/*
 * Extends GridLayoutManager to swallow IndexOutOfBoundsException during layout and to turn off
 * predictive item animations. An adapter whose items change out of step with its notifications
 * then skips that layout pass instead of crashing.
 */
package com.evribex.timerstopwatch.helper;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A GridLayoutManager that survives the list changing under it while a search filter runs on
 * another thread.
 */
public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // A skipped pass keeps the old children on screen until the next layout request.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    // Predictive animations would replay the inconsistent counts.
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
