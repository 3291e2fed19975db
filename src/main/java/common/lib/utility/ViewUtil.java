/*
 * Holds view helpers, here a RecyclerView decoration that paints one drawable strip under every
 * visible row, spanning the list's width inside its padding.
 */
package common.lib.utility;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewUtil {

    /**
     * Draws the divider, height pixels high, below each row.
     */
    public static class DividerItemDecorationWithDraw extends RecyclerView.ItemDecoration {

        private final Drawable divider;
        private final int height;

        public DividerItemDecorationWithDraw(Drawable divider, int height) {
            this.divider = divider;
            this.height = height;
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The strip starts below the row's bottom margin, so a row with bottom 100 and
                // bottomMargin 8 gets its divider from 108 down to 108 + height.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height);
                divider.draw(canvas);
            }
        }
    }
}
