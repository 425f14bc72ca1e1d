/*
 * Passes scroll changes and finger release to one optional listener; both hooks call super first,
 * so scrolling behaves as in a plain ScrollView.
 */
package com.obterix.imesenger.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports each new scroll y and the moment the finger lifts.
 */
public class ScrollViewExt extends ScrollView {
	private ScrollViewListener scrollViewListener;

	public ScrollViewExt(Context context) {
		super(context);
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, nothing is reported; only the new vertical offset is passed on.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		// update runs after super has handled the release, so a fling may still be moving, and a
		// cancelled gesture does not call it.
		if (ev.getAction() == MotionEvent.ACTION_UP && scrollViewListener != null) {
			scrollViewListener.update();
		}
		return result;
	}

	public interface ScrollViewListener {
		void onScrollChanged(int t);

		void update();
	}
}
