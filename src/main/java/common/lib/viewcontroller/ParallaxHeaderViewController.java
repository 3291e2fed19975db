/*
 * Wraps a header view in a clipping RelativeLayout and moves it down by half of the list's scroll
 * distance, so the header scrolls more slowly than the list. Each setParallaxHeader overload
 * builds the wrapper and registers a scroll listener, on either an AbsListView through
 * MultiScrollListener or a RecyclerView, and each scroll event passes a pixel offset to
 * translateHeader. translateHeader stores the rounded offset in mOffset, and the wrapper's
 * dispatchDraw reads that field to extend its clip. The caller places the wrapper returned by
 * getCustomHeader, which stays null until a call with a non-null header.
 */
package common.lib.viewcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import common.lib.listener.MultiScrollListener;

public class ParallaxHeaderViewController {

	/**
	 * Inner, non-static class so dispatchDraw can read the controller's mOffset; a heightRatio of
	 * 0 leaves measuring entirely to RelativeLayout.
	 */
	public class CustomRelativeWrapper extends RelativeLayout {

		float heightRatio = 0f;

		public CustomRelativeWrapper(Context context) {
			super(context);
		}

		public CustomRelativeWrapper(Context context, float heightRatio) {
			super(context);
			this.heightRatio = heightRatio;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// The clip spans the layout bounds with the bottom pushed down by mOffset, which
			// matches how far the header has been translated.
			canvas.clipRect(new Rect(getLeft(), getTop(), getRight(), getBottom() + mOffset));
			super.dispatchDraw(canvas);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (width > 0 && heightRatio > 0) {
				// Example: a width of 1080 and a ratio of 0.5 give a 540 px ceiling; AT_MOST still
				// lets the content be shorter.
				int height = (int) (width * heightRatio);
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		/**
		 * Forces a redraw so that dispatchDraw picks up the new mOffset.
		 */
		public void setClipY() {
			invalidate();
		}

	}

	/**
	 * What's the ratio between the scroll and the translation of the header
	 */
	private static final float SCROLL_MULTIPLIER = 0.5f;
	private CustomRelativeWrapper mCustomHeader;
	private int mOffset;

	/**
	 * Takes the scroll distance in pixels, halves it, and does nothing when the rounded result
	 * equals the current offset; a scroll of 301 gives 150.5, which rounds to 151.
	 */
	private void translateHeader(float of) {
		float scrollTo = of * SCROLL_MULTIPLIER;

		if (Math.round(scrollTo) == mOffset) {
			return;
		}
		mOffset = Math.round(scrollTo);

		// setTranslationY is not available below Honeycomb, so there a zero-length
		// TranslateAnimation that fills after holds the header at the offset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mCustomHeader.setTranslationY(scrollTo);
		}
		else {
			TranslateAnimation anim = new TranslateAnimation(0, 0, scrollTo, scrollTo);
			anim.setFillAfter(true);
			anim.setDuration(0);
			mCustomHeader.startAnimation(anim);
		}
		mCustomHeader.setClipY();
	}

	public void setParallaxHeader(View header, MultiScrollListener scrollListener, float heightRatio) {
		if (header == null) {
			return;
		}
		// Each call replaces the wrapper and resets the offset; listeners added by earlier calls
		// still call translateHeader, which moves whichever wrapper is current.
		mOffset = 0;
		mCustomHeader = new CustomRelativeWrapper(header.getContext(), heightRatio);
		// AbsListView.LayoutParams is the params type that AbsListView children use, so the
		// wrapper can be placed inside the list.
		mCustomHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mCustomHeader.addView(header, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		scrollListener.addScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The first child's top measures the scroll only while item 0 is on screen; a
				// first child at top -120 gives 120, which moves the header by 60 px.
				if (view.getChildCount() <= 0 || firstVisibleItem != 0) {
					return;
				}

				int top = -view.getChildAt(0).getTop();
				translateHeader(top);
			}
		});
	}
	
	public void setParallaxHeader(View header, final RecyclerView recyclerView) {
		if (header == null) {
			return;
		}
		mOffset = 0;

		// No ratio is given here, so the wrapper measures its content normally.
		mCustomHeader = new CustomRelativeWrapper(header.getContext());
		mCustomHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mCustomHeader.addView(header, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		//RECYCLER 리스너
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (mCustomHeader != null) {
					// computeVerticalScrollOffset is the total scroll from the top, so the header
					// keeps moving with no first-item check.
					translateHeader(recyclerView.computeVerticalScrollOffset());
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});
	}
	public void setParallaxHeader(View header, final RecyclerView recyclerView, float heightRatio) {
		if (header == null) {
			return;
		}
		mOffset = 0;

		mCustomHeader = new CustomRelativeWrapper(header.getContext(), heightRatio);
		mCustomHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mCustomHeader.addView(header, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		//RECYCLER 리스너
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (mCustomHeader != null) {
					translateHeader(recyclerView.computeVerticalScrollOffset());
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});
	}

	public CustomRelativeWrapper getCustomHeader() {
		return mCustomHeader;
	}

}
