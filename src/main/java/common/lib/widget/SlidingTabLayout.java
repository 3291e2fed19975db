package common.lib.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Scrollable row of text tabs for a ViewPager, one per page titled by the adapter's getPageTitle.
 * A line under the selected tab follows the paging, and the selected tab is scrolled to the center.
 * Set the colours before {@link #setViewPager(ViewPager)}, which builds the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip strip;
    private final PageListener pageListener = new PageListener();
    private ViewPager viewPager;
    private int textColor = Color.BLACK;
    /** Set when the tabs are rebuilt, so the first layout scrolls to the selected tab. */
    private boolean scrollPending;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width, so a few tabs share it instead of bunching left.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlideTabBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /** Colours are used per tab in turn; one colour applies to all. */
    public void setDividerColors(int... colors) {
        strip.dividerColors = colors;
        strip.invalidate();
    }

    /** Colours are used per tab in turn; one colour applies to all. */
    public void setSelectedIndicatorColors(int... colors) {
        strip.indicatorColors = colors;
        strip.invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0; i < strip.getChildCount(); i++) {
            ((TextView) strip.getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * Rebuilds the tabs from the pager's current adapter. Safe to call again for the same pager
     * (e.g. after a new adapter): the page listener is added with addOnPageChangeListener and
     * removed first, so it never replaces or duplicates the caller's own listeners.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // The old pager is let go first, so it no longer moves this strip.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        // The tabs go even when pager is null, which leaves an empty strip.
        strip.removeAllViews();
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);

        PagerAdapter adapter = pager.getAdapter();
        // No adapter means no tabs. Tab i is page i, titled by getPageTitle(i).
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            strip.addView(createTab(adapter.getPageTitle(i)));
        }
        // The indicator is placed on the current page at once; the scroll to it waits for the
        // first layout.
        strip.select(pager.getCurrentItem(), 0f);
        scrollPending = true;
        requestLayout();
    }

    private TextView createTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        // The colour at creation time is used; setTextColor also recolours tabs already made.
        tab.setTextColor(textColor);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setPadding(dp(16), dp(12), dp(16), dp(12));
        TypedValue value = new TypedValue();
        // The theme's pressed background is used when the theme defines one; otherwise the tab has
        // none.
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            tab.setBackgroundResource(value.resourceId);
        }
        // Weight 1 shares any spare width when the tabs are narrower than the view.
        tab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        // The index is looked up at click time, and so is viewPager, so the click goes to the
        // pager that was last set.
        tab.setOnClickListener(v -> viewPager.setCurrentItem(strip.indexOfChild(v)));
        return tab;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tabs have no positions until laid out, so scrolling to the selected one waits for this.
        if (changed || scrollPending) {
            scrollPending = false;
            // The selected tab is also re-centered after every size change.
            scrollToTab(strip.selectedPosition, strip.selectionOffset);
        }
    }

    /** Centers the tab, moving toward the next tab by offset (0..1) while paging. */
    private void scrollToTab(int index, float offset) {
        View tab = strip.getChildAt(index);
        if (tab == null) {
            return;
        }
        // E.g. a tab at left 100, width 80 has its center at 140. With the next one centered at
        // 240 and an offset of 0.5, the center is 190. In a view 300 wide that scrolls to 40.
        float center = tab.getLeft() + tab.getWidth() / 2f;
        View next = strip.getChildAt(index + 1);
        if (next != null && offset > 0f) {
            center += offset * (next.getLeft() + next.getWidth() / 2f - center);
        }
        // HorizontalScrollView.scrollTo clamps to the scroll range at both ends.
        scrollTo(Math.round(center - getWidth() / 2f), 0);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions with no tab, e.g. pages added after the tabs were built, are ignored.
            if (position < strip.getChildCount()) {
                strip.select(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling onPageScrolled already tracks the position.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < strip.getChildCount()) {
                strip.select(position, 0f);
                scrollToTab(position, 0f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Read by onPageSelected to tell a tap or programmatic change (idle) from a drag.
            scrollState = state;
        }
    }

    /** The row of tabs; draws the dividers between tabs and the selected-indicator line. */
    private static class TabStrip extends LinearLayout {
        private static final ArgbEvaluator ARGB = new ArgbEvaluator();

        private final Paint paint = new Paint();
        private final float indicatorHeight, dividerWidth;
        private int[] indicatorColors = {0xFF33B5E5};
        private int[] dividerColors = {0x20000000};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless told otherwise, and the dividers and indicator are
            // drawn there.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            indicatorHeight = 3 * density;
            // At density 2 the indicator is 6 px and the divider 2 px; the divider is never
            // thinner than 1 px.
            dividerWidth = Math.max(1f, density);
        }

        void select(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        private static int pick(int[] colors, int position) {
            // Colours repeat by position, e.g. with 2 colours tab 3 takes colours[1]. A null or
            // empty array draws transparent.
            return colors == null || colors.length == 0 ? Color.TRANSPARENT : colors[position % colors.length];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            if (count == 0) {
                return;
            }
            int height = getHeight();

            // Dividers take the middle half of the height, centered on the boundary between tabs.
            for (int i = 0; i < count - 1; i++) {
                // Each divider sits on the right edge of tab i, the boundary with tab i + 1; the
                // last tab has none.
                float x = getChildAt(i).getRight();
                paint.setColor(pick(dividerColors, i));
                canvas.drawRect(x - dividerWidth / 2f, height / 4f, x + dividerWidth / 2f, height * 3 / 4f, paint);
            }

            // While paging the line's ends and colour move between the selected tab and the next one.
            int position = Math.min(Math.max(selectedPosition, 0), count - 1);
            View tab = getChildAt(position);
            float left = tab.getLeft(), right = tab.getRight();
            int color = pick(indicatorColors, position);
            if (selectionOffset > 0f && position < count - 1) {
                View next = getChildAt(position + 1);
                // E.g. a tab spanning 0..100, with the next one spanning 100..250 and an offset of
                // 0.4, gives a line from 40 to 160.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
                // ArgbEvaluator blends each channel, so the colour passes through the mix rather
                // than switching.
                color = (Integer) ARGB.evaluate(selectionOffset, color, pick(indicatorColors, position + 1));
            }
            paint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        }
    }
}
