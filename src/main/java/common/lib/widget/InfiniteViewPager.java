/*
 * When the adapter is an InfinitePagerAdapter, the pager sits at a large internal position so the
 * user can swipe either way, while callers only see real positions from 0 to realCount - 1.
 * setCurrentItem maps a real index onto the offset realCount * 100 plus the index, and
 * getCurrentItem maps it back with a modulo. With no adapter, fewer than two pages or another
 * adapter type, positions pass through unchanged.
 */
package common.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;

/**
 * 무한 스크롤 처리 좌우로 돌릴수있는 ViewPager
 * 
 */
public class InfiniteViewPager extends ViewPagerCustom {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // This goes through the override below, so with an InfinitePagerAdapter position 0 lands
        // on the offset position and not on the pager's first page.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        
        // 항목이 2개 미만이면 무한 스크롤 없이 그대로 이동한다
        if (getAdapter() == null || getAdapter().getCount() < 2) {
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
            // 무한스크롤을 위해 실제 개수의 100배 위치를 기준으로 계산한다
            int initValue = getOffsetAmount();
            // Example: realCount 5 and item 7 give 500 + 7 % 5 = 502, so any index, even one past
            // the real count, lands on a valid page.
            item = initValue + (item % adapter.getRealCount());
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public int getCurrentItem() {

        if (getAdapter() == null || getAdapter().getCount() < 2) {
            return super.getCurrentItem();
        }
        
        int item = super.getCurrentItem();
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
            // The offset is a multiple of realCount, so the modulo undoes the mapping: 502 % 5 =
            // 2.
            return item % adapter.getRealCount();
        }else {
            return super.getCurrentItem();
        }
    }
    
    @Override
    public void setHeightRatio(float heightRatio) {        
        super.setHeightRatio(heightRatio);
    }

    public void showNext() {
        
        if (getAdapter() == null || getAdapter().getCount() < 2) {
            return;
        }
        
        int cur = super.getCurrentItem();
        // The raw position is used here; only at the adapter's last position does it jump back to
        // the offset without animation, otherwise it steps forward one page with animation.
        if (cur >= getAdapter().getCount() - 1) {
            super.setCurrentItem(getOffsetAmount(), false);
        } else {
            super.setCurrentItem(cur + 1, true);
        }
    }

    private int getOffsetAmount() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter adapter = (InfinitePagerAdapter) getAdapter();
            // Zero for other adapters, so their positions are not shifted.
            return adapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }

}
