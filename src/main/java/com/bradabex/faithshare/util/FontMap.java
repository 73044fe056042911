/*
 * Lazily created singleton that loads typefaces from app assets by file name and keeps them in a
 * static map, so each file is read once.
 */
package com.bradabex.faithshare.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontMap {
    private static FontMap instance;

    protected static Map<String, Typeface> fonts = new HashMap<String, Typeface>();

    private FontMap() {

    }

    public static FontMap getInstance(){
        if(instance == null)
            instance = new FontMap();
        return instance;
    }



    /**
     * The Context is used only on a cache miss to reach the assets; later calls for that file name
     * ignore it.
     */
    public Typeface getTypeface(Context c, String filename){
        // Load each asset font only once and reuse the cached instance
        if(!fonts.containsKey(filename)){
            Typeface typeface = Typeface.createFromAsset(c.getAssets(), filename);
            fonts.put(filename, typeface);
        }
        return fonts.get(filename);
    }
}
