/*
 * Runs VideoUploadService's upload from its create Intent to a finished, paused or failed video,
 * checking the store, the served file and notification 7 on the way. create builds one service and
 * fires the create Intent; the service then queues its own upload Intent, which tests pull out
 * through nextServiceIntent and run on that same instance. ChunkProxy sits in front of the API by
 * pointing the quavilin.api.url property at a local HttpServer, so a test can forward, fail or
 * hold each range; tests that start one stop it in finally. videoFile, nextServiceIntent and
 * ChunkProxy are package-private and also used by EditVideoActivityTest.
 */
package com.quavilin.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.entities.Video;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The resumable upload as VideoUploadService runs it: video/create, then the file in ranges to
 * video/chunked_upload.json, with its notifications; then its branches.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumableUploadTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Set by create, so a test must call create before using it.
     */
    private VideoUploadService service;

    /** A file of random bytes, as a recorded or picked video would be. */
    static Uri videoFile(int size) throws Exception {
        // Random bytes make each file distinct, so a match in assertServed means the server holds
        // this file's content.
        final byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        final File file = File.createTempFile("VID_", ".mp4", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), bytes);
        // A file Uri, whose getPath assertServed and the failure test turn back into the File on
        // disk.
        return Uri.fromFile(file);
    }

    /** The next service that the app started, once background work has started one. */
    static Intent nextServiceIntent() throws Exception {
        // The one-slot array lets the lambda keep the Intent it pops, since captured locals must
        // be effectively final; each poll consumes an entry, so an Intent taken here is gone for
        // later calls.
        final Intent[] next = new Intent[1];
        TestServer.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        return next[0];
    }

    /** Sends video/create for the file as EditVideoActivity asks it (notification 7); returns the upload the service is then asked for. */
    private Intent create(Uri uri, Video details) throws Exception {
        // A fresh service each call, kept in the field; the upload Intent returned is run on this
        // same instance.
        service = Robolectric.buildService(VideoUploadService.class).create().get();
        service.onStartCommand(new Intent("com.quavilin.resumable.create", uri)
                .putExtra("com.quavilin.video_upload.VIDEO", details), 0, 7);
        final Intent upload = nextServiceIntent();
        assertEquals("com.quavilin.resumable.upload", upload.getAction());
        return upload;
    }

    private static Store.Video made() {
        // Assumes the store holds only the video this upload made, at index 0.
        return StubServer.store.videos.get(0);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String titleOf(int id) {
        final Notification n = notification(id);
        // Null while no notification has the id, which lets idleUntil poll before the first one is
        // posted.
        return n == null ? null : String.valueOf(shadowOf(n).getContentTitle());
    }

    private static void assertServed(Uri uri) throws Exception {
        // Fetches the stored file over HTTP from its URL and compares it with the local file byte
        // for byte.
        try (InputStream served = new URL(Store.fileUrl(made().file)).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(uri.getPath()).toPath()), served.readAllBytes());
        }
    }

    /**
     * Stands between the upload and the stand-in server: passes the first chunks on, then answers
     * 503 (holding the request until released, when told to hold); keeps each chunk's
     * Content-Range and the time (the app's clock) it came at.
     */
    static final class ChunkProxy {
        /**
         * Synchronized lists, since the server's thread appends while the test thread reads.
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        final List<Long> times = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Forwarded requests left; volatile because the test changes it while the handler thread
         * reads it. Each request decrements it, so it goes below zero once used up;
         * Integer.MAX_VALUE forwards everything from then on.
         */
        volatile int pass;
        volatile boolean hold;
        /**
         * The real API address is captured before the constructor overwrites the property.
         */
        private final String target = System.getProperty("quavilin.api.url");
        private final HttpServer http;

        ChunkProxy(int pass) throws Exception {
            this.pass = pass;
            // Port 0 lets the system pick a free port, read back below for the property.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            http.start();
            System.setProperty("quavilin.api.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/");
        }

        /**
         * Runs on the server's thread. Every request, forwarded or not, is logged with its
         * Content-Range and the app clock's uptime, and its body is read in full before any reply.
         */
        private void handle(HttpExchange exchange) throws java.io.IOException {
            ranges.add(exchange.getRequestHeaders().getFirst("Content-Range"));
            times.add(SystemClock.uptimeMillis());
            final byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = new byte[0];
            int status = 503;
            if (pass-- > 0) {
                // The request path starts with "/v1/", which target already ends with, so
                // substring(4) drops those four characters: "/v1/video/chunked_upload.json"
                // becomes target plus "video/chunked_upload.json".
                final HttpURLConnection c = (HttpURLConnection) new URL(target + exchange.getRequestURI().toString().substring(4)).openConnection();
                c.setDoOutput(true);
                // Only these three headers go on; the real status and body come back unchanged.
                for (String header : new String[] {"Content-Type", "Content-Range", "Session-ID"}) {
                    c.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
                }
                c.getOutputStream().write(body);
                status = c.getResponseCode();
                reply = c.getInputStream().readAllBytes();
            } else if (hold) {
                // held tells the test a request is waiting; the request then stays open with no
                // reply until release is counted down, after which it gets the 503.
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A length of -1 tells HttpServer there is no body, as with every 503 here.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        }

        void stop() {
            // Counting release down first lets a held handler reply before the server stops with
            // no delay.
            release.countDown();
            http.stop(0);
        }
    }

    /**
     * The 65400 ms duration is stored as 65 whole seconds, and the position comes from the Video
     * passed to create. Once the ranges are in, the video turns ready, its file matches the local
     * one, notification 7 reads completed and opens VideoInfoActivity on the new video's id, and
     * the service no longer holds the upload.
     */
    @Test
    public void aCreatedVideoIsSentInRangesAndBecomesAPlayableVideo() throws Exception {
        TestServer.signIn("uploader");
        final Uri uri = videoFile(250_000);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65400");
        final Video details = new Video();
        details.setCoordinates(48.85, 2.35);

        final Intent upload = create(uri, details);
        service.onStartCommand(upload, 0, 8);
        TestServer.idleUntil(() -> made().ready);
        assertEquals(65, made().duration);
        assertEquals(48.85, made().lat, 0);
        assertEquals(2.35, made().lng, 0);
        assertServed(uri);

        TestServer.idleUntil(() -> string(R.string.title_video_upload_completed).equals(titleOf(7)));
        final Intent watch = shadowOf(notification(7).contentIntent).getSavedIntent();
        assertEquals(VideoInfoActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(made().id, ((Video) watch.getParcelableExtra("com.quavilin.entities.Video")).getId());
        assertNull(service.getUpload(uri));
    }

    /**
     * Only create runs, with an empty Video, yet the store already has the duration and the
     * position from the file's ISO 6709 location string before any byte is sent.
     */
    @Test
    public void createSendsThePositionAndDurationTheFileCarries() throws Exception {
        TestServer.signIn("uploader");
        final Uri uri = videoFile(1000);
        final DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65400");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+48.8500+002.3500/");

        create(uri, new Video());
        assertEquals(65, made().duration);
        assertEquals(48.85, made().lat, 0);
        assertEquals(2.35, made().lng, 0);
    }

    /**
     * No assertion: the test passes if nothing throws. Idling the main looper delivers the
     * connectivity broadcast, the service is destroyed, and the clock then moves 3 s, past the
     * retry, so any retry left scheduled would run inside this test.
     */
    @Test
    public void aReconnectJustBeforeTheServiceEndsRetriesNothingAfterIt() throws Exception {
        TestServer.signIn("uploader");
        create(videoFile(1000), new Video());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        service.onDestroy();
        // the retry would have come 2 s after the reconnect
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * ChunkProxy(1) forwards the first 102400-byte range and answers 503 to the rest, so the
     * second range is tried five times before the upload pauses with 102400 bytes counted. Retry
     * from the paused notification, with every request forwarded, resends from byte 102400 and
     * then sends the last 45200 bytes, 204800 to 249999.
     */
    @Test
    public void fiveFailuresOfARangePauseTheUploadAndRetryGoesOnFromTheBytesHeld() throws Exception {
        TestServer.signIn("uploader");
        final Uri uri = videoFile(250_000);
        final Intent upload = create(uri, new Video());
        final ChunkProxy proxy = new ChunkProxy(1);
        try {
            service.onStartCommand(upload, 0, 8);
            TestServer.idleUntil(() -> string(R.string.title_video_upload_paused).equals(titleOf(7)));
            final String second = "bytes 102400-204799/250000";
            assertEquals(Arrays.asList("bytes 0-102399/250000", second, second, second, second, second), proxy.ranges);
            // waits of 2, 4, 8 and 16 s between the five tries
            for (int i = 2; i < 6; i++) {
                // times index 1 is the first try of the second range; for i from 2 to 5 the gap
                // must reach 1000 << (i - 1), that is 2000, 4000, 8000 and 16000 ms.
                final long wait = proxy.times.get(i) - proxy.times.get(i - 1);
                assertTrue("wait " + wait, wait >= 1000L << (i - 1));
            }
            assertEquals(UploadContext.STATUS.PAUSE, service.getUpload(uri).getStatus());
            assertEquals(102400, service.getUpload(uri).uploaded);

            // Raised before the retry, so every later range is forwarded whatever count was left.
            proxy.pass = Integer.MAX_VALUE;
            final Notification paused = notification(7);
            assertEquals(string(R.string.btn_video_upload_retry), paused.actions[0].title);
            service.onStartCommand(shadowOf(paused.actions[0].actionIntent).getSavedIntent(), 0, 9);
            TestServer.idleUntil(() -> made().ready);
            // Six requests were logged before the retry, so the ones after it start at index 6.
            assertEquals(Arrays.asList(second, "bytes 204800-249999/250000"), proxy.ranges.subList(6, proxy.ranges.size()));
            assertServed(uri);
        } finally {
            proxy.stop();
        }
    }

    /**
     * With the file's bytes changed, the upload must end failed: the message shows as the
     * notification text and in a toast, the notification opens MainActivity, the service drops the
     * upload, and the stored video never turns ready.
     */
    @Test
    public void aServerErrorOnTheLastRangeEndsTheUploadAsFailed() throws Exception {
        TestServer.signIn("uploader");
        final Uri uri = videoFile(250_000);
        final Intent upload = create(uri, new Video());
        // the file changes after create has sent its md5
        Files.write(new File(uri.getPath()).toPath(), new byte[250_000]);

        service.onStartCommand(upload, 0, 8);
        TestServer.idleUntil(() -> string(R.string.title_video_upload_failed).equals(titleOf(7)));
        final String message = "The file does not match the video created";
        assertEquals(message, String.valueOf(shadowOf(notification(7)).getContentText()));
        assertEquals(MainActivity.class.getName(), shadowOf(notification(7).contentIntent).getSavedIntent().getComponent().getClassName());
        TestServer.idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(service.getUpload(uri));
        assertFalse(made().ready);
    }
}
