/*
 * Fixes the ImageViewByRatio width and height ratio fields at 4 and 3 in every constructor, after
 * the superclass constructor has run.
 */
package com.quavilin.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 4:3 aspect ratio ImageView.
 */
public class ImageView43Ratio extends ImageViewByRatio {

    public ImageView43Ratio(Context context) {
        super(context);
        widthRatio = 4;
        heightRatio = 3;
    }

    public ImageView43Ratio(Context context, AttributeSet attr) {
        super(context, attr);
        widthRatio = 4;
        heightRatio = 3;
    }

    public ImageView43Ratio(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        widthRatio = 4;
        heightRatio = 3;
    }

}
