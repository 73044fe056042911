package com.bradabex.faithshare.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * Image downloader given to Universal Image Loader: serves http(s) images, content:// photos and
 * drawable:// placeholders.
 */
public class BaseImageLoaderClass extends BaseImageDownloader {

    public BaseImageLoaderClass(Context context) {
        super(context);
    }
}
