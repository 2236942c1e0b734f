package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A basic TextView with only minor modifications from a plain TextView in order to
 * enable scrolling on it.
 */

public class ScrollingTextView extends TextView {
	//constructors
	public ScrollingTextView(Context context, AttributeSet attrs,
							 int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	//overriden methods
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus loss is ignored, so the text keeps its focused behaviour.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Losing window focus is ignored for the same reason.
		if (focused)
			super.onWindowFocusChanged(focused);
	}

	@Override
	public boolean isFocused() {
		// Always reporting focus lets the marquee scroll without the view holding real focus.
		return true;
	}
}
