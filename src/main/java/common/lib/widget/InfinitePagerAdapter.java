package common.lib.widget;

import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter for {@link InfiniteViewPager}. It presents 200 rounds of the real pages, and the
 * pager starts in the middle (realCount * 100), so the user can swipe about 100 rounds either way.
 * Subclasses implement {@link #getRealCount()} and take position % getRealCount() as the real page.
 */
public abstract class InfinitePagerAdapter extends PagerAdapter {

    /** Number of rounds presented; InfiniteViewPager's offset of realCount * 100 is its middle. */
    private static final int ROUNDS = 200;

    /**
     * Number of real pages.
     */
    public abstract int getRealCount();

    /**
     * Fewer than 2 real pages are returned as they are, which is how InfiniteViewPager turns
     * infinite scrolling off (and avoids its modulo by zero).
     */
    @Override
    public int getCount() {
        int realCount = getRealCount();
        // E.g. 3 real pages give 600 positions, the start is 300, and position 301 % 3 = 1 is the
        // second real page.
        return realCount < 2 ? realCount : realCount * ROUNDS;
    }
}
