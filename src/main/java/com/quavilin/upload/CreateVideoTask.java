/*
 * Prepares a video for upload by reading duration and location metadata from the file at
 * uploadContext.url, hashing its bytes with MD5, and registering it through a signed
 * "video/create" POST. On success it stores the returned id, marks the context CREATE, broadcasts
 * it and starts VideoUploadService with the resumable upload action carrying the same context. Any
 * IOException from hashing or the API call marks the context ERROR, broadcasts the error message
 * and posts a toast through the Handler. Metadata read failures do not abort; they leave zero
 * defaults in the request.
 */
package com.quavilin.upload;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.hash.HashCode;
import com.quavilin.R;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.Video;
import com.quavilin.migration.Result;
import com.quavilin.utils.IOUtils;
import com.quavilin.utils.Log;

import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateVideoTask implements Runnable {

    private static final String TAG = CreateVideoTask.class.getSimpleName();

    private final Context context;
    private final UploadContext uploadContext;
    private final Video video;
    private final LocalBroadcastManager broadcastManager;
    private final Handler handler;

    public CreateVideoTask(Context context, UploadContext uploadContext) {
        this.context = context;
        this.uploadContext = uploadContext;
        this.video = uploadContext.video;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        // Handler() binds to the looper of the constructing thread, so build this task on a thread
        // with a looper; the error toast is posted there.
        this.handler = new Handler();
    }


    @Override
    public void run() {
        try {
            // If metadata cannot be read, duration stays 0, so "duration" is sent as 0.
            final VideoInfo videoInfo = retrieveVideoInfo(uploadContext.url);
            final byte[] videoHash = calculateMd5Hash(uploadContext.url);

            final List<NameValuePair> videoCreateRequest = new ArrayList<NameValuePair>();
            videoCreateRequest.add(new BasicNameValuePair("md5", HashCode.fromBytes(videoHash).toString()));
            // Duration is a long in milliseconds, so the division truncates before Math.round sees
            // it, e.g. 12999 ms becomes 12.
            videoCreateRequest.add(new BasicNameValuePair("duration", String.valueOf(Math.round(videoInfo.duration / 1000))));

            // Coordinates stored on the Video entity take precedence over those parsed from the
            // file.
            if (video.hasCoordinates()) {
                videoInfo.lat = video.getLat();
                videoInfo.lng = video.getLng();
            }

            // Coordinates are sent only when both are nonzero, so a point with lat or lng exactly
            // 0 is sent without location.
            if (videoInfo.lat != 0 && videoInfo.lng != 0) {
                videoCreateRequest.add(new BasicNameValuePair("lat", String.valueOf(videoInfo.lat)));
                videoCreateRequest.add(new BasicNameValuePair("lng", String.valueOf(videoInfo.lng)));
            }

            // The request is signed before sending; the last argument matches the five attempts
            // named in the local-error log below.
            final Result result = QuavilinApi.call("video/create", "POST", QuavilinApi.sign(videoCreateRequest), 5);
            if (result.isError()) {
                if (result.isLocalError()) {
                    Crashlytics.log(android.util.Log.WARN, TAG, "Unable to create video in 5 attempts. What's wrong with this connection?!");
                } else {
                    Crashlytics.log(android.util.Log.WARN, TAG, "Unable to create video. Response: " + result);
                }
                // Throwing here routes the API failure into the shared error path in the catch
                // block.
                throw new IOException(result.getMessage());
            }

            // A response without "videoId" leaves the id as 0.
            uploadContext.videoId = result.optInt("videoId", 0);
            uploadContext.setStatus(UploadContext.STATUS.CREATE);
            // Listeners get the CREATE status before the upload service is started with the same
            // context.
            broadcastManager.sendBroadcast(new Intent("com.quavilin.BROADCAST_UPLOAD_CREATED").putExtra("com.quavilin.video_upload.STATUS", uploadContext));
            context.startService(new Intent(context, VideoUploadService.class)
                    .setAction("com.quavilin.resumable.upload")
                    .putExtra("com.quavilin.video_upload.CONTEXT", uploadContext));
        } catch (IOException e) {
            uploadContext.setStatus(UploadContext.STATUS.ERROR);
            broadcastManager.sendBroadcast(new Intent("com.quavilin.BROADCAST_UPLOAD_ERROR")
                    .putExtra("com.quavilin.video_upload.STATUS", uploadContext)
                    .putExtra("com.quavilin.video_upload.MESSAGE", e.getMessage()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.toast_cannot_upload, Toast.LENGTH_SHORT).show();
                }
            });

            Log.w(TAG, "Unable to create video", e);
        }
    }

    /**
     * Always returns a VideoInfo, never null; on any failure its fields keep their zero or null
     * defaults, or whatever was parsed before the failure.
     */
    private VideoInfo retrieveVideoInfo(Uri uri) {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        final VideoInfo result = new VideoInfo();

        try {
            mediaMetadataRetriever.setDataSource(context, uri);

            // The location key is only read on API levels from ICE_CREAM_SANDWICH_MR1 up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                result.location = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (result.location != null) {
                    // latitude comes first, longitude starts at the last sign character
                    final int pos = Math.max(result.location.lastIndexOf("+"), result.location.lastIndexOf("-"));
                    // Example: "+12.5-034.25/" gives pos 5, so lat is "+12.5" and lng is "-034.25"
                    // once the ISO 6709 terminator "/" is dropped;
                    // pos must be above 0 so the latitude part is not empty.
                    if (pos > 0) {
                        result.lat = Double.valueOf(result.location.substring(0, pos));
                        result.lng = Double.valueOf(result.location.substring(pos).replace("/", ""));
                    }
                }
            }

            // A missing duration makes Long.valueOf throw NumberFormatException, a
            // RuntimeException caught below, as are bad coordinate strings in Double.valueOf.
            result.duration = Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            Log.i(TAG, "Unable to get video info", e);
        } finally {
            try {
                // Release runs in finally so the retriever is freed on both success and failure.
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                Log.i(TAG, "Unable to release retriever", e);
            }
        }

        return result;
    }

    /**
     * Reads the whole content read-only through a digest stream and returns the 16-byte MD5, which
     * run hex-encodes via HashCode.
     */
    private byte[] calculateMd5Hash(Uri uri) throws IOException {
        byte[] videoHash;
        AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        DigestInputStream digestInputStream = null;

        try {
            try {
                digestInputStream = new DigestInputStream(assetFileDescriptor.createInputStream(), MessageDigest.getInstance("MD5"));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("Unable to calculate MD5 hash", e);
            }

            // reading the whole stream feeds the digest
            final byte[] buffer = new byte[2048];
            // Starting at 0 lets the loop run at least once; it stops when read returns -1 at end
            // of stream.
            int read = 0;
            while (read >= 0) {
                read = digestInputStream.read(buffer);
            }

            Crashlytics.log(android.util.Log.DEBUG, TAG, "Video hash is calculated");

            // Calling digest after the stream is drained covers every byte read.
            videoHash = digestInputStream.getMessageDigest().digest();
        } finally {
            IOUtils.close(digestInputStream);
        }

        return videoHash;
    }

    /**
     * Mutable holder filled by retrieveVideoInfo; run may overwrite lat and lng with the entity's
     * coordinates.
     */
    private static final class VideoInfo {

        private String location;
        private double lat;
        private double lng;
        private long duration;
    }
}
