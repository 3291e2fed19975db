/*
 * Fans one list's scroll events out to many listeners. The list is given this object as its single
 * OnScrollListener, and each callback walks mListeners in insertion order, passing the same
 * arguments to every entry. Listeners are added and removed through the methods below, and the
 * list is shared by both callbacks.
 */
package common.lib.listener;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.util.ArrayList;
import java.util.Iterator;

/** 
 * @ className : MultiScrollListener
 * @ description : 리스트 스크롤링 이벤트를 multi 로 처리한다.
 */
public class MultiScrollListener implements OnScrollListener {
	/**
	 * A plain ArrayList allows duplicates, so a listener added twice receives each event twice.
	 */
	ArrayList<OnScrollListener> mListeners = new ArrayList<OnScrollListener>();

	public void addScrollListener(OnScrollListener l) {	
		mListeners.add(l);
	}

	public void removeListener(OnScrollListener l) {
		mListeners.remove(l);
	}

	public void removeAllListener() {
		Iterator<OnScrollListener> iterator = mListeners.iterator();
		while (iterator.hasNext()) {
			if(iterator.next() != null) {
				iterator.remove();
			}			
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Iterator<OnScrollListener> listeners = mListeners.iterator();
		
		while (listeners.hasNext()) {
			listeners.next().onScrollStateChanged(view, scrollState);			
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Iterator<OnScrollListener> listeners = mListeners.iterator();
        
        while (listeners.hasNext()) {
        	listeners.next().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
	}
}
