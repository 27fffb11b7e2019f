package com.evnora.component.billboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The home screen's strip of tiles; the adapter's views carry Gallery.LayoutParams.
 */
public class Billboard extends Gallery {
	public Billboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
