/*
 * Tests the drawing screen's save path end to end. A stroke is drawn on the canvas; saving writes
 * a JPEG to external storage and queues an upload intent, which is run through UploadService until
 * its done toast shows. The comment test reads the stored comment back. The thumbnail test first
 * gives the video a PNG thumbnail, waits for it to be drawn on the canvas, and then checks that
 * the upload became the newest thumbnail. Both compare the served file's bytes with the saved
 * JPEG.
 */
package com.quavilin.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.GalaxyNoteImageCommentActivity;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.samsung.spensdk.SCanvasView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowToast;

/**
 * A pen drawing (GalaxyNoteImageCommentActivity) sent through UploadService: as an image comment
 * (comment/image.json) or, drawn over the video's thumbnail, as its new thumbnail (video/thumb.json).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingUploadTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Set by ownVideo, which each test calls before reading it.
     */
    private Store.Video video;

    /**
     * Signs in ana and gives her a ready video, so the drawing is made for the signed-in user's
     * own video.
     */
    private Store.Video ownVideo() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        video = StubServer.store.addVideo(StubServer.accounts.byUuid(ana.getString("uuid")), "Harbour");
        video.ready = true;
        return video;
    }

    private static void stroke(View canvas) {
        // One gesture: down at (10,10), a move to (60,40) 10 ms later and up at (90,80) after 20
        // ms. All three share the down time t, so they read as one stroke.
        final long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 80, 0));
    }

    /** Saves the drawing and runs the upload it starts; returns the JPEG that was sent. */
    private static byte[] save(GalaxyNoteImageCommentActivity note, int done) throws Exception {
        // Choosing save must finish the activity at once; the JPEG it wrote is read before the
        // upload runs.
        shadowOf(note).clickMenuItem(R.id.menu_save_note);
        assertTrue(note.isFinishing());
        // The same path under the external storage directory is read for both comment and
        // thumbnail saves.
        final byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".com.quavilin/thumbnail.jpg").toPath());
        // The upload arrives as a queued service intent, taken through ResumableUploadTest and
        // started by hand.
        final Intent upload = ResumableUploadTest.nextServiceIntent();
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // done is the string resource of the success toast, which differs between comment and
        // thumbnail uploads.
        TestServer.idleUntil(() -> note.getString(done).equals(ShadowToast.getTextOfLatestToast()));
        return jpeg;
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aDrawingIsPostedAsAnImageComment() throws Exception {
        ownVideo();
        final GalaxyNoteImageCommentActivity note = Robolectric.buildActivity(GalaxyNoteImageCommentActivity.class,
                new Intent().putExtra("EXTRA_VIDEO_ID", video.id)).setup().get();
        stroke(note.findViewById(R.id.scanvas));
        assertTrue(note.findViewById(R.id.btn_undo).isEnabled());

        final byte[] jpeg = save(note, R.string.upload_comment_done);
        // The first stored comment must be the image comment for this video.
        final Store.Comment comment = StubServer.store.comments.get(0);
        assertEquals("image", comment.type);
        assertEquals(video, comment.video);
        // Byte equality shows the server holds exactly the JPEG that was written on save.
        assertArrayEquals(jpeg, served(comment.image));
    }

    @Test
    public void aDrawingOverTheThumbnailBecomesTheVideosThumbnail() throws Exception {
        ownVideo();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 32 by 18 ARGB bitmap, compressed to PNG, becomes the current thumbnail and also the
        // first entry of thumbs.
        Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        video.thumb = StubServer.store.addFile("image/png", png.toByteArray());
        video.thumbs.add(video.thumb);

        // With the thumbnail URL set, the canvas gets the existing image before any stroke, which
        // the wait below checks.
        final GalaxyNoteImageCommentActivity note = Robolectric.buildActivity(GalaxyNoteImageCommentActivity.class,
                new Intent().putExtra("EXTRA_VIDEO_THUMBNAIL_URL", Store.fileUrl(video.thumb)).putExtra("EXTRA_VIDEO_ID", video.id))
                .setup().get();
        final SCanvasView canvas = (SCanvasView) note.findViewById(R.id.scanvas);
        // the current thumbnail is drawn under the strokes (the graphics shadows describe what a bitmap got)
        TestServer.idleUntil(() -> ShadowBitmap.visualize(canvas.getCanvasBitmap()).contains("Bitmap at"));
        stroke(canvas);

        final byte[] jpeg = save(note, R.string.upload_thumb_done);
        // Two thumbnails are expected: the seeded one and the upload, which must be appended and
        // made current.
        assertEquals(2, video.thumbs.size());
        // The cast unboxes the list entry, so assertEquals compares two numbers rather than an
        // Integer with an int.
        assertEquals((int) video.thumbs.get(1), video.thumb);
        assertArrayEquals(jpeg, served(Store.fileUrl(video.thumb)));
    }
}
