/*
 * Callback with a single method, receiving an ObservableScrollView's new and previous scroll
 * offsets.
 */
package com.Mireto.Mireto.interfaz;

import com.Mireto.Mireto.view.ObservableScrollView;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView,
            int x, int y, int oldx, int oldy);
}
