/*
 * A TextureView that sizes itself to fit the content's dimensions within the surface size first
 * reported, using FIT_CENTER by default or CENTER_CROP. onSurfaceTextureAvailable records that
 * initial size once, swapped in landscape. setContentSize and setLandscape call resize(), which
 * uses ImageCalculator to compute a fixed size that onMeasure then reports. When the surface is
 * destroyed the initial size is cleared, so the next surface records it afresh.
 */
package common.lib.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.ImageView;

import common.lib.utility.ImageCalculator;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

public class ScalableTextureView extends TextureViewCustom implements TextureView.SurfaceTextureListener {

    private ImageView.ScaleType mScaleType;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private int mContentWidth = 0;
    private int mContentHeight = 0;
    /**
     * Stored in portrait order: width and height are swapped when captured in landscape and
     * swapped back in resize.
     */
    private int mInitWidth = 0;
    private int mInitHeight = 0;
    private boolean mLandscape;

    public ScalableTextureView(Context context) {
        super(context);
    }

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize() {
        mScaleType = ImageView.ScaleType.FIT_CENTER;
        super.initialize();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // Both values must be unset, so only the first surface after creation or after a destroy
        // records the size.
        if (mInitWidth <= 0 && mInitHeight <= 0) {
            if (SystemUtil.getScreenOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE) {
                // Example: a landscape surface of 1920x1080 is stored as 1080x1920, and resize
                // turns it back into 1920x1080 while mLandscape is true.
                mInitWidth = height;
                mInitHeight = width;
                mLandscape = true;
            } else {
                mInitWidth = width;
                mInitHeight = height;
                mLandscape = false;
            }
            // A content size set before the surface came is fitted now.
            if (mContentWidth > 0 && mContentHeight > 0) {
                resize();
            }
        }

        super.onSurfaceTextureAvailable(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        mInitWidth = 0;
        mInitHeight = 0;
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Once resize has set a size it overrides the parent's specs; before that the view
        // measures normally.
        if (mViewWidth > 0 && mViewHeight > 0) {
            setMeasuredDimension(mViewWidth, mViewHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void resize() {

        // Without an initial size nothing changes; the content size is kept and applied when the
        // surface arrives.
        if (mInitWidth > 0 && mInitHeight > 0) {

            int vw = mInitWidth;
            int vh = mInitHeight;

            if (mLandscape) {
                vw = mInitHeight;
                vh = mInitWidth;
            }

            if (mContentWidth > 0 && mContentHeight > 0) {
                try {
                    // If the calculator throws, the bounds themselves become the view size.
                    ImageCalculator ic = new ImageCalculator(mScaleType, mContentWidth, mContentHeight, vw, vh);
                    vw = ic.getResizedImageWidth();
                    vh = ic.getResizedImageHeight();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mViewWidth = vw;
            mViewHeight = vh;

            requestLayout();
        }
    }

    public void setContentSize(int width, int height) {
        mContentWidth = width;
        mContentHeight = height;
        // Content size may come before or after the surface; either order ends in one resize with
        // both known.
        resize();
    }

    public void setLandscape(boolean landscape) {
        mLandscape = landscape;
        // Changing the flag after the surface arrived swaps the bounds used by resize, since the
        // stored size is not recaptured.
        resize();
    }

    public void setScaleType(ImageView.ScaleType type) {
        // This does not call resize, so a new type takes effect at the next resize. Other types go
        // to Util.showStackTrace and leave the current type unchanged.
        switch (type) {
            case FIT_CENTER:
            case CENTER_CROP:
                mScaleType = type;
                break;
            default:
                Util.showStackTrace("scaleType support FIT_CENTER, CENTER_CROP yet.", true);
                break;
        }
    }
}
