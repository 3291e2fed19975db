/*
 * An ImageView that decodes a bitmap from a file path on an AsyncTask, showing a placeholder
 * resource until the bitmap arrives, and sizes its own height to the image's aspect ratio. load()
 * cancels the view's earlier task, checks the path, sets the placeholder and starts
 * BitmapLoadTask. That task first reads only the image bounds to set mHeightRatio and request a
 * layout on the UI thread, then returns a bitmap from the caller's cache or freshly decoded and
 * downscaled. The LruCache is owned by the caller, shared across views and keyed by the file path.
 */
package common.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import common.lib.utility.BitmapOptionManager;
import common.lib.utility.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * 로컬 이미지 로드 생성
 * 
 */
public class LocalImage extends ImageView {

    /**
     * Zero means normal measuring; otherwise height is width times this ratio. It is written by
     * the background task and read in onMeasure.
     */
    private double mHeightRatio = 0;
    private LruCache<String, Bitmap> mCache;
    private WeakReference<BitmapLoadTask> mBitmapLoadTaskReference;
    private BitmapLoadTask mBitmapLoadTask;

    public LocalImage(Context context) {
        super(context);
    }

    public LocalImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String pathName, int initResource, LruCache<String, Bitmap> cache) {

        // A reused view drops its earlier task, so that task's image cannot land after this load.
        if (mBitmapLoadTask != null) {
            mBitmapLoadTask.cancel(false);
        }

        // With an empty path or a missing file no task runs, and the cache field is left as it
        // was.
        if (Util.IsEmpty(pathName).equals("") || !new File(pathName).exists()) {
            
            // -1 means no placeholder, so the view keeps whatever it showed before.
            if (initResource != -1) {
                setImageResource(initResource);
            }
            
            return;
        }
        
        // The task reads mCache in the background, so load expects a non-null cache and must set
        // it before execute.
        this.mCache = cache;
        if (initResource != -1) {
            setImageResource(initResource);
        }
        mBitmapLoadTask = new BitmapLoadTask();
        mBitmapLoadTaskReference = new WeakReference<BitmapLoadTask>(mBitmapLoadTask);
        mBitmapLoadTask.execute(pathName);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        if (mHeightRatio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 400 and ratio 0.75 give a height of 300, whatever the height spec
            // says.
            setMeasuredDimension(width, (int) ((double) width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 비트맵사이즈를 줄인다
     * 
     * 뷰 너비보다 넓을 때만 너비 기준으로 비율을 맞춰 줄임
     */
    private Bitmap resizeBitmap(Bitmap src) {

        // Only downscales; e.g. view width 500 and bitmap 1000x800 give 500x400. Before layout
        // getWidth() is 0, so the bitmap is kept as it is.
        if (getWidth() > 0 && src.getWidth() > getWidth()) {
            float div = (float) getWidth() / (float) src.getWidth();
            return Bitmap.createScaledBitmap(src, (int) Math.floor(src.getWidth() * div), (int) Math.floor(src.getHeight() * div), true);
        } else {
            return src;
        }
    }

    /**
     * 뷰의 드로어블 참조를 끊고 비트맵을 해제한다
     */
    private void destroyImageView() {
        
        try {
            Drawable d = getDrawable();
            setImageBitmap(null);
            if (d != null) {
                d.setCallback(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && d instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    if (b != null) {
                        b.recycle();
                    }
                }
            }
    
            // 배경 비트맵 참조 끊기
            d = getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(null);
            } else {
                setBackgroundDrawable(null);
            }
    
            if (d != null) {
                d.setCallback(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && d instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    if (b != null) {
                        b.recycle();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one load: bounds and ratio first, then the full bitmap. It uses the enclosing view's
     * fields and methods.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        private String path;

        @Override
        protected Bitmap doInBackground(String... paths) {

            path = paths[0];
            if (!Util.IsEmpty(path).equals("")) {
                BitmapOptionManager option = new BitmapOptionManager();
                option.setJustDecodeBounds();
                // A first decode with these options fills outWidth and outHeight, from which the
                // ratio below is taken.
                BitmapFactory.decodeFile(path, option.getOption());

                // Example: a 1000x800 file gives 0.8, so a 500 pixel wide view measures 400 high.
                mHeightRatio = (double) option.getOption().outHeight / (double) option.getOption().outWidth;

                // requestLayout has to run on the UI thread, so it is posted; the TimerTask is
                // used only as a Runnable here.
                post(new TimerTask() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });

                // A cached bitmap is already downscaled, so the full decode and resize are
                // skipped; the ratio above is still recomputed from the file.
                if (mCache.get(path) != null) {
                    return mCache.get(path);
                }
                final Bitmap bm = BitmapFactory.decodeFile(path);
                // A file that is no picture decodes to null and shows nothing.
                final Bitmap resizedBitmap = bm != null ? resizeBitmap(bm) : null;
                if (resizedBitmap != null) {
                    // Only non-null results are stored, since LruCache.put rejects a null value.
                    mCache.put(path, resizedBitmap);
                }

                return resizedBitmap;
            } else {
                if (mBitmapLoadTaskReference != null && mBitmapLoadTaskReference.get() != null) {
                    mBitmapLoadTaskReference.get().path = null;
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            super.onPostExecute(b);

            // A null result leaves the placeholder in place. A task cancelled by a later load gets
            // onCancelled instead of this, so its bitmap never replaces the newer image.
            if (b != null) {
                setImageBitmap(b);
            }
        }
    }
}
