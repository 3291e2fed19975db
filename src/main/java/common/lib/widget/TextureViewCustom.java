/*
 * Wraps the view's SurfaceTexture in a Surface once the texture is ready and then runs a
 * caller-set callback. Callers read that Surface through getSurface between the callback and the
 * texture's destruction, when it is released and cleared. The view registers itself as its own
 * SurfaceTextureListener from every constructor.
 */
package common.lib.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import common.lib.listener.CommonCallBackListener;

/**
 * A TextureView that makes a Surface of its texture when it becomes available and tells a
 * listener then.
 */
public class TextureViewCustom extends TextureView implements TextureView.SurfaceTextureListener {

    private Surface mSurface;
    private CommonCallBackListener mAvailableListener;

    public TextureViewCustom(Context context) {
        super(context);
        initialize();
    }

    public TextureViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TextureViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public TextureViewCustom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Every constructor calls this, and setting another SurfaceTextureListener later would stop
     * the Surface from being made.
     */
    public void initialize() {
        setSurfaceTextureListener(this);
    }

    /**
     * Null until the texture is available.
     */
    public Surface getSurface() {
        return mSurface;
    }

    public void setSurfaceTextureAvailableListener(CommonCallBackListener listener) {
        mAvailableListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface is assigned before the callback runs, so the callback can read getSurface at
        // once.
        mSurface = new Surface(surface);
        if (mAvailableListener != null)
            mAvailableListener.onActionCallBack();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mSurface != null)
            mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself, and the Surface
        // wrapping it was already released above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
