package com.evribex.timerstopwatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
This class gives the FloatingActionButton a behavior:
- When your user scrolls down, FloatingActionButton.hide()
   (Scrolled down - FAB hides)
- When your user scrolls back up, FloatingActionButton.show()
   (Scrolled up - FAB shows)
- It also accepts vertical nested scrolling
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout instantiates behaviors named in layout XML through this (Context,
     * AttributeSet) constructor, so its signature must stay.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    // Accepts vertical nested scrolls so the FAB can react to them.
    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild,
                                       @NonNull View target, int axes, int type) {

        // Only listen for vertical scroll.
        boolean listenVertical = axes == ViewCompat.SCROLL_AXIS_VERTICAL;
        // Only a pure vertical scroll is accepted here. Combined or horizontal axes fall back to
        // the default answer.
        return listenVertical || super.onStartNestedScroll(
                coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    // Hides or shows the FAB while the list scrolls.
    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                               @NonNull FloatingActionButton child,
                               @NonNull View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] pos) {
        super.onNestedScroll(coordinatorLayout, child, target,
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, pos);

        // Only consumed vertical movement counts. A zero dy changes nothing, and unconsumed
        // overscroll is ignored.
        final boolean isScrollingDown = dyConsumed > 0;
        final boolean isScrollingUp = dyConsumed < 0;

        // Hides fab when user scrolls down. hide() leaves it GONE, and CoordinatorLayout passes
        // no nested scroll to a GONE child, so it is made INVISIBLE to still hear the scroll up.
        if (isScrollingDown && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        }

        // Shows fab when user scrolls up.
        else if (isScrollingUp && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
