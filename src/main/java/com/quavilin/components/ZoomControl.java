package com.quavilin.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;

/**
 * A zoom control with zoom in and out buttons and a vertical seek bar
 * that reports zoom changes to a listener
 *
 */
public class ZoomControl extends LinearLayout
{

    private final static String TAG = ZoomControl.class.getSimpleName();
    /**
     * Created in initZoomControl; null until then.
     */
    private Handler mHandler;

    protected int mZoomMax;
    protected int mZoomIndex;

    protected VerticalSeekBar verticalSeekBar;
    protected ImageView mZoomIn;
    protected ImageView mZoomOut;
    private OnZoomChangedListener mListener;

    /**
     * Reposts itself every 1000 / mZoomMax ms, so with mZoomMax 50 it runs every 20 ms. Once
     * started, it needs mZoomMax above zero and mHandler set.
     */
    protected final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            mHandler.postDelayed(mRunnable, 1000 / mZoomMax);
        }
    };

    public ZoomControl(Context context) {
        super(context);
    }


    public ZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ZoomControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Initializes this class
     *
     */
    public final void initZoomControl () {
        // Get rid of first time initialization
        removeAllViews();

        final View view = inflate(getContext(), R.layout.zoomcontrol, null);

        // Assign listener for the zoom in
        mZoomIn = (ImageView) view.findViewById(R.id.zoomIn);
        mZoomIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zoom in jumps straight to the maximum, and zoom out to 0.
                verticalSeekBar.setProgressAndThumb(mZoomMax);
            }
        });

        // Assign listener for the zoom bar
        verticalSeekBar = (VerticalSeekBar) view.findViewById(R.id.zoomSeekBar);
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Valid max value
                if (verticalSeekBar.getMax() > 0) {
                    // performZoom compares against the previous mZoomIndex, so the index must be
                    // overwritten only after it.
                    performZoom(((double)progress) / verticalSeekBar.getMax());
                    mZoomIndex = progress;
                }
            }
        });

        // Listener for the zoom out
        mZoomOut = (ImageView) view.findViewById(R.id.zoomOut);
        mZoomOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verticalSeekBar.setProgressAndThumb(0);
            }
        });

        // Set and position the zoom control
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(view);

        invalidate();

        mHandler = new Handler();
    }


    /**
     * Sets the maximum zoom
     *
     * @param max
     *            zoom
     */
    public void setZoomMax(final int max) {
        // verticalSeekBar must already exist, so initZoomControl has to run first.
        mZoomMax = max;
        verticalSeekBar.setMax(max);
    }


    /**
     * Sets the zoom listener
     *
     * @param listener
     *            for the component
     */
    public void setOnZoomChangeListener(final OnZoomChangedListener listener) {
        mListener = listener;
    }


    /**
     * Sets the current zoom index
     *
     * @param index
     *            of the zoom
     */
    public void setZoomIndex(final int index) {
        // Throw an error if the index is bad
        if (index < 0 || index > mZoomMax)
            throw new IllegalArgumentException("Invalid zoom value:" + index);

        // The index is stored before the seek bar moves, so a resulting progress callback is
        // compared against the new value.
        mZoomIndex = index;

        // Set the seek bar position
        verticalSeekBar.setProgressAndThumb(index);
    }


    /**
     * Performs the actual zoom
     *
     * @param zoomPercentage
     *            of the zoom to take place between 0.0 and 1.0
     */
    protected final void performZoom(final double zoomPercentage) {
        // The fraction is scaled and rounded to the nearest step. With a maximum of 10, 0.37 gives 4.
        final int updateZoom = (int) Math.round(mZoomMax * zoomPercentage);

        // The listener hears only real changes. Without a listener, mZoomIndex is not updated
        // here.
        if (mZoomIndex != updateZoom) {
            Crashlytics.log(Log.DEBUG, TAG, "Zoom update " + updateZoom);

            if (mListener != null) {
                // Fit in the valid bounds
                final int zoomValue = updateZoom > mZoomMax ? mZoomMax : ((updateZoom < 0) ? 0 : updateZoom);
                mListener.onZoomValueChanged(zoomValue);
                mZoomIndex = zoomValue;
            }
        }
    }


    /**
     * Sets whether the zoom buttons are activated
     *
     * @param activated
     *            to change state to
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        // Needs the buttons from initZoomControl.
        mZoomIn.setActivated(activated);
        mZoomOut.setActivated(activated);
    }

    public interface OnZoomChangedListener
    {
        public void onZoomValueChanged(final int value);
    }
}
