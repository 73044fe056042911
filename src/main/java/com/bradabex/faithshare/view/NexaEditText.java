/*
 * Compound input field: inflates a layout chosen by getLayoutName into this RelativeLayout, then
 * gives its editText child the Nexa Bold font, a hint and an optional icon from XML attributes.
 * Subclasses change the layout by overriding getLayoutName and add behavior by overriding init,
 * which every constructor calls.
 */
package com.bradabex.faithshare.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bradabex.faithshare.R;
import com.bradabex.faithshare.util.CustomFont;

public class NexaEditText extends RelativeLayout {

	protected String layoutName = "fa_edittext";
	
	protected String iconText;
	protected String hintText;
	
	/**
	 * Assigned only outside the layout editor, so it stays null there.
	 */
	protected EditText editTextField;
	
	public NexaEditText(Context context) {
		super(context);
		init(context);
	}

	public NexaEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attributes are read before init because init applies them; the one-argument constructor
		// reads none, leaving hint and icon empty.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.faithshare);
        try {
        	iconText = ta.getString(R.styleable.faithshare_faIcon);
        	hintText = ta.getString(R.styleable.faithshare_hintText);
        }
        finally {
        	ta.recycle();
        }
		
		init(context);
	}

	public NexaEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.faithshare);
        try {
        	iconText = ta.getString(R.styleable.faithshare_faIcon);
        	hintText = ta.getString(R.styleable.faithshare_hintText);
        }
        finally {
        	ta.recycle();
        }
		init(context);
	}
	
	protected String getLayoutName() {
		return layoutName;
	}
	
	protected void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The layout is resolved by name in the app's package at runtime; it must hold an editText
		// view, while editIcon is optional.
		int layoutId = getResources().getIdentifier(getLayoutName(), "layout", context.getPackageName());
		inflater.inflate(layoutId, this);
		if(!isInEditMode()) {
			editTextField = (EditText)findViewById(R.id.editText);
			editTextField.setTypeface(CustomFont.getNexaBold(context));
			
			if(hintText != null)
				editTextField.setHint(hintText);
			else
				editTextField.setHint("");

			FontAwesomeTextView view = (FontAwesomeTextView)findViewById(R.id.editIcon);
			if(view != null) {
				if(iconText != null)
					view.setText(Html.fromHtml(iconText));
				else
					view.setText("");
			}
		}
	}
	
	public EditText getEditText() {
		return editTextField;
	}
	
	public String getText() {
		return editTextField.getText().toString();
	}
}
