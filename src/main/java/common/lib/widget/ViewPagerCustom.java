package common.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose height can follow its width, e.g. a ratio of 0.5 makes a 2:1 banner.
 */
public class ViewPagerCustom extends ViewPager {

    private float heightRatio;

    public ViewPagerCustom(Context context) {
        super(context);
    }

    public ViewPagerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets height = width * ratio. A ratio of 0 or less (the default) keeps normal measuring.
     */
    public void setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass finds the width the height is derived from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (heightRatio > 0) {
            // Measured a second time with exact specs so the pages are also measured at the new height.
            int width = getMeasuredWidth();
            // E.g. width 1080 at ratio 0.5 gives 540, a 2:1 banner.
            int height = Math.round(width * heightRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
