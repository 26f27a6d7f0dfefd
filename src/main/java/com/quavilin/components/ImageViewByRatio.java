/*
 * Measures to fixed sizes when both forced dimensions are positive, otherwise derives one side
 * from the other by the ratio; each setter calls requestLayout so new values take effect. Only the
 * size part of each measure spec is read, not its mode.
 */
package com.quavilin.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps widthRatio:heightRatio. With calculateBy 1 the height follows the measured
 * width, with 0 the width follows the measured height. Forced dimensions win over both.
 */
public class ImageViewByRatio extends ImageView {

    protected int widthRatio = 1;
    protected int heightRatio = 1;

    private int calculateBy = 1;
    private int forcedWidth;
    private int forcedHeight;

    public ImageViewByRatio(Context context) {
        super(context);
    }

    public ImageViewByRatio(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ImageViewByRatio(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void setRatio(int width, int height) {
        widthRatio = width;
        heightRatio = height;
        requestLayout();
    }

    public void setCalculateBy(int calculateBy) {
        this.calculateBy = calculateBy;
        requestLayout();
    }

    public void forceDimensions(int width, int height) {
        forcedWidth = width;
        forcedHeight = height;
        requestLayout();
    }

    public void resetForcedDimensions() {
        forceDimensions(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A forced side of 0 disables forcing; resetForcedDimensions sets both to 0.
        if (forcedWidth > 0 && forcedHeight > 0) {
            setMeasuredDimension(forcedWidth, forcedHeight);
        } else if (calculateBy == 1) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer math: width 300 at 16:9 gives 300 * 9 / 16 = 168.
            setMeasuredDimension(width, width * heightRatio / widthRatio);
        } else {
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Likewise height 90 at 16:9 gives 90 * 16 / 9 = 160 wide.
            setMeasuredDimension(height * widthRatio / heightRatio, height);
        }
    }
}
