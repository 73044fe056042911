/*
 * Text view whose three constructors all end in init, which sets the Nexa Bold typeface taken from
 * CustomFont.
 */
package com.bradabex.faithshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bradabex.faithshare.util.CustomFont;

/**
 * Text view that uses the Nexa Bold font outside the layout editor.
 */
public class NexaBoldTextView extends TextView {
	public NexaBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public NexaBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NexaBoldTextView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// The layout editor's preview skips the custom font, because isInEditMode is true only
		// there.
		if(!isInEditMode()) {
			setTypeface(CustomFont.getNexaBold(context));
		}
	}
}
