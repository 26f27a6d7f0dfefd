/*
 * Drives EditVideoActivity under Robolectric through its three entry points and checks what
 * reaches StubServer's store. Each test signs in through TestServer, builds the screen from an
 * Intent (a file Uri, an Intent saved in a notification, or a parcelled Video), acts on its views
 * or menu, then waits on background work with TestServer.idleUntil. Uploads run by starting
 * VideoUploadService by hand with the Intents the app queued, read back through
 * ResumableUploadTest.nextServiceIntent. The second test uses ResumableUploadTest.ChunkProxy,
 * which redirects the API address while it runs, so its stop sits in finally.
 */
package com.quavilin.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.EditVideoActivity;
import com.quavilin.activities.LocationActivity;
import com.quavilin.entities.Video;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.EntitiesFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * EditVideoActivity's three modes: a new file to upload, an upload in progress, a video on the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {

    @Rule
    public final TestServer server = new TestServer();

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * Metadata is registered with the shadow retriever before the screen is built: 65400 ms shows
     * as 01:05 (65 whole seconds), the ISO 6709 string gives 48.85 and 2.35, and the 16 by 9 frame
     * at time 1 comes back as the thumbnail at its own size.
     */
    @Test
    public void aNewFileShowsItsDetailsAndIsUploadedWithThem() throws Exception {
        TestServer.signIn("ana");
        final Uri uri = ResumableUploadTest.videoFile(250_000);
        final DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65400");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+48.8500+002.3500/");
        final Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame);

        final EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class, new Intent().setData(uri)).setup().get();
        // The duration fills in asynchronously, so the test idles until it shows; the location and
        // thumbnail are read only after that.
        TestServer.idleUntil(() -> "01:05".equals(text(edit, R.id.edit_video_duration)));
        assertEquals(edit.getString(R.string.edit_video_position, 48.85, 2.35), text(edit, R.id.edit_video_location));
        final Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.edit_video_thumbnail)).getDrawable()).getBitmap();
        assertEquals(16, shown.getWidth());
        assertEquals(9, shown.getHeight());

        // The location click asks LocationActivity for a position with the UPDATE flag set. Its
        // result of 40.4, -3.7 replaces the file's 48.85, 2.35, which is why the server ends with
        // 40.4 and -3.7.
        edit.findViewById(R.id.edit_video_location).performClick();
        final ShadowActivity.IntentForResult map = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(LocationActivity.class.getName(), map.intent.getComponent().getClassName());
        assertTrue(map.intent.getBooleanExtra("com.quavilin.location_activity.UPDATE", false));
        shadowOf(edit).receiveResult(map.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.quavilin.location_activity.POSITION", new LatLng(40.4, -3.7)));
        ((TextView) edit.findViewById(R.id.edit_video_title)).setText("Sunday market");
        ((TextView) edit.findViewById(R.id.edit_video_description)).setText("Stalls at dawn");
        shadowOf(edit).clickMenuItem(R.id.action_edit_video_upload);

        // the service creates the video on the server, and the screen then saves its details
        final Intent create = ResumableUploadTest.nextServiceIntent();
        assertEquals("com.quavilin.resumable.create", create.getAction());
        // The test runs the create Intent on a service it builds itself, with start id 7.
        Robolectric.buildService(VideoUploadService.class).create().get().onStartCommand(create, 0, 7);
        // The emptiness check keeps get(0) from throwing before create lands; the title check
        // waits for the screen's save, which comes after.
        TestServer.idleUntil(() -> !StubServer.store.videos.isEmpty() && "Sunday market".equals(StubServer.store.videos.get(0).title));
        final Store.Video made = StubServer.store.videos.get(0);
        assertEquals("Stalls at dawn", made.description);
        assertEquals(40.4, made.lat, 0);
        assertEquals(-3.7, made.lng, 0);
    }

    /**
     * ChunkProxy(1) forwards the first 102400-byte range and holds the second, so the upload stays
     * in flight. Opened from the Intent saved in notification 7, the screen shows 40 percent:
     * 102400 of 250000 bytes is 40.96, shown as 40. Confirming the abort queues a terminate
     * Intent; running it shows the terminated toast, cancels the notification, drops the upload
     * and stops the service.
     */
    @Test
    public void anUploadInProgressShowsItsProgressAndAbortTerminatesTheRangeInFlight() throws Exception {
        TestServer.signIn("ana");
        final Uri uri = ResumableUploadTest.videoFile(250_000);
        final VideoUploadService service = Robolectric.buildService(VideoUploadService.class).create().get();
        service.onStartCommand(new Intent("com.quavilin.resumable.create", uri)
                .putExtra("com.quavilin.video_upload.VIDEO", new Video()), 0, 7);
        final Intent upload = ResumableUploadTest.nextServiceIntent();
        final ResumableUploadTest.ChunkProxy proxy = new ResumableUploadTest.ChunkProxy(1);
        proxy.hold = true;
        try {
            service.onStartCommand(upload, 0, 8);
            // Blocks until the proxy has the second range in hand, so the progress read below is
            // that of exactly one finished range.
            proxy.held.await();
            TestServer.idleUntil(() -> true);

            // opened from the progress notification
            final ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            final Intent status = shadowOf(notifications.getNotification(7).contentIntent).getSavedIntent();
            final EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class, status).setup().get();
            assertEquals(edit.getString(R.string.edit_video_uploaded, 40), text(edit, R.id.edit_video_status));

            // onAbortUpload is called directly with a null View; its dialog comes up
            // asynchronously, hence the wait before the positive button is clicked.
            edit.onAbortUpload(null);
            TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestServer.idleUntil(edit::isFinishing);
            final Intent terminate = ResumableUploadTest.nextServiceIntent();
            assertEquals("com.quavilin.resumable.terminate", terminate.getAction());
            service.onStartCommand(terminate, 0, 9);
            TestServer.idleUntil(() -> edit.getString(R.string.video_upload_terminated).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(notifications.getNotification(7));
            assertNull(service.getUpload(uri));
            assertTrue(shadowOf(service).isStoppedBySelf());
            // Releasing the held request lets the proxy answer 503; after a one-second sleep,
            // exactly two ranges means nothing more was sent once the upload was terminated.
            proxy.release.countDown();
            Thread.sleep(1000);
            assertEquals(2, proxy.ranges.size());
        } finally {
            proxy.stop();
        }
    }

    /**
     * Puts a ready video with two thumbnails in the store and opens the screen on its Video.
     * Picking grid item 1 and saving a new title must finish the screen with RESULT_OK, a result
     * Intent carrying the title and that thumbnail's file URL, and a store video updated to both.
     */
    @Test
    public void aVideoOnTheServerGetsANewTitleAndThumbnail() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        final Store.Video v = StubServer.store.addVideo(StubServer.accounts.byUuid(ana.getString("uuid")), "Old title");
        v.ready = true;
        // two thumbnails the video can show, the first shown
        v.thumbs.add(StubServer.store.addFile("image/jpeg", new byte[] {1}));
        v.thumbs.add(StubServer.store.addFile("image/jpeg", new byte[] {2}));
        v.thumb = v.thumbs.get(0);
        final Video video = EntitiesFactory.video(new JSONObject(StubServer.store.video(v, null).toString()));

        final EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class,
                new Intent().putExtra("com.quavilin.entities.Video", video)).setup().get();
        assertEquals("Old title", text(edit, R.id.edit_video_title));
        final GridView thumbnails = (GridView) edit.findViewById(R.id.edit_video_thumbnails);
        // The grid fills in the background; position 1 exists only once the adapter counts 2.
        TestServer.idleUntil(() -> thumbnails.getAdapter().getCount() == 2);
        thumbnails.getAdapter().getView(1, null, thumbnails).performClick();
        ((TextView) edit.findViewById(R.id.edit_video_title)).setText("New title");
        shadowOf(edit).clickMenuItem(R.id.action_edit_video_save);

        TestServer.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("New title", shadowOf(edit).getResultIntent().getStringExtra("com.quavilin.upload_activity.TITLE"));
        assertEquals(Store.fileUrl(v.thumbs.get(1)), shadowOf(edit).getResultIntent().getStringExtra("com.quavilin.upload_activity.THUMBNAIL"));
        assertEquals("New title", v.title);
        // The cast unboxes the list's Integer so the call resolves to the numeric assertEquals.
        assertEquals((int) v.thumbs.get(1), v.thumb);
    }
}
