/*
 * Makes the direction of an app bar fling follow the most recent nested pre-scroll, and decides
 * per fling whether a RecyclerView counts as having consumed it. onNestedPreScroll records the
 * sign of the latest dy. onNestedFling then matches velocityY to that sign, sets the consumed flag
 * for upward flings over a RecyclerView, and hands everything to the base behavior.
 */
package kr.co.i2l.platform2.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * 다단계 헤더 터치이벤트 처리.
 */
public final class AppBarBehavior extends AppBarLayout.Behavior {
    /**
     * Written by onNestedPreScroll and read by onNestedFling, so its value comes from the last
     * pre-scroll. It stays false until the first pre-scroll.
     */
    private boolean isPositive; // scrVer UP or DOWN
    private static final int TOP_CHILD_FLING_THRESHOLD = 3; //기본3 default: 3

    public AppBarBehavior() {
    }

    public AppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout parent, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // A fling whose sign disagrees with the last pre-scroll is flipped. For example, velocityY
        // 800 after a dy of -5 becomes -800.
        if (velocityY > 0 && !isPositive || velocityY < 0 && isPositive) {
            velocityY = velocityY * -1;
        }
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // Consumed is true only when the first attached child sits past adapter position 3.
            // For example, position 5 gives true and position 2 gives false.
            consumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }
        return super.onNestedFling(parent, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        isPositive = dy > 0;
    }
}
