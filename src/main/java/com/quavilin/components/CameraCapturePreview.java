/*
 * Shows a live camera preview on a SurfaceView and lets the user change zoom by pinching or
 * through a ZoomControl. Both input paths end in onZoomValueChanged, which writes the zoom to the
 * camera, updates a zoom label and schedules the label to fade. The surface callbacks drive the
 * camera: surfaceCreated attaches the preview display, and surfaceChanged picks a preview size,
 * applies focus and color settings, then starts the preview. After releaseCamera clears the camera
 * reference, zoom changes and surface setup do nothing. The constructor needs a root containing
 * the camera_zoom_value label and camera_zoom_control.
 */
package com.quavilin.components;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;
import com.quavilin.activities.VideoCaptureActivity;
import com.quavilin.utils.AnimationHelper;
import com.quavilin.utils.DeviceIdentifier;
import com.quavilin.utils.Log;

import java.io.IOException;
import java.util.List;

public class CameraCapturePreview extends SurfaceView implements SurfaceHolder.Callback,
        ZoomControl.OnZoomChangedListener {

    private static final String TAG = CameraCapturePreview.class.getSimpleName();

    @SuppressWarnings("deprecation")
    private Camera mCamera;

    /**
     * Color effect name applied in surfaceChanged after the size and focus settings; an empty
     * string leaves the camera's effect unchanged.
     */
    private final String cameraEffect;
    /**
     * Used only to ask VideoCaptureActivity whether this is the front camera, which decides
     * whether the fixed-focus settings apply.
     */
    private final int cameraId;

    private final TextView zoomView;
    private final ZoomControl zoomControl;

    private final Handler handler;
    /**
     * Fades the zoom label out; it runs from handler so the label stays visible for 3 seconds
     * after the latest zoom change.
     */
    private final Runnable blink;

    @SuppressWarnings("deprecation")
    public CameraCapturePreview(
            final Context context, Camera mCamera, String cameraEffect, int cameraId, ViewGroup root) {
        super(context);

        this.mCamera = mCamera;
        this.cameraEffect = cameraEffect;
        this.cameraId = cameraId;

        zoomView = (TextView) root.findViewById(R.id.camera_zoom_value);
        zoomControl = (ZoomControl) root.findViewById(R.id.camera_zoom_control);
        handler = new Handler();
        blink = new BlinkZoom();

        // The label starts fully transparent and only shows once onZoomValueChanged sets it
        // opaque.
        zoomView.setAlpha(0);

        getHolder().addCallback(this);

        // Pinch zoom and the zoom control are set up only when the camera reports zoom support;
        // otherwise the detector stays null, so onTouchEvent falls back to normal handling, and
        // the control is hidden.
        if (mCamera.getParameters().isZoomSupported()) {
            mScaleGestureDetector = new ScaleGestureDetector(context,
                    new ZoomCameraListener(mCamera));

            Parameters parameters = mCamera.getParameters();

            zoomControl.setOnZoomChangeListener(this);
            zoomControl.initZoomControl();
            zoomControl.setZoomMax(parameters.getMaxZoom());
            zoomControl.setZoomIndex(parameters.getZoom());
        } else {
            mScaleGestureDetector = null;
            zoomControl.setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;

        // With zoom available, every touch goes to the scale detector and is reported as consumed,
        // so the SurfaceView's own touch handling never runs.
        if (mScaleGestureDetector != null) {
            mScaleGestureDetector.onTouchEvent(event);
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Drops the camera reference without releasing the Camera, which callers must do themselves as
     * surfaceCreated does; afterwards zoom changes and surfaceChanged are no-ops.
     */
    public final void releaseCamera() {
        mCamera = null;
        mScaleGestureDetector = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onZoomValueChanged(int index) {
        // The label shows the index plus one, so index 0 reads 1x and index 2 reads 3x; it is a
        // step count, not a measured magnification.
        if (mCamera != null) {
            Parameters parameters = mCamera.getParameters();
            parameters.setZoom(index);
            mCamera.setParameters(parameters);
            zoomView.setText(parameters.getZoom() + 1 + "x");
            zoomView.setVisibility(VISIBLE);
            zoomView.setAlpha(1);
            // Cancelling the pending fade before reposting restarts the countdown, so rapid
            // changes keep the label up until 3 seconds after the last one.
            handler.removeCallbacks(blink);
            handler.postDelayed(blink, 3000);
            zoomControl.setZoomIndex(index);
        }
    }

    private final class BlinkZoom implements Runnable {

        private final int animationDuration;

        {
            // Instance initializer that reads the platform's medium animation duration once,
            // through the outer view's context.
            animationDuration = getContext().getResources().getInteger(
                    android.R.integer.config_mediumAnimTime);
        }

        @Override
        public final void run() {
            AnimationHelper.animatedAlphaInvisible(animationDuration, zoomView);
        }

    }

    private final class ZoomCameraListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        @SuppressWarnings("deprecation")
		private final Camera mCamera;

        @SuppressWarnings("deprecation")
		private ZoomCameraListener(Camera mCamera) {
            this.mCamera = mCamera;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            Parameters cameraParameters = mCamera.getParameters();

            Crashlytics.log(android.util.Log.DEBUG, TAG, String.format("Scale factor %.4f", detector.getScaleFactor()));
            int zoom = cameraParameters.getZoom();
            // Each scale event moves zoom by at most one step: below 0.95 steps down, floored at
            // 0; above 1.05 steps up, capped at getMaxZoom; anything between is ignored. For
            // example, a factor of 1.08 at zoom 4 gives 5.
            if (detector.getScaleFactor() < 0.95) {
                // Zoom out
                zoom = Math.max(0, zoom - 1);
                Crashlytics.log(android.util.Log.DEBUG, TAG, "Reduce zoom " + zoom);
                onZoomValueChanged(zoom);
            } else if (detector.getScaleFactor() > 1.05) {
                // Zoom in
                zoom = Math.min(cameraParameters.getMaxZoom(), zoom + 1);
                Crashlytics.log(android.util.Log.DEBUG, TAG, "Zoom increase to " + zoom);
                onZoomValueChanged(zoom);
            } else {
                Crashlytics.log(android.util.Log.DEBUG, TAG, "Nothing to change");
            }

            // Returning true even when nothing changed marks the event as handled, so the next
            // factor is measured from here and slow pinches under 5% per event never add up to a
            // step.
            return true;
        }

    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            // If the surface cannot be attached, the camera is released and the reference cleared
            // so later setup and zoom calls do nothing, and an error toast is shown.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            mCamera.release();
            releaseCamera();
            Log.i(TAG, "Unable to set preview", e);
            Toast.makeText(getContext(), R.string.error_open_camera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int w, int h) {
        if (mCamera != null) {
        Parameters parameters = mCamera.getParameters();
        final List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        final double ASPECT_TOLERANCE = 0.05;
        // For a 1280x720 surface (ratio 1.778), sizes 1920x1080 and 1280x720 pass the 0.05 filter
        // and 1280x720 wins with height difference 0, while 640x480 (ratio 1.333) is dropped.
        double targetRatio = (double) w / h;

        // Prefer the closest height among sizes matching the aspect ratio, else among all sizes
        Size optimalSize = supportedPreviewSizes == null ? null : 
            supportedPreviewSizes.stream()
                .filter(s -> Math.abs((double) s.width / s.height - targetRatio) <= ASPECT_TOLERANCE)
                .min((s1, s2) -> Math.abs(s1.height - h) - Math.abs(s2.height - h))
                .orElseGet(() -> supportedPreviewSizes.stream()
                        .min((s1, s2) -> Math.abs(s1.height - h) - Math.abs(s2.height - h))
                        .orElse(null));

        parameters.setPreviewSize(optimalSize.width, optimalSize.height);

        boolean isFrontFace = VideoCaptureActivity.isFrontFaceCamera(cameraId);

        // Galaxy S2 / Galaxy Note back camera: fixed infinity focus
        try {
            // On the two listed device models, the back camera gets the cam_mode parameter and
            // infinity focus; the front camera keeps its defaults.
            if ((DeviceIdentifier.deviceName == DeviceIdentifier.DeviceName.GALAXY_S2
                            || DeviceIdentifier.deviceName == DeviceIdentifier.DeviceName.GALAXY_NOTE)
                    && !isFrontFace) {
                parameters.set("cam_mode", 1);
                parameters.setFocusMode("infinity");
            }

            // Size and focus are committed first, then the parameters are re-read so the color
            // effect is layered on what the camera accepted.
            mCamera.setParameters(parameters);

            parameters = mCamera.getParameters();

            if (cameraEffect.length() > 0) {
                parameters.setColorEffect(cameraEffect);
            }

            // If applying the effect or starting fails, startPreview is tried again with the
            // settings already committed; failures anywhere in this block are only logged.
            try {
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.w(TAG, "Unable to start camera preview", e);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to start camera", e);
        }

        try {
            // The display is attached again with the current holder after the preview starts; an
            // IOException here is logged, not rethrown.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w(TAG, "Unable to set preview", e);
        }
        }
    }

}
