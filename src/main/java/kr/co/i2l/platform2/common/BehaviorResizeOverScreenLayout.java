/*
 * Extends the base scrolling-view behavior so that one registered view's bottom padding always
 * equals that view's top offset. setLayout registers a view and pads it at once, or clears the
 * registration and resets the old view's bottom padding to 0. onDependentViewChanged reapplies the
 * padding after every dependency change, once the base behavior has moved the child.
 */
package kr.co.i2l.platform2.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import common.lib.utility.Util;

/**
 * 지정된 레이아웃의 하단 패딩을 레이아웃의 top 값만큼 맞춰 화면 밖으로 밀린 영역을 보정한다.
 */
public class BehaviorResizeOverScreenLayout extends AppBarLayout.ScrollingViewBehavior {
    /**
     * The view whose bottom padding is adjusted. While it is null, onDependentViewChanged changes
     * no padding.
     */
    private View layout;
    public BehaviorResizeOverScreenLayout() {
        super();
        Util.log("AppBarLayoutBehavior");
    }

    public BehaviorResizeOverScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.log("AppBarLayoutBehavior");
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child,
                                          View dependency) {
        final boolean result = super.onDependentViewChanged(parent, child, dependency);
        if (layout != null) {
            // Reads getTop after the base call, so the padding reflects the new position. A top of
            // 150 gives a bottom padding of 150, and the other three paddings are kept.
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getTop());
        }
        return result;
    }

    public void setLayout(View layout) {
        if (layout == null) {
            // Clearing resets only the previously registered view, and only its bottom padding, to
            // 0.
            if (this.layout != null) {
                this.layout.setPadding(this.layout.getPaddingLeft(), this.layout.getPaddingTop(), this.layout.getPaddingRight(), 0);
            }
        } else {
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getTop());
        }

        this.layout = layout;
    }
}
