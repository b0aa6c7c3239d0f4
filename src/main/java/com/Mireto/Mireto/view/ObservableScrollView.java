/*
 * Passes every scroll change of this ScrollView to the single listener set on it. Each call to
 * setScrollViewListener replaces the previous listener.
 */
package com.Mireto.Mireto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.Mireto.Mireto.interfaz.ScrollViewListener;

/**
 * A ScrollView that hands each scroll change to its ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// ScrollView's own handling runs first, so the listener is told only after the view has
		// dealt with the change.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
