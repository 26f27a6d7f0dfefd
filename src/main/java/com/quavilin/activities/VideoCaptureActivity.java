package com.quavilin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.components.CameraCapturePreview;
import com.quavilin.components.QuavilinMediaController;
import com.quavilin.components.QuavilinVideoView;
import com.quavilin.utils.AnimationHelper;
import com.quavilin.utils.ConnectionUtils;
import com.quavilin.utils.DeviceIdentifier;
import com.quavilin.utils.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * View which displays a video capture to the user.
 */
public class VideoCaptureActivity extends QuavilinActivity {

    private static final String TAG = "VideoCaptureActivity";

    // Allowed set of default effects
    private static final String[] DEFAULT_NAMES = { "mono", "negative", "none", "sepia" };

    private static final class CameraProfileFactory {

        private static final int[] MOBILE_PROFILES = {
                CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_LOW
        };

        private static final int[] WIFI_PROFILES = {
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_480P
        };

        private final Context context;

        private CameraProfileFactory(Context context) {
            this.context = context;
        }

        public CamcorderProfile getCamcorderProfile(int cameraId) {
            // Only WIFI gets the higher qualities. Every other connection type, including none,
            // takes the mobile list.
            switch (ConnectionUtils.getConnectionType(context)) {
            case ConnectionUtils.Type.WIFI:
                return getCameraProfile(cameraId, WIFI_PROFILES, CamcorderProfile.QUALITY_HIGH);
            default:
                return getCameraProfile(cameraId, MOBILE_PROFILES, CamcorderProfile.QUALITY_LOW);
            }
        }

        /**
         * Get the camcorder profile for a specific quality.
         *
         * @param cameraId
         * @param qualities List of qualities
         * @param fallbackQuality
         * @return Camcorder profile if supported by the device.
         */
        private static CamcorderProfile getCameraProfile(int cameraId, int[] qualities, int fallbackQuality) {
            try {
                for (int quality : qualities) {
                    // The profile is asked for only after hasProfile confirms the device lists it
                    // for this camera.
                    if (CamcorderProfile.hasProfile(cameraId, quality)) {
                        final CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);

                        // Ensure the quality is approved by us (min framerate - 24 fps)
                        if (profile.videoFrameRate >= 24) {
                            // The bitrate is derived from the quality constant, not read from the
                            // profile. With the platform values, QUALITY_720P (5) gives 6 * 700000
                            // = 4,200,000 bit/s, QUALITY_480P (4) gives 3,500,000, and QUALITY_LOW
                            // (0) gives 700,000.
                            profile.videoBitRate = (quality + 1) * 700000;
                            return profile;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Caught exception during camcorder profile detection, " +
                        "falling back to default " + fallbackQuality, e);
                // The single-argument get() does not take cameraId, so this fallback profile is
                // not tied to the camera that is actually open.
                return CamcorderProfile.get(fallbackQuality);
            }

            Crashlytics.log(android.util.Log.WARN, TAG, "Unable to get camcorder profile, " +
                    "falling back to default " + fallbackQuality);
            // This is reached when no listed quality exists or none reaches 24 fps. The fallback
            // quality itself gets no frame-rate check and no bitrate override.
            return CamcorderProfile.get(cameraId, fallbackQuality);
        }
    }

    /**
     * Factory that returns drawable resource ids for specific effects.
     */
    public final static class CameraEffectsFactory {
        /**
         * Mapping between effect name, and the resource id of the drawable asset.
         */
        public static HashMap<String, Integer> effectsImages = new HashMap<String, Integer>();

        static {
            effectsImages.put("aqua", R.drawable.aqua);
            effectsImages.put("blue", R.drawable.blue);
            effectsImages.put("emboss", R.drawable.emboss);
            effectsImages.put("grayscale", R.drawable.grayscale);
            effectsImages.put("mono", R.drawable.mono);
            effectsImages.put("negative", R.drawable.negative);
            effectsImages.put("negative_sepia", R.drawable.negative_sepia);
            effectsImages.put("none", R.drawable.none);
            effectsImages.put("posterize", R.drawable.posterize);
            effectsImages.put("sepia", R.drawable.sepia);
            effectsImages.put("solarize", R.drawable.solarize);
            effectsImages.put("vivid", R.drawable.vivid);
        }
    }

    /**
     * Helper class for force media scanner to scan specific file.
     */
    public final class MediaScannerWrapper implements
            MediaScannerConnection.MediaScannerConnectionClient {

        private String mPath;
        private MediaScannerConnection mConnection;
        /**
         * onScanCompleted may run off the main thread while the timeout check runs on it, so the
         * flag is atomic.
         */
        private AtomicBoolean completed = new AtomicBoolean(false);

        public MediaScannerWrapper(Context ctx, String filePath) {
            mPath = filePath;
            //Do not manage the mConnection, since we are for one time media scan per instantiation.
            mConnection = new MediaScannerConnection(ctx.getApplicationContext(), this);
        }

        public void scan() {
            mConnection.connect();

            // If native media scanner API didn't call back in 5 sec, alert the user.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!completed.get()) {
                        Toast.makeText(VideoCaptureActivity.this, R.string.error_video_capture_unsupported_camera,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, TIMEOUT_MEDIA_SCANNING_MS);
        }

        @Override
        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // This is a one-shot connection. It is closed as soon as the single file is scanned.
            mConnection.disconnect();
            completed.set(true);
        }
    }

    private static final int TIMEOUT_MEDIA_SCANNING_MS = 5000;

    // Camera ID is the ID of the camera which is currently running.
    // For now, the only two cameras are the front and back facing.
    // To allow user to switch between the two, we need to keep track of the ID that is running
    int cameraId = 0;
    String currentCameraEffect = Camera.Parameters.EFFECT_NONE;

    private enum RecordState {
        PRE_RECORD,
        RECORD,
        AFTER_RECORD
    };

    private RecordState state = RecordState.PRE_RECORD;
    private CameraCapturePreview mPreview;
    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    // The file which MediaRecorder will write to
    private File mediaFile = null;
    private List<String> supportedCameraEffects = null;
    private View btnCameraSwitch = null;
    private ViewGroup surface = null;
    private ViewGroup cntDefault, cntRecording, cntAfterRecording;
    View hsvEffects = null;
    private TextView txtTimer;
    private View txtTimerRecord;
    private ViewGroup cntTimer;
    private long startTime = System.currentTimeMillis();
    private Handler timerHandler = new Handler();
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
              long curTime = System.currentTimeMillis();
              // Example: 125,000 ms elapsed gives 2 minutes and 125 - 120 = 5 seconds, shown as
              // "02:05".
              int minutes = (int)((curTime - startTime) / (60 *1000));
              int seconds = (int)((curTime - startTime) / 1000) - 60 * minutes;
              txtTimer.setText(String.format("%02d:%02d", minutes, seconds));
              // The task re-posts itself every second until removeCallbacks runs in onPause,
              // setDefaultState or setAfterRecordingState.
              timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);
        surface = (ViewGroup) findViewById(R.id.video_capture_activity_cnt_content);

        surface.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close the effects fragment.
                if (hsvEffects.getVisibility() == View.VISIBLE) {
                    VideoCaptureActivity.this.onEffectsClick(v);
                }
            }
        });

        btnCameraSwitch = findViewById(R.id.activity_video_capture_ibtn_camera_switch);

        // Disable camera switch option if we only have one camera.
        if (Camera.getNumberOfCameras() > 1) {
            btnCameraSwitch.setVisibility(View.VISIBLE);
        } else {
            btnCameraSwitch.setVisibility(View.GONE);
        }

        // Views used for the timer, displayed while recording video (top of screen)
        txtTimerRecord = findViewById(R.id.activity_video_capture_spr_record_rec);
        txtTimer = (TextView) findViewById(R.id.activity_video_capture_txt_timer);
        cntTimer = (ViewGroup) findViewById(R.id.activity_video_capture_cnt_timer);

        // These containers are displayed depending on state of video capture.
        cntDefault = (ViewGroup) findViewById(R.id.activity_video_capture_cnt_default);
        cntRecording = (ViewGroup) findViewById(R.id.activity_video_capture_cnt_recording);
        cntAfterRecording = (ViewGroup) findViewById(R.id.activity_video_capture_cnt_after_recording);

        hsvEffects = findViewById(R.id.video_capture_activity_effects_cnt);

        // Hide the effects text and icon
        findViewById(R.id.video_capture_activity_tv_effects).setVisibility(View.GONE);
        findViewById(R.id.video_capture_activity_iv_effects).setVisibility(View.GONE);

        // Restore the state saved in onSaveInstanceState
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("com.quavilin.video_capture.FILE")) {
                mediaFile = new File(savedInstanceState.getString("com.quavilin.video_capture.FILE"));
            }
            // The state is restored by ordinal, matching the save in onSaveInstanceState.
            // Reordering or inserting RecordState values changes what a saved bundle restores to.
            // A missing key reads as 0, which is PRE_RECORD.
            state = RecordState.values()[savedInstanceState.getInt("com.quavilin.video_capture.STATE")];
            cameraId = savedInstanceState.getInt("com.quavilin.video_capture.CAMERA_ID");
            currentCameraEffect = savedInstanceState.getString("com.quavilin.video_capture.EFFECT");
        }


        // The guide overlay is shown only when the launching intent asks for it.
        findViewById(R.id.video_capture_activity_cnt_guide)
            .setVisibility(getIntent().getBooleanExtra("com.quavilin.GUIDE", false) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // if we're recording and we pause the application,
        // allow the video to be uploaded but stop the camera
        if (state == RecordState.RECORD) {
            // A pause while recording finishes the recording. The file is kept and the screen
            // moves to AFTER_RECORD, so onResume shows playback instead of reopening the camera.
            onStopRecordingClick(null);
        } else if (state == RecordState.PRE_RECORD) {
            // If the video capture is before the recording start, we need to release the camera.
            releaseMediaRecorder();
            releaseCamera();
        }

        // Stop the timer
        timerHandler.removeCallbacks(timerTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (state == RecordState.PRE_RECORD) {
            // In Pre Recording stage, we always init the surface.
            initSurface(currentCameraEffect, cameraId);
        } else {
            // In all other stages, we force start after recording state.
            // If we reached the stage of state recording or after recording
            // it means the camera was already previously active.
            setAfterRecordingState();
        }

        final ViewGroup effects = (ViewGroup) findViewById(R.id.video_capture_activity_effects_cnt);
        effects.removeAllViews();

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // item click action handler, which will set the effects on the filmed video.
        final View.OnClickListener effectClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the effects view
                VideoCaptureActivity.this.onEffectsClick(VideoCaptureActivity.this.hsvEffects);
                // Change the current effect
                releaseCamera();
                // Get the name as a tag and begin again video capture
                VideoCaptureActivity.this.currentCameraEffect = (String)v.getTag();
                VideoCaptureActivity.this.initSurface(currentCameraEffect, cameraId);
                VideoCaptureActivity.this.setDefaultState();
            }
        };

        final float scale = metrics.density;
        final int textColor = getResources().getColor(android.R.color.white);

        // populate the effects HorizontalScrollview with the supported effects names and images.
        final String[] effectsNames = getEffectsNames();
        if (effectsNames != null) {
            for (final String effect : effectsNames) {
                final TextView item = new TextView(this);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = Math.round(10 * scale);
                lp.rightMargin = Math.round(10 * scale); // dp to pixels
                item.setLayoutParams(lp);
                item.setGravity(Gravity.CENTER_HORIZONTAL);
                item.setClickable(true);
                item.setOnClickListener(effectClickListener);

                // Retireve the resource id for the drawable, and wrap with drawable exceptional cases -
                // basically every effect condtain black & white, use the monochrome drawable.
                if (CameraEffectsFactory.effectsImages.get(effect) != null) {
                    item.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(CameraEffectsFactory.effectsImages.get(effect)), null, null);
                } else {
                    if (effect.contains("black") && effect.contains("white")) {
                        item.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(CameraEffectsFactory.effectsImages.get("mono")), null, null);
                    } else {
                        // If the effect is not listed in our list of known effects, use the default (none) option drawable.
                            item.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(CameraEffectsFactory.effectsImages.get("none")), null, null);
                    }
                }

                // do not use effect names as-is, for a single word, makes the first character upper case
                final String text = effect.substring(0, 1).toUpperCase() + effect.substring(1);
                item.setText(text);

                // make sure the that the actual stored value is using lower case.
                item.setTag(effect.toLowerCase());

                item.setTextColor(textColor);
                effects.addView(item);
            }
        }
    }

    public void onGuideFinish(View v) {
        finish();
        startActivity(new Intent(this, MainActivity.class).putExtra("com.quavilin.main_activity.GUIDE_FINISHED", true));
    }

    public void onGuideRecord(View v) {
        AnimationHelper.animatedGone(findViewById(R.id.video_capture_activity_cnt_guide));
    }

    /**
     * Start playing the video right now.
     *
     * @param v on click event View
     */
    public void playVideo(View v) {
        // Hide the preview.
        surface.removeView(mPreview);
        // The camera was already released when recording stopped, so only the view is dropped
        // here.
        mPreview = null;
        findViewById(R.id.activity_video_capture_fsv_video_after_recording_btn_play).setVisibility(View.GONE);
        findViewById(R.id.activity_video_capture_cnt_video_before_recording).setVisibility(View.VISIBLE);
        // This view exists only after setAfterRecordingState has added it.
        final QuavilinVideoView videoView = (QuavilinVideoView) findViewById(R.id.video_capture_activity_videoview);
        videoView.setVideoURI(Uri.fromFile(mediaFile));
        videoView.start();
        videoView.setBackgroundDrawable(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is written as an ordinal and read back through RecordState.values() in onCreate, so
        // the enum order is part of the saved format.
        outState.putInt("com.quavilin.video_capture.STATE", state.ordinal());
        if (mediaFile != null) {
            // The key is omitted when there is no file yet, so onCreate leaves mediaFile null.
            outState.putString("com.quavilin.video_capture.FILE", mediaFile.getAbsolutePath());
        }
        outState.putInt("com.quavilin.video_capture.CAMERA_ID", cameraId);
        outState.putString("com.quavilin.video_capture.EFFECT", currentCameraEffect);
    }

    /**
     * Returns a {@link Camera} instance by ID.
     *
     * @return instance of the camera, null if couldn't get instance
     */
    private Camera getCameraInstance() {
        Camera camera = null;
        try {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Camera.open()");
            camera = Camera.open(cameraId);
            final Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(true);
            camera.setParameters(parameters);

            // A null list means the camera reports no color effects. getEffectsNames then returns
            // null and the effects panel stays closed.
            supportedCameraEffects = camera.getParameters().getSupportedColorEffects();
            // Remove the blackboard and whiteboard effects
            if (supportedCameraEffects != null) {
                Crashlytics.log(android.util.Log.DEBUG, TAG,
                        "Camera.open() successfully and camera is not null " + (camera != null));
                // remove() drops the first matching entry and does nothing if the name is absent.
                supportedCameraEffects.remove("blackboard");
                supportedCameraEffects.remove("whiteboard");
            }
        } catch (Exception e) {
            Log.d(TAG, "Cannot open camera", e);
            camera = null;
        }
        return camera;
    }

    /**
     * Initialize and configure the {@link MediaRecorder} for recording.
     *
     * @return <code>true</code> if the media recorder was prepared, <code>false</code> otherwise.
     */
    private boolean prepareVideoRecorder() {
        // Stop the preview first
        mCamera.stopPreview();

        mMediaRecorder = new MediaRecorder();

        // MediaRecorder can only take the camera while it is unlocked. releaseMediaRecorder locks
        // it again, so every path that ends the recorder must go through that method.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        final CamcorderProfile camProfile = new CameraProfileFactory(this).getCamcorderProfile(cameraId);
        Crashlytics.log(android.util.Log.DEBUG, TAG,
                "Using bitrate " + camProfile.videoBitRate + " and resolution "
                + camProfile.videoFrameWidth + "x" + camProfile.videoFrameHeight);

        mMediaRecorder.setProfile(camProfile);

        // Fixed frame rate and video size for the back camera of the Galaxy Note
        if (DeviceIdentifier.deviceName == DeviceIdentifier.DeviceName.GALAXY_NOTE && !isFrontFaceCamera(cameraId)) {
            // These two calls come after setProfile so that they override the profile's frame rate
            // and size for this device and camera.
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoSize(720, 480);
        }

        // The limits work out to 120,000 ms and 30 * 1024 * 1024 = 31,457,280 bytes.
        final int MAX_DURATION_MS = 2 * 60 * 1000;
        mMediaRecorder.setMaxDuration(MAX_DURATION_MS);
        mMediaRecorder.setMaxFileSize(30 * 1024 * 1024);

        File mediaStorageDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // NO MediaStorage support, need to directly pick a path to save.
            mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/Quavilin");
        } else {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Quavilin");
        }
        mediaStorageDir.mkdirs();
        // The name only has second resolution. Two recordings started within the same second get
        // the same path, and the second one overwrites the first.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timestamp + ".mp4");

        if (mediaFile == null) {
            releaseMediaRecorder();
            return false;
        }

        Crashlytics.log(android.util.Log.DEBUG, TAG,
                "mMediaRecorder.setOutputFile(mediaFile.toString()) " + mediaFile.toString());

        mMediaRecorder.setOutputFile(mediaFile.toString());
        Crashlytics.log(android.util.Log.DEBUG, TAG,
                "mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface())");
        // The preview surface has to be set before prepare(). mPreview must be non-null here,
        // which initSurface guarantees in PRE_RECORD.
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        try {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "mMediaRecorder.prepare()");
            mMediaRecorder.prepare();
            Crashlytics.log(android.util.Log.DEBUG, TAG, "End mMediaRecorder.prepare()");
        } catch (IllegalStateException | IOException e) {
            Log.w(TAG, "Unable to start record", e);
            releaseMediaRecorder();
            return false;
        }

        return true;
    }

    /**
     * Release the {@link MediaRecorder}
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "start releasing media recorder");
            // The steps run in order, and an exception skips the rest. After a failed reset() the
            // field stays non-null and the camera stays unlocked.
            try {
                Crashlytics.log(android.util.Log.DEBUG, TAG, "mMediaRecorder.reset()");
                mMediaRecorder.reset(); // clear recorder configuration
                Crashlytics.log(android.util.Log.DEBUG, TAG, "mMediaRecorder.reset()");
                mMediaRecorder.release(); // release the recorder object
                Crashlytics.log(android.util.Log.DEBUG, TAG, "mMediaRecorder.reset() finish");
                mMediaRecorder = null;
                // This needs mCamera to be non-null. That is why onStopRecordingClick releases the
                // recorder before releaseCamera sets mCamera to null.
                mCamera.lock(); // lock camera for later use
                Crashlytics.log(android.util.Log.DEBUG, TAG, "mCamera.lock()");
            } catch (Exception e) {
                Log.w(TAG, "Error releasing media recorder", e);
            }
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Finished releasing media recorder");
        }
    }

    /**
     * Release the {@link Camera}
     */
    @SuppressLint("NewApi")
	final void releaseCamera() {
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Start releasing camera");
        if (mCamera != null) {
            // call stopPreview() to stop updating the preview
            // surface.
            Crashlytics.log(android.util.Log.DEBUG, TAG, "mCamera.stopPreview()");
            mCamera.stopPreview();
            // important: call release() to release the camera for use by
            // other
            // applications. Applications should release the camera
            // immediately
            // during onPause() and re-open() it during onResume()).
            mPreview.getHolder().removeCallback(mPreview);
            Crashlytics.log(android.util.Log.DEBUG, TAG, "mCamera.release()");
            // The camera is dropped here. The preview's own releaseCamera follows after the camera
            // is gone.
            mCamera.setZoomChangeListener(null);
            mCamera.release();
            mCamera = null;
            mPreview.releaseCamera();
        }
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Finished releasing");
    }

    /**
     * Initialize the {@link CameraCapturePreview}
     */
    @SuppressWarnings("deprecation")
    final void initSurface(final String effect, final int cameraId) {
        if (mPreview != null) {
            surface.removeView(mPreview);
        }

        // getCameraInstance opens the camera given by the field cameraId, while the parameter only
        // goes to the preview. Callers therefore pass the field so that both agree.
        mCamera = getCameraInstance();

        if (mCamera == null) {
            Crashlytics.log(android.util.Log.WARN, TAG, "Unable to init camera, camera is null");
            Toast.makeText(this, R.string.error_video_capture_unsupported_camera, Toast.LENGTH_LONG).show();
            // Without a camera the screen cannot work, so it closes instead of showing an empty
            // preview.
            finish();
            return;
        }

        mPreview = new CameraCapturePreview(this, mCamera, effect, cameraId,
                (ViewGroup)findViewById(android.R.id.content));
        // Index 0 puts the preview behind the overlay controls already in the container.
        surface.addView(mPreview, 0);
        surface.invalidate();
    }

    final void setDefaultState() {
        state = RecordState.PRE_RECORD;
        cntDefault.setVisibility(View.VISIBLE);
        cntAfterRecording.setVisibility(View.GONE);
        cntRecording.setVisibility(View.GONE);

        // Show the hint on how to use the capture screen.
        findViewById(R.id.activity_video_capture_cnt_video_capture_hint)
                .setVisibility(View.VISIBLE);

        // Enable camera switch button.
        // However, do not display it for Galaxy S Plus and Galaxy S3,
        // and only for SDK 9 and above.
        if (DeviceIdentifier.deviceName != DeviceIdentifier.DeviceName.GALAXY_S_PLUS
                && DeviceIdentifier.deviceName != DeviceIdentifier.DeviceName.GALAXY_S3
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Disable camera switch option if we only have one camera.
            if (Camera.getNumberOfCameras() > 1) {
                btnCameraSwitch.setVisibility(View.VISIBLE);
            }
        }

        // Hide the effects button for the front facing camera.
        if (isFrontFaceCamera(cameraId)) {
            // INVISIBLE instead of GONE keeps the layout in place when switching cameras.
            findViewById(R.id.video_capture_activity_ibtn_effects).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.video_capture_activity_ibtn_effects).setVisibility(View.VISIBLE);
        }
        txtTimer.setText("00:00");
        cntTimer.setVisibility(View.INVISIBLE);
        
        timerHandler.removeCallbacks(timerTask);
    }

    private void setAfterRecordingState() {
        state = RecordState.AFTER_RECORD;
        cntDefault.setVisibility(View.GONE);
        cntRecording.setVisibility(View.GONE);
        cntAfterRecording.setVisibility(View.VISIBLE);
        findViewById(R.id.activity_video_capture_cnt_video_capture_hint).setVisibility(View.GONE);
        cntTimer.setVisibility(View.INVISIBLE);
        
        timerHandler.removeCallbacks(timerTask);

        final QuavilinVideoView videoView = new QuavilinVideoView(this);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // RelativeLayout.TRUE turns on centering for this verb.
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoView.setLayoutParams(relativeParams);
        // playVideo and onRetakeRecordingClick find the video view by this id, so it has to be set
        // before the view is added.
        videoView.setId(R.id.video_capture_activity_videoview);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Inform the user that video capture is probably not supported.
                Toast.makeText(VideoCaptureActivity.this, R.string.error_video_capture_unsupported_camera, Toast.LENGTH_LONG).show();
                Crashlytics.log(android.util.Log.WARN, TAG, String.format(
                        "Unable to init. What %d, extra %d", what, extra));
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                findViewById(R.id.activity_video_capture_fsv_video_after_recording_btn_play).setVisibility(View.VISIBLE);
                videoView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.quavilin_blue_to_cancel)));
            }
        });

        // Index 0 keeps the video behind the after-recording buttons. A view left from an earlier
        // resume is replaced, so the id finds the new one.
        cntAfterRecording.removeView(cntAfterRecording.findViewById(R.id.video_capture_activity_videoview));
        cntAfterRecording.addView(videoView, 0);

        QuavilinMediaController quavilinMediaController = new QuavilinMediaController(this, findViewById(R.id.activity_main_header_cnt_main), false);
        // The controller starts hidden, so playback begins without controls on top.
        quavilinMediaController.hide();

        videoView.setMediaController(quavilinMediaController);
        videoView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.quavilin_blue_to_cancel)));
    }

    /**
     * The result keeps the order of DEFAULT_NAMES and contains only names the camera supports. For
     * example, supported {none, aqua, mono} gives {"mono", "none"}. It returns null, never an
     * empty array, when nothing matches.
     */
    private String[] getEffectsNames() {
        List<String> names = new ArrayList<>();
        String[] array = null;

        if (supportedCameraEffects != null) {
            for (String name : DEFAULT_NAMES) {
                if (supportedCameraEffects.indexOf(name) != -1)
                    names.add(name);
            }

            if (names.size() > 0) {
                array = new String[names.size()];
                names.toArray(array);
            }
        }

        return array;
    }

    /**
     * Indicates whether the camera with the specified camera ID is a front face camera or not.
     * @param cameraId - Integer value having the Camera ID, whose information is to be determined.
     * @return boolean - Whether the camera in consideration if a front face camera or not.
     */
    public static boolean isFrontFaceCamera(int cameraId) {
        // Before API 9 there is no CameraInfo, so facing is guessed from the id. Only id 1, which
        // equals CAMERA_FACING_FRONT, counts as front.
        boolean isFrontFaceCamera = (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            isFrontFaceCamera = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        return isFrontFaceCamera;
    }

    public void onCameraSwitchClick(View v) {
        // This toggles between 0 and 1. It assumes the two cameras have exactly those ids, and the
        // button is only shown when more than one camera exists.
        cameraId = 1 - cameraId;
        btnCameraSwitch.setEnabled(false);
        releaseMediaRecorder();
        releaseCamera();
        initSurface(Camera.Parameters.EFFECT_NONE, cameraId);
        setDefaultState();
        btnCameraSwitch.setEnabled(true);
    }

    public void onEffectsClick(View v) {
        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.CAPTURE, "effects");
        // We show the option based on whether we have effects or not
        if (getEffectsNames() == null)
            return;
        if (hsvEffects.getVisibility() == View.GONE) {
            findViewById(R.id.video_capture_activity_ibtn_effects).setVisibility(View.GONE);
            hsvEffects.setVisibility(View.VISIBLE);
            hsvEffects.startAnimation(AnimationHelper.getVerticalSlideInAnimation(hsvEffects));
        } else {
            hsvEffects.startAnimation(AnimationHelper.getVerticalSlideOutAnimation(hsvEffects,
                    findViewById(R.id.video_capture_activity_ibtn_effects)));
        }
    }

    /**
     * Record button click handler, switch state according to {@link #state}
     *
     * @param v View that is passed from on click
     */
    public void onRecordClick(View v) {
        if (prepareVideoRecorder()) {
            Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.CAPTURE, "record");
            try {
                Crashlytics.log(android.util.Log.DEBUG, TAG, "mMediaRecorder.start()");
                mMediaRecorder.start();
                Crashlytics.log(android.util.Log.DEBUG, TAG, "End mMediaRecorder.start()");
            } catch (Exception e) {
                Log.i(TAG, "Unable to record a video", e);
                Toast.makeText(this, R.string.error_recording, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            state = RecordState.RECORD;
            cntRecording.setVisibility(View.VISIBLE);
            cntDefault.setVisibility(View.GONE);
            cntAfterRecording.setVisibility(View.GONE);

            // Blink the REC sign
            Animation blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.recording_blink);
            txtTimerRecord.startAnimation(blinkAnimation);
            Animation blinkCameraAnimation = AnimationUtils.loadAnimation(this, R.anim.recording_camera_blink);
            findViewById(R.id.video_capture_activity_recording_camera_icon).startAnimation(blinkCameraAnimation);

            // Start a timer, when we stop recording, then we will also stop this timer
            cntTimer.setVisibility(View.VISIBLE);
            startTime = System.currentTimeMillis();
            // The first tick comes one second after the start. Until then the label keeps the
            // "00:00" set by setDefaultState.
            timerHandler.postDelayed(timerTask, 1000);
            

        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "releaseMediaRecorder()");
            releaseMediaRecorder();
            Crashlytics.log(android.util.Log.DEBUG, TAG, "End releaseMediaRecorder()");
            Toast.makeText(this, R.string.error_video_capture_unsupported_camera, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stop recording button click handler.
     *
     * @param v
     */
    public void onStopRecordingClick(View v) {
        try {
            mMediaRecorder.stop(); // stop the recording
            // The recorder is released first so the camera is locked again before releaseCamera
            // releases it.
            releaseMediaRecorder(); // release the MediaRecorder object
            releaseCamera();

            // Notify the media scanner, otherwise we will not be able to see it in the gallery!
            new MediaScannerWrapper(this, mediaFile.getAbsolutePath()).scan();

            setAfterRecordingState();
            Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.CAPTURE, "stop");
        } catch (Throwable e) {
            // Ignore exception if failed to restart camera, just notify user and exit
            Log.i(TAG, "Unable to restart camera", e);
            Toast.makeText(this, R.string.error_video_capture_unsupported_camera, Toast.LENGTH_LONG).show();
            releaseMediaRecorder();
            releaseCamera();
            state = RecordState.PRE_RECORD;
            finish();
        }
    }

    public void onRetakeRecordingClick(View v) {
        // Delete the file
        if (mediaFile != null) {
            if (!mediaFile.delete()) {
                Crashlytics.log(android.util.Log.INFO, TAG, "Unable to delete media file");
            }
        }
        QuavilinVideoView video = (QuavilinVideoView) findViewById(R.id.video_capture_activity_videoview);
        // Playback is stopped before the view is removed, so the player does not keep running
        // detached.
        video.stopPlayback();
        cntAfterRecording.removeView(video);

        setDefaultState();
        // The state is reset before the camera reopens. The effect starts again from none.
        initSurface(Camera.Parameters.EFFECT_NONE, cameraId);

        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.CAPTURE, "retake");
    }

    /**
     * Upload recording button click handler.
     *
     * @param v
     */
    public void onUploadRecordingClick(View v) {
        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.CAPTURE, "upload");

        // Without a recorded file the result carries null data.
        setResult(Activity.RESULT_OK, new Intent().setData(mediaFile != null ? Uri.fromFile(mediaFile) : null));
        finish();
    }
}
