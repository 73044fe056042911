/*
 * Static shortcuts that each pass a fixed asset file name to the shared FontMap cache, so every
 * caller asking for the same font gets the same loaded Typeface.
 */
package com.bradabex.faithshare.util;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFont {

    public static Typeface getFontAwesome(Context c) {
        return FontMap.getInstance().getTypeface(c,"FontAwesome.otf");
    }
    public static Typeface getNexaHeavy(Context c) {
        return FontMap.getInstance().getTypeface(c,"Nexa-Heavy.ttf");
    }
    public static Typeface getNexaBold(Context c) {
        return FontMap.getInstance().getTypeface(c,"Nexa-Bold.ttf");
    }
}
