/*
 * Wraps a WebView so vertical flings are reported to a listener as scroll-up or scroll-down
 * events. Touches pass through a GestureDetector, which exists only after a listener is set.
 * Before that, touches go straight to the WebView. Only single-pointer flings with more than 20
 * pixels of vertical travel fire a callback.
 */
package common.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewCustom extends WebView{

	private GestureDetector gestureDetector;
	private onWebViewScrollChangedListener onScrollChangeListener;

	
	public interface onWebViewScrollChangedListener {
		void onScrollUp();
		void onScrollDown();
	}
		
	public WebViewCustom(Context context) {
		this(context, null);
	}

	public WebViewCustom(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}
	
	public WebViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(gestureDetector != null){
			// The detector sees every event first; if it reports the event as handled, the
			// short-circuit skips the WebView's own touch handling for that event.
			return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
		}else {
			return super.onTouchEvent(event);
		}
		
	}
	
	
	public void setOnWebViewScrollChangedListener(onWebViewScrollChangedListener listener){
		onScrollChangeListener = listener;
		// Each call builds a new detector; passing null removes the callbacks but still leaves a
		// detector in the touch path.
		gestureDetector = new GestureDetector(this.getContext(), new CustomeGestureDetector());
	}
	
	private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	
	    	// e1 can be null, and multi-touch gestures such as pinch-zoom are ignored. A finger
	    	// moving up the screen (start Y 500, end Y 300, difference 200) calls onScrollDown.
	    	if(e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1){
	    		 if (e1.getY() - e2.getY() > 20) {
	                 if (onScrollChangeListener != null) {
	                	 onScrollChangeListener.onScrollDown();
	                 }
	             } else if (e2.getY() - e1.getY() > 20) {
	                 if (onScrollChangeListener != null) {
	                	 onScrollChangeListener.onScrollUp();
	                 }
	             }
	    	}
	       
	       
	        // Returning false keeps the fling unconsumed, so a reported fling never stops the
	        // WebView from scrolling.
	        return false;
	    }
	}

}
