/*
 * Button with an icon label, inflated from fa_button into this RelativeLayout and styled from
 * three XML attributes: icon text, button text and a style name. The style string picks at most
 * one color scheme and may add a small size variant; the chosen text appearance and background go
 * on the inner Button, and the icon view is shrunk for the small variant. In the layout editor
 * only the inflated layout is shown, with no styling, fonts or text.
 */
package com.bradabex.faithshare.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bradabex.faithshare.R;
import com.bradabex.faithshare.util.CustomFont;

public class FontAwesomeButton extends RelativeLayout {

	/**
	 * Set only by the two attribute constructors before init runs; with the one-argument
	 * constructor all three stay null, giving no style and an empty label and icon.
	 */
	protected String iconText;
	protected String text;
	protected String style;
	
	public FontAwesomeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray is recycled in finally so it is returned even if a read throws.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.faithshare);
        try {
        	iconText = ta.getString(R.styleable.faithshare_faIcon);
        	text = ta.getString(R.styleable.faithshare_faText);
        	style = ta.getString(R.styleable.faithshare_styleName);
        }
        finally {
        	ta.recycle();
        }
		
		init(context);
	}
	
	public FontAwesomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.faithshare);
        try {
        	iconText = ta.getString(R.styleable.faithshare_faIcon);
        	text = ta.getString(R.styleable.faithshare_faText);
        	style = ta.getString(R.styleable.faithshare_styleName);
        }
        finally {
        	ta.recycle();
        }
		
		init(context);
	}
	
	public FontAwesomeButton(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.fa_button, this);
		
		if(!isInEditMode()) {
			Button button = (Button)findViewById(R.id.button);
			FontAwesomeTextView iconTextTV = (FontAwesomeTextView)findViewById(R.id.iconText);
			// Color branches are tried in order and only the first match applies. A name matches
			// exactly or when followed by a comma anywhere in the string, e.g. "red,small" takes
			// this branch through "red," and then the small variant below; gray_inverse and
			// red_inverse_small match anywhere without a comma.
			if(style != null && (style.equalsIgnoreCase("red") || style.contains("red,"))) {
				button.setTextAppearance(context, R.style.FontAwesomeButtonRed);
				// setBackground is used only above API 16; lower versions go through
				// setBackgroundDrawable.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					button.setBackground(getResources().getDrawable(R.drawable.red_button_state));
				else
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_state));
			}
			else if(style != null && (style.equalsIgnoreCase("red_inverse") || style.contains("red_inverse,"))) {
				button.setTextAppearance(context, R.style.FontAwesomeButtonRedInverse);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					button.setBackground(getResources().getDrawable(R.drawable.redinverse_button_state));
				else
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.redinverse_button_state));
			}
			else if(style != null && (style.equalsIgnoreCase("gray") || style.contains("gray,"))) {
				button.setTextAppearance(context, R.style.FontAwesomeButtonGray);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					button.setBackground(getResources().getDrawable(R.drawable.gray_button_state));
				else
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button_state));
			}
			else if(style != null && (style.equalsIgnoreCase("graylight") || style.contains("graylight,"))) {
				button.setTextAppearance(context, R.style.FontAwesomeButtonGrayLight);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					button.setBackground(getResources().getDrawable(R.drawable.graylight_button_state));
				else
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.graylight_button_state));
			}
			else if(style != null && style.contains("gray_inverse")) {
				button.setTextAppearance(context, R.style.FontAwesomeButtonGrayInverse);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					button.setBackground(getResources().getDrawable(R.drawable.white_button_state));
				else
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button_state));
			}
			else if(style != null && style.contains("red_inverse_small")) {
				button.setTextAppearance(context, R.style.FontAwesomeButtonRedInverse_Small);
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					button.setBackground(getResources().getDrawable(R.drawable.white_button_state));
				else
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button_state));								
			}
			
			// Applied after the color appearance, so where both set the same attribute the small
			// one wins; it combines with any color, e.g. "gray,small".
			if(style != null && style.contains(",small")) {
				button.setTextAppearance(context, R.style.FontAwesomeButtonSmall);
				if(iconTextTV != null) {
					iconTextTV.setTextAppearance(context, R.style.FontAwesomeButtonIconSmall);
					iconTextTV.setTypeface(CustomFont.getFontAwesome(context));
					RelativeLayout.LayoutParams rllp = (LayoutParams) iconTextTV.getLayoutParams();
					// Layout params width is in raw pixels, so 30 is not scaled for screen
					// density.
					rllp.width = 30;
					iconTextTV.setLayoutParams(rllp);
				}
			}
			
			button.setTypeface(CustomFont.getNexaBold(context));
			
			// The label is uppercased; the icon text is parsed as HTML, so character references in
			// the attribute turn into their characters.
			if(text != null)
				button.setText(text.toUpperCase());
			else
				button.setText("");
			
			if(iconText != null)
				iconTextTV.setText(Html.fromHtml(iconText));
			else
				iconTextTV.setText("");
		}
	}
	
	/**
	 * Looks the inner Button up on every call rather than keeping a reference.
	 */
	public Button getButton() {
		return (Button)findViewById(R.id.button);
	}
}
