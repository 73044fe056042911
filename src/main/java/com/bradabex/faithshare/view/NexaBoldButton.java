/*
 * Button that applies the typeface from CustomFont.getNexaBold in each of its three constructors,
 * so inflated and code-created buttons share the font; in the layout editor the call is skipped
 * and the default typeface is previewed.
 */
package com.bradabex.faithshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.bradabex.faithshare.util.CustomFont;

public class NexaBoldButton extends Button {
	public NexaBoldButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public NexaBoldButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NexaBoldButton(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		if(!isInEditMode()) {
			setTypeface(CustomFont.getNexaBold(context));
		}
	}
}
