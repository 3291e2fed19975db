/*
 * Shows an image from a network URL or a local file path, with optional sizing of the height from
 * the width, resizing to the view, and rounded corners. Network loads go through Picasso into
 * target; a MakeBitmap task on the shared pool then resizes and rounds the bitmap and posts it
 * back through mHandler. The image_view_tag1 tag holds the URL in flight: load compares it to skip
 * repeat requests, MakeBitmap reads it, and cancelRequest or the finishing task clears it. With
 * TTL_DISK_CACHE, bytes are stored through UrlDBManager, and a stored URL is decoded without
 * Picasso.
 */
package common.lib.widget;

import android.common.lib.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.URLUtil;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import common.lib.CommonConstant.CACHE_TYPE;
import common.lib.db.UrlDBManager;
import common.lib.utility.BitmapOptionManager;
import common.lib.utility.ImageUtil;
import common.lib.utility.ImageUtil.ROUND_TYPE;
import common.lib.utility.SystemUtil;
import common.lib.utility.ThreadPool;
import common.lib.utility.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class HttpImageView extends AppCompatImageView {
	public interface WebImageListener {

		/**
		 * Called on the main thread with a mutable copy of the bitmap taken before rounding, and
		 * only when rounding is on.
		 */
		void onBitmapBeforeRound(Bitmap bm);
	}

	/**
	 * The default of 0 keeps normal measuring even after setHeightRatio has switched ratio sizing
	 * on.
	 */
	private double mHeightRatio;
	private int mRoundSize = 0;
	private boolean mResizeLikeView = false;
	private boolean mResizeRatio = false;
	private boolean mRound = false;
	private ROUND_TYPE mType = ROUND_TYPE.NONE;
	private WebImageListener mImageListener = null;

	private CACHE_TYPE mCacheType;
	private Drawable mDefBackground;

	private Handler mHandler;
	private ExecutorService mExecutor;
	private Future<?> mThreadFuture;
	private MakeBitmap mBitmapTask;

	public HttpImageView(Context context) {
		super(context);
		initialize();
	}

	public HttpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStyle(attrs);
		initialize();
	}

	public HttpImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStyle(attrs);
		initialize();
	}

	public void setImageListener(WebImageListener listener) {
		mImageListener = listener;
	}

	private void initialize() {
		mCacheType = CACHE_TYPE.LRU_DISK_CACHE;
		mHandler = new Handler(Looper.getMainLooper());
		mExecutor = ThreadPool.getThreadPool();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width of 600 and a ratio of 0.75 give 450, which is capped by a positive max
		// height or raised to a positive minimum height, and only one of the two applies; below
		// Jelly Bean, where getMaxHeight is unavailable, no clamp is done.
		if (Double.compare(mHeightRatio, 0) == 0 || !mResizeRatio) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) ((double) width * mHeightRatio);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (getMaxHeight() > 0 && getMaxHeight() < height) {
				height = getMaxHeight();
			} else if (getMinimumHeight() > 0 && getMinimumHeight() > height) {
				height = getMinimumHeight();
			}
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * 값을 셋팅하는 함수.
	 */
	private void setStyle(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageOption, 0, 0);
		mRound = a.getBoolean(R.styleable.ImageOption_round, mRound);
		// The dimension is rounded up to whole pixels, so 4.2 becomes 5.
		mRoundSize = (int) Math.ceil(a.getDimension(R.styleable.ImageOption_roundSize, 0));

		// The round attribute forces ROUND_TYPE.ALL and resizing to the view, and the
		// resizeLikeView attribute is then ignored.
		if (mRound) {
			mType = ROUND_TYPE.ALL;
			mResizeLikeView = true;
		} else {
			mResizeLikeView = a.getBoolean(R.styleable.ImageOption_resizeLikeView, mResizeLikeView);
		}
		a.recycle();
	}

	public void load(String url) {
		// -1 keeps any default image that is already set.
		load(url, mCacheType, -1);
	}

	public void load(String url, int defBackground) {
		load(url, mCacheType, defBackground);
	}

	public void load(String url, CACHE_TYPE cacheType) {
		load(url, cacheType, -1);
	}

	public void load(String sUrl, CACHE_TYPE cacheType, int defBackground) {
		// The cache type is kept, so later loads that pass none use it too.
		mCacheType = cacheType;

		if (defBackground > 0) {
			setDefBackground(defBackground);
		}

		try {
			String url = Util.IsEmpty(sUrl);

			if (url.equals("")) {
				setEmptyView();
				return;
			}

			// Anything that is not http or https is decoded straight from the file path on the
			// calling thread, with no caching or resizing; a network load still running is
			// cancelled first so it cannot replace the file's image.
			if (!URLUtil.isNetworkUrl(sUrl)) {
				cancelRequest();
				Bitmap bitmap = BitmapFactory.decodeFile(sUrl);
				setImageBitmap(bitmap);
				return;
			}

			// A repeat request for the URL still in flight returns true and leaves that load
			// running; otherwise the old load is cancelled, and the default image, or nothing,
			// shows until the new bitmap arrives.
			if (!cancelPotentialDownload(sUrl)) {
				if (mDefBackground != null) {
					setImageDrawable(mDefBackground);
				} else {
					setImageBitmap(null);
				}
				excuteGetImage(sUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setEmptyView() {
		cancelRequest();
		if (mDefBackground != null) {
			setImageDrawable(mDefBackground);
		} else {
			setImageBitmap(null);
		}
	}

	/**
	 * 이미지뷰의 넓이를 기준으로 높이를 변경한다.
	 * 
	 * @param HeightRatio
	 *          ( height = width * HeightRatio )
	 */
	public void setHeightRatio(double HeightRatio) {
		// Ratio sizing is switched on even when the value is unchanged, but a layout pass is
		// requested only when it changes.
		mResizeRatio = true;

		if (HeightRatio != mHeightRatio) {
			mHeightRatio = HeightRatio;
			requestLayout();
		}
	}

	/**
	 * Applies to bitmaps processed after this call; a value of 0 makes the radius half the bitmap
	 * width, so 150 for a 300 px wide bitmap.
	 */
	public void setRoundType(ROUND_TYPE type, int value) {
		mRound = true;
		mType = type;
		mResizeLikeView = true;
		mRoundSize = value;
	}

	/**
	 * 기본 이미지 지정.
	 */
	public void setDefBackground(int defBackgroundResourceId) {
		// Ids of 0 or less are ignored, and a failed lookup leaves the previous default image in
		// place.
		if (defBackgroundResourceId > 0) {
			try {
				mDefBackground = SystemUtil.getDrawable(getContext(), defBackgroundResourceId);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 기본 이미지 지정.
	 */
	public void setDefBackground(Drawable defBackground) {
		mDefBackground = defBackground;
	}

	public void setResizeLikeView(boolean resizeLikeView) {
		mResizeLikeView = resizeLikeView;
	}

	/**
	 * 캐시 옵션을 선택 한다.
	 */
	public void setCacheType(CACHE_TYPE cacheType) {
		mCacheType = cacheType;
	}

	public CACHE_TYPE getCacheType() {
		return mCacheType;
	}
	
	/**
	 * 주의!! 디스트로이 됨.
	 */
	public void release() {
		// Cancelling first means any pending task posts with its cancel flag set, so it does not
		// put a bitmap back after the drawables are dropped.
		cancelRequest();
		destroyImageView();
	}

	/**
	 * 이미지뷰에 할당된 이미지 다운로드가 있으면 중지 한다.
	 * 
	 * @param url
	 *          the url
	 * @return 같은 url을 이미 불러오는 중이면 true
	 */
	private boolean cancelPotentialDownload(String url) {
		// Returns true only when the tagged in-flight URL, after passing through Util.IsEmpty,
		// equals the requested URL.
		String bitmapUrl = getTag(R.string.image_view_tag1) != null ? (String) getTag(R.string.image_view_tag1) : null;
		bitmapUrl = Util.IsEmpty(bitmapUrl);

		if (bitmapUrl.equals(url)) {
			return true;
		} else {
			cancelRequest();
			return false;
		}
	}

	/**
	 * 이미지 다운로드를 취소한다.
	 */
	private void cancelRequest() {
		// Stops the Picasso request for target, flags the current MakeBitmap as cancelled and
		// cancels its Future with interruption; clearing the tag lets the same URL be requested
		// again.
		Picasso.with(getContext()).cancelRequest(target);

		if (mBitmapTask != null) {
			mBitmapTask.setCancel();
			mBitmapTask = null;
		}

		if (mThreadFuture != null) {
			mThreadFuture.cancel(true);
			mThreadFuture = null;
		}

		setTag(R.string.image_view_tag1, null);
	}

	private Target target = new Target() {
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// Post-processing runs on the shared pool rather than in this callback, and the new
			// task takes its URL from the tag that excuteGetImage set.
			if (bitmap != null) {
				mBitmapTask = new MakeBitmap(bitmap);
				mThreadFuture = mExecutor.submit(mBitmapTask);
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}
	};

	@SuppressWarnings({ "unchecked", "deprecation" })
	private void excuteGetImage(String surl) {
		String url = Util.IsEmpty(surl);

		if (url.equals("")) {
			Util.showStackTrace("url is empty", true);
			return;
		}

		// The URL is tagged before either branch, because the MakeBitmap constructor reads it from
		// this tag.
		setTag(R.string.image_view_tag1, surl);
		
		// A URL already stored through UrlDBManager is decoded from its stored bytes by a task
		// created without a bitmap, and the network is skipped.
		if (mCacheType == CACHE_TYPE.TTL_DISK_CACHE && new UrlDBManager(getContext()).exists(surl)) {
			mBitmapTask = new MakeBitmap();
			mThreadFuture = mExecutor.submit(mBitmapTask);
			return;
		}

		RequestCreator creator = Picasso.with(getContext()).load(surl);
		switch (mCacheType) {
		case TTL_DISK_CACHE:
		case NO_CACHE:
			// TTL and no-cache loads both bypass Picasso's memory and HTTP caching; for
			// TTL_DISK_CACHE, MakeBitmap.run keeps its own copy instead.
			creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
			creator.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE);
			break;
		default:
			break;
		}

		setTag(target);
		creator.into(target);
	}

	/**
	 * 오래걸리는 작업은 스레드로 동작 하고 다시 handler 하여 bitmap을 보여줌
	 * 
	 */
	private class MakeBitmap implements Runnable {
		/**
		 * mUrl is fixed from the tag at construction, so a later load that changes the tag does
		 * not change which URL this task reads or stores.
		 */
		private Bitmap mBitmap;
		private String mUrl;
		private boolean mIsCancel;

		public MakeBitmap() {
			this(null);
		}

		public MakeBitmap(Bitmap bm) {
			mBitmap = bm;
			mUrl = (String) getTag(R.string.image_view_tag1);
			mIsCancel = false;
		}

		public void setCancel() {
			mIsCancel = true;
		}

		@Override
		public void run() {
			// With no bitmap, the stored bytes are decoded with a sample size based on the view's
			// measured size, applied only when it is positive; missing or empty bytes leave
			// mBitmap null.
			if (mBitmap == null) {
				UrlDBManager urlDao = new UrlDBManager(getContext());
				byte[] bytes = urlDao.getUrlDBData(mUrl);

				if (bytes != null && bytes.length > 0) {
					BitmapOptionManager bom = new BitmapOptionManager();
					int size = ImageUtil.getSampleSizeCalculation(getMeasuredWidth(), getMeasuredHeight(), bytes);

					if (size > 0) {
						bom.setSampleSize(size);
					}

					mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bom.getOption());
				}
			} else {
				// A downloaded bitmap is written to the URL DB only for TTL_DISK_CACHE and only
				// when no entry exists yet.
				if (mCacheType == CACHE_TYPE.TTL_DISK_CACHE && (!new UrlDBManager(getContext()).exists(mUrl))) {
					// 시간 형식으로 캐시를 처리해야 할경우
					new UrlDBManager(getContext()).makeUrlDB(mUrl, ImageUtil.bitmapToByteArray(mBitmap));
				}
			}

			// A cancelled or failed decode clears the in-flight state on the main thread, because no
			// image post follows; only the view's current task clears it, so a cancelled one leaves
			// the state of the load that replaced it alone.
			if (mBitmap == null || mIsCancel) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mBitmapTask == MakeBitmap.this) {
							setTag(R.string.image_view_tag1, null);
							mThreadFuture = null;
							mBitmapTask = null;
						}
					}
				});
				return;
			}

			// CENTER_CROP and FIT_CENTER resize according to that scale type; any other scale type
			// resizes straight to the measured size.
			if (mResizeLikeView) {
				if (getScaleType() == ScaleType.CENTER_CROP || getScaleType() == ScaleType.FIT_CENTER) {
					mBitmap = ImageUtil.resizeScaleType(mBitmap, getMeasuredWidth(), getMeasuredHeight(), getScaleType());
				} else {
					mBitmap = ImageUtil.resizeBitmap(mBitmap, getMeasuredWidth(), getMeasuredHeight());
				}
			}
			
			// Applied whether or not resizeLikeView is set.
			mBitmap = ImageUtil.resizeBitmapUsingOpenGLMaxSize(mBitmap);
			
			if (mRound) {
				if (mImageListener != null) {
					// The listener gets a mutable copy taken here, before rounding, since mBitmap
					// is replaced by the rounded bitmap below.
					final Bitmap beforeRound = mBitmap.copy(mBitmap.getConfig(), true);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImageListener.onBitmapBeforeRound(beforeRound);
						}
					});
				}

				mBitmap = ImageUtil.getRoundedCornerBitmap(mBitmap, mRoundSize == 0 ? mBitmap.getWidth() / 2 : mRoundSize, mType);
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The cancel flag is checked again on the main thread, because cancelRequest
					// can run after this post was queued.
					if (mBitmap != null && !mIsCancel) {
						setImageBitmap(mBitmap);
					}
					// A task cancelled after it posted leaves the in-flight state of the next load
					// alone.
					if (mBitmapTask == MakeBitmap.this) {
						setTag(R.string.image_view_tag1, null);
						mThreadFuture = null;
						mBitmapTask = null;
					}
				}
			});
		}
	}

	/**
	 * 이미지 릴리즈 한다.
	 */
	private void destroyImageView() {
		try {
			// The drawable is read before it is cleared so that its callback can be detached;
			// bitmaps are recycled only below Honeycomb.
			Drawable d = getDrawable();
			setImageBitmap(null);

			if (d != null) {
				d.setCallback(null);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && d instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable) d).getBitmap();
					if (bm != null) {
						bm.recycle();
					}
				}
			}

			d = getBackground();
			SystemUtil.setBackground(this, null);

			if (d != null) {
				d.setCallback(null);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && d instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable) d).getBitmap();
					if (bm != null) {
						bm.recycle();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
