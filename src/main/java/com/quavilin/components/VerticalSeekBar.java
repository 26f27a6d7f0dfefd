/*
 * Turns the stock horizontal SeekBar upright by handing it swapped dimensions. Measuring and
 * sizing pass the height as the width, and drawing rotates the canvas so the bar's start sits at
 * the bottom. Touches are mapped from the y coordinate to a progress value by hand.
 */
package com.quavilin.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and dragged bottom to top: 0 at the bottom, max at the top.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal bar is laid out across the view's height
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the horizontal bar with the specs swapped, then swaps the measured result back
        // so the view is tall rather than wide.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // A quarter turn counterclockwise, then a shift by the height, puts the bar's left end at
        // the bottom and its right end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Sets the progress (listeners hear it through onProgressChanged) and moves the thumb to it.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Re-running the size pass with the view's own size makes SeekBar place the thumb for the
        // new progress; onSizeChanged swaps the size again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                if (height > 0) {
                    final float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                    // Takes the distance from the bottom padding edge over the usable height,
                    // clamped to 0..1. With height 200, no padding, y 50 and max 100, this gives
                    // 150/200 = 0.75, so progress is 75.
                    final int progress = Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / height)));
                    setProgressAndThumb(progress);
                }
                break;
            default:
                break;
        }
        // Any event is consumed while the bar is enabled, including other actions and touches when
        // the usable height is zero.
        return true;
    }
}
