/*
 * Follows a video from its source to EditVideoActivity and checks VideoCaptureActivity against
 * cameras and recorders set up through Robolectric shadows. Screens are driven by clicking the
 * visible view that carries a button's text, which ties each test to the shown labels and layout
 * states rather than to view ids. Two tests swap in the nested shadows through @Config to make the
 * camera or the recorder fail; others register camera info and camcorder profiles before the
 * activity is built. The private fields mMediaRecorder and mCamera are read by reflection, so
 * renaming them breaks these tests.
 */
package com.quavilin.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.EditVideoActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.VideoCaptureActivity;
import com.quavilin.components.CameraCapturePreview;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A video to upload comes from the camera (VideoCaptureActivity) or is shared to the app; either
 * way it reaches EditVideoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAndPickTest {

    @Rule
    public final TestServer server = new TestServer();

    /** Clicks the shown view that carries the text. */
    private static void click(Activity screen, int text) {
        // Searching from the decor view covers the whole window; a missing label fails with the
        // label itself as the assertion message instead of a NullPointerException.
        final View view = find(screen.getWindow().getDecorView(), screen.getString(text));
        assertTrue(screen.getString(text), view != null);
        view.performClick();
    }

    /**
     * Depth-first search returning the first visible TextView, buttons included as subclasses,
     * whose text equals the string. A view that is not VISIBLE is dropped with all its children,
     * so labels in hidden layout states never match. contentEquals compares any CharSequence,
     * styled or not, by its characters.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The ViewGroup check sits in the loop condition, so a leaf runs no iterations and falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shown(Activity screen, int id) {
        // Checks only the view's own flag: a visible child of a hidden parent still counts as
        // shown, and an id missing from the screen throws here.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Camera 0 faces back and records 480p at 30 fps. */
    private static void backCamera() {
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // In Robolectric's createProfile the sixth argument is the frame rate and the seventh and
        // eighth the frame size, so this profile is 720 by 480 at 30 frames.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 3500000, 30, 720, 480, 3, 96000, 1, 44100));
    }

    /** A recorder whose stop fails, as one stopped right after it started does. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingStopRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop throws an unchecked exception, so the test sees what the activity does
            // when stopping a recording fails.
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * Walks the capture screen through its layouts: record shows the recording one, stop the
     * after-recording one, retake the default one, and a second take goes to upload. Upload
     * finishes the camera with a Uri for a file under Movies/Quavilin in external storage; handed
     * back to MainActivity, that result makes it start EditVideoActivity on the same Uri.
     */
    @Test
    public void aClipRecordedRetakenAndRecordedAgainGoesToTheUploadScreen() throws Exception {
        TestServer.signIn("ana");
        backCamera();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        NavigateTo.captureVideo(main);
        final ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // NavigateTo.captureVideo starts the camera for a result under this request code, the one
        // whose Intent receiveResult replays below.
        assertEquals(1214, capture.requestCode);
        final VideoCaptureActivity camera = Robolectric.buildActivity(VideoCaptureActivity.class, capture.intent).setup().get();
        click(camera, R.string.btn_record);
        assertTrue(shown(camera, R.id.activity_video_capture_cnt_recording));
        click(camera, R.string.btn_stop);
        assertTrue(shown(camera, R.id.activity_video_capture_cnt_after_recording));
        click(camera, R.string.btn_retake);
        assertTrue(shown(camera, R.id.activity_video_capture_cnt_default));
        click(camera, R.string.btn_record);
        click(camera, R.string.btn_stop);
        click(camera, R.string.btn_upload);

        assertTrue(camera.isFinishing());
        final Uri clip = shadowOf(camera).getResultIntent().getData();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Quavilin"),
                new File(clip.getPath()).getParentFile());
        // The camera's own result code and Intent go back to MainActivity paired with the original
        // request Intent, as the system would deliver them.
        shadowOf(main).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        final Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(clip, edit.getData());
    }

    /** A camera that cannot show its preview on the surface and, once released, refuses its parameters as a device's does. */
    @Implements(Camera.class)
    public static class ShadowUnshownCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // Camera.setPreviewDisplay declares IOException but this override does not, so raise
            // throws it without a throws clause.
            RecordAndPickTest.<RuntimeException>raise(new IOException("setPreviewDisplay failed"));
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // After release, reading parameters throws, so any such read once the preview has
            // failed makes the test fail.
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            return super.getParameters();
        }
    }

    /**
     * With T inferred as RuntimeException the compiler asks for no throws clause, and since the
     * cast to T is erased, the checked exception passed in is thrown unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Registers camera 0 with a default CameraInfo and calls the preview's surface callbacks by
     * hand with a 720 by 480 size. The failing setPreviewDisplay must end in the error_open_camera
     * toast, and the release guard on getParameters catches any later use of the camera.
     */
    @Test
    @Config(shadows = ShadowUnshownCamera.class)
    public void aPreviewThatCannotBeShownTellsTheUserAndLeavesTheCameraAlone() throws Exception {
        TestServer.signIn("ana");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        final VideoCaptureActivity camera = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
        // The preview is taken as the first child of the content container, so it must stay at
        // index 0.
        final CameraCapturePreview preview = (CameraCapturePreview)
                ((ViewGroup) camera.findViewById(R.id.video_capture_activity_cnt_content)).getChildAt(0);
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();

        preview.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 720, 480);
        assertEquals(camera.getString(R.string.error_open_camera), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Puts three effect values on camera 0's parameters before the screen opens, then checks that
     * pause and resume leave exactly three effect views, not a second set. A pause while recording
     * lands in the after-recording layout, and after retake no video view remains.
     */
    @Test
    public void pausedAndResumedTheScreenKeepsOneOfEachEffectAndOnePlayer() throws Exception {
        TestServer.signIn("ana");
        backCamera();
        final Camera open = Camera.open(0);
        open.getParameters().set("effect-values", "none,mono,sepia");
        open.release();
        final ActivityController<VideoCaptureActivity> controller = Robolectric.buildActivity(VideoCaptureActivity.class).setup();
        final VideoCaptureActivity camera = controller.get();
        controller.pause().resume();
        assertEquals(3, ((ViewGroup) camera.findViewById(R.id.video_capture_activity_effects_cnt)).getChildCount());

        click(camera, R.string.btn_record);
        controller.pause().resume();
        assertTrue(shown(camera, R.id.activity_video_capture_cnt_after_recording));
        click(camera, R.string.btn_retake);
        assertNull(camera.findViewById(R.id.video_capture_activity_videoview));
    }

    /**
     * A front camera at index 1 gets LOW and HIGH profiles of 320 by 240 at 15 frames, while
     * camera 0's are 720 by 480 at 30. After switching cameras and recording, the recorder's video
     * size must be the front profile's.
     */
    @Test
    public void theFrontCameraRecordsWithItsOwnProfile() throws Exception {
        TestServer.signIn("ana");
        backCamera();
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // the front camera has no quality of 24 fps or more, so the fallback quality is taken
        for (int quality : new int[] {CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH}) {
            ShadowCamcorderProfile.addProfile(0, quality,
                    ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 3500000, 30, 720, 480, 3, 96000, 1, 44100));
            ShadowCamcorderProfile.addProfile(1, quality,
                    ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 700000, 15, 320, 240, 3, 96000, 1, 44100));
        }
        final VideoCaptureActivity camera = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
        camera.findViewById(R.id.activity_video_capture_ibtn_camera_switch).performClick();
        click(camera, R.string.btn_record);

        // Read from the private field once recording has started, so the size checked is the one
        // the recorder was given.
        final MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
        assertEquals(320, shadowOf(recorder).getVideoWidth());
        assertEquals(240, shadowOf(recorder).getVideoHeight());
    }

    /**
     * With stop always throwing, clicking stop and then pausing must finish the screen and release
     * the camera. The camera is read from mCamera while recording, before stop, so the same
     * instance can be checked after the pause.
     */
    @Test
    @Config(shadows = ShadowFailingStopRecorder.class)
    public void aRecordingThatCannotStopLetsTheCameraGo() throws Exception {
        TestServer.signIn("ana");
        backCamera();
        final ActivityController<VideoCaptureActivity> controller = Robolectric.buildActivity(VideoCaptureActivity.class).setup();
        final VideoCaptureActivity camera = controller.get();
        click(camera, R.string.btn_record);
        final Camera held = ReflectionHelpers.getField(camera, "mCamera");

        click(camera, R.string.btn_stop);
        controller.pause();
        assertTrue(camera.isFinishing());
        assertTrue(shadowOf(held).isReleased());
    }

    /**
     * Checks both steps of a share: the manifest resolves ACTION_SEND of video/mp4 to
     * MainActivity, and MainActivity built from that Intent starts EditVideoActivity with
     * EXTRA_STREAM's Uri as its data.
     */
    @Test
    public void aVideoSharedToTheAppGoesToTheUploadScreen() throws Exception {
        TestServer.signIn("ana");
        final Uri shared = Uri.parse("content://media/external/video/media/7");
        final Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, shared);
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.name);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        final Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shared, edit.getData());
    }
}
