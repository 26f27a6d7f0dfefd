/*
 * Uploads one video from a content URI to the server as a series of byte-range chunks and reports
 * progress through a notification and local broadcasts. run() works on a background thread: it
 * measures the file, picks a chunk size, then loops over the chunks. Each chunk goes through
 * sendFilePart, and the shared UploadContext's uploaded offset advances after it, which also lets
 * a later run resume from that offset. pause(), terminate() and retry() can be called from another
 * thread while run() is active: they change or keep the context's status and disconnect the
 * connection stored under postLock, so the chunk in flight fails and the loop reacts to the
 * status. After the loop, the result (all bytes sent, paused or neither) decides which final
 * notification and broadcast are sent.
 */
package com.quavilin.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.quavilin.R;
import com.quavilin.activities.EditVideoActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.Video;
import com.quavilin.migration.Result;
import com.quavilin.utils.ConnectionUtils;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.IOUtils;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class ResumableUploadTask implements Runnable {
    /**
     * Guards currentConnection, so a connection opened on run()'s thread and disconnected by
     * pause, terminate or retry on another thread is seen consistently.
     */
    private final Object postLock = new Object();
    private final UploadContext uploadContext;
    private final String uploadUrl;
    private final Handler handler;
    private final String mimeType;
    private final Context context;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Connection of the chunk being sent; sendFilePart sets it, and the control methods use it to
     * abort that chunk.
     */
    private HttpURLConnection currentConnection;
    private NotificationManager notificationMan;
    /**
     * Created in run() and reused for every progress and retry update, so it stays null until
     * run() reaches the upload stage; onRetry relies on it being set.
     */
    private NotificationCompat.Builder notificationBuilder;

    public ResumableUploadTask(UploadContext upload, Context appCtx, Handler handler) {
        final int videoId = upload.videoId;
        // Built once per task; every chunk posts to this same URL, and the Session-ID and
        // Content-Range headers tell the chunks apart.
        this.uploadUrl = QuavilinApi.getUrl("video/chunked_upload.json") + "?uuid=" + UserUtil.getUUID() + "&sign=" + UserUtil.getSign() + "&validate=1&id=" + videoId;
        this.uploadContext = upload;
        ContentResolver resolver = appCtx.getContentResolver();
        // The resolver's type for the URI becomes the Content-Type of every chunk; when the
        // provider reports none, MP4 is assumed.
        String mime = resolver.getType(upload.url);
        if (mime == null) {
            mime = "video/mp4";
        }
        this.mimeType = mime;
        this.context = appCtx;
        this.handler = handler;
        this.notificationMan = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Links the context back to this task so holders of the context can reach the control
        // methods; run() clears the link once all bytes are sent.
        this.uploadContext.setTask(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(appCtx);
    }

    public final void pause() {
        // Status is set before the disconnect, so when the aborted chunk throws in run(), the loop
        // sees a non-ACTIVE status and exits instead of retrying.
        uploadContext.setStatus(UploadContext.STATUS.PAUSE);
        synchronized (postLock) {
            if (currentConnection != null) {
                currentConnection.disconnect();
            }
        }
    }

    public final void terminate() {
        uploadContext.setStatus(UploadContext.STATUS.TERMINATE);
        synchronized (postLock) {
            if (currentConnection != null) {
                currentConnection.disconnect();
            }
        }

        // The broadcast and the notification removal happen here on the calling thread, because
        // run() sends nothing further for the TERMINATE status after its loop exits.
        broadcastManager.sendBroadcast(new Intent("com.quavilin.BROADCAST_UPLOAD_TERMINATED")
                .putExtra("com.quavilin.video_upload.STATUS", uploadContext));
        notificationMan.cancel(uploadContext.startId);

        toastMessage(context.getString(R.string.video_upload_terminated));
    }

    /**
     * Aborts only the current chunk and leaves the status alone, so run() still sees ACTIVE and
     * resends that chunk through its normal backoff.
     */
    public final void retry() {
        synchronized (postLock) {
            if (currentConnection != null) {
                currentConnection.disconnect();
            }
        }
    }

    @Override
    public final void run() {
        InputStream cis = null;
        try {
            final ContentResolver resolver = context.getContentResolver();
            // Opened read-only; its declared length becomes the total upload size, and the input
            // stream is created from it.
            final AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uploadContext.url, "r");
            //noinspection ConstantConditions
            final int size = Long.valueOf(afd.getLength()).intValue();
            // Without a known length there is no valid total for Content-Range, so the run stops
            // here and the outer catch removes the notification.
            if (size == AssetFileDescriptor.UNKNOWN_LENGTH) {
                throw new IOException("Unknown file length for file " + uploadContext.url);
            }

            // Chunk size is 100 KB on any connection but Wi-Fi. On Wi-Fi it is one hundredth of
            // the file, kept between 102400 and 3072000 bytes. A 52428800-byte file gives
            // 524288-byte chunks; a 419430400-byte file is capped at 3072000.
            int maxBufSize = 100 * 1024; //100kb
            final int connectionType = ConnectionUtils.getConnectionType(context);
            if (connectionType == ConnectionUtils.Type.WIFI) {
                maxBufSize = Math.min(Math.max(size / 100, maxBufSize), 3000 * 1024);
            }

            final int bufSize = maxBufSize;
            Crashlytics.log(android.util.Log.DEBUG, ResumableUploadTask.class.getSimpleName(), "Determined file size of " + uploadContext.url + " is " + size);
            // uploaded keeps whatever value the context carries, so a context from a paused run
            // resumes at its offset instead of at zero.
            uploadContext.size = size;
            uploadContext.setStatus(UploadContext.STATUS.ACTIVE);
            final PendingIntent pIntent = getEditUploadIntent(uploadContext);

            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setTicker(context.getString(R.string.constant_uploading))
                    .setContentTitle(context.getString(R.string.constant_uploading))
                    .setContentText(uploadContext.url.getLastPathSegment())
                    .setContentIntent(pIntent)
                    .setOngoing(true);

            // The first progress bar already shows any bytes uploaded earlier.
            notificationBuilder.setProgress(uploadContext.size, uploadContext.uploaded, false);
            Notification startNotification = notificationBuilder.build();
            broadcastManager.sendBroadcast(new Intent("com.quavilin.BROADCAST_UPLOAD_STARTED")
                    .putExtra("com.quavilin.video_upload.STATUS", uploadContext)
                    .putExtra("com.quavilin.upload_task.NOTIFICATION", startNotification));
            silentNotification(uploadContext.startId, startNotification);

            // The buffer is exactly one chunk long; the mark/reset replay in the loop depends on a
            // whole chunk fitting in it.
            cis = new BufferedInputStream(afd.createInputStream(), bufSize);

            // Skips the bytes the server already has; a short skip ends the run rather than
            // uploading from a wrong offset.
            if (cis.skip(uploadContext.uploaded) != uploadContext.uploaded) {
                throw new IOException("Unable to seek file to position " + uploadContext.uploaded);
            }

            // delay doubles before each sleep, so consecutive failures wait 2, 4, 8 and 16
            // seconds, and the fifth consecutive failure pauses the upload. Both values reset
            // after any successful chunk.
            int retry = 0;
            int delay = 1 * 1000;

            InputStream fis = null;
            int len = 0;
            String resp = "";
            final String fileName = uploadContext.url.getLastPathSegment();

            // Runs while the status is INITIAL, CREATE or ACTIVE and bytes remain. A successful
            // chunk continues, a failure while ACTIVE retries, and any other failure falls through
            // to the break.
            while (uploadContext.isInProgress()) {
                try {
                    // Cleared on each pass, so after the loop resp only holds the reply to the
                    // final chunk.
                    resp = "";
                    // A new bufSize-limited view is taken only for a new chunk, and the mark lets
                    // a failed chunk replay the same bytes through reset. When fewer than bufSize
                    // bytes remain, len is that shorter remainder.
                    if (fis == null) {
                        fis = ByteStreams.limit(cis, bufSize);
                        len = Math.min(uploadContext.size - uploadContext.uploaded, bufSize);
                        fis.mark(bufSize);
                    } else {
                        fis.reset();
                    }

                    // The end is inclusive: with uploaded 102400 and len 102400, the range is
                    // 102400-204799.
                    final int endIndex = uploadContext.uploaded + len - 1;
                    resp = sendFilePart(uploadContext, uploadContext.uploaded, endIndex, fis, fileName);
                    // The offset moves only after sendFilePart returns, so a chunk that throws is
                    // resent from the same position.
                    uploadContext.uploaded = uploadContext.uploaded + len;

                    {
                        final PendingIntent pendingIntent = getEditUploadIntent(uploadContext);
                        notificationBuilder.setContentIntent(pendingIntent);
                        notificationBuilder.setContentText(uploadContext.url.getLastPathSegment());
                        // Computed from the new offset: 524288 of 1048576 gives 50. When it rounds
                        // to 0, the title shows no percentage.
                        final int percent = Math.round((float) uploadContext.uploaded / uploadContext.size * 100);
                        String uploadingLabel = context.getString(R.string.constant_uploading);
                        if (percent > 0) {
                            uploadingLabel += " " + percent + "%";
                        }
                        notificationBuilder.setContentTitle(uploadingLabel);
                        notificationBuilder.setTicker(context.getString(R.string.constant_uploading));
                        notificationBuilder.setProgress(uploadContext.size, uploadContext.uploaded, false);
                        Notification notification = notificationBuilder.build();
                        silentNotification(uploadContext.startId, notification);

                        broadcastManager.sendBroadcast(new Intent("com.quavilin.BROADCAST_UPLOAD_PROGRESS")
                                .putExtra("com.quavilin.video_upload.STATUS", uploadContext)
                                .putExtra("com.quavilin.upload_task.NOTIFICATION", notification));
                    }

                    // Success resets the backoff and drops the chunk view, so the next pass reads
                    // new bytes.
                    retry = 0;
                    delay = 1 * 1000;
                    fis = null;
                    continue;
                } catch (Exception e) {
                    // Failures caused by pause() or terminate() arrive with a non-ACTIVE status
                    // and skip the retry branch; only failures while ACTIVE count toward the
                    // limit.
                    if (uploadContext.getStatus() == UploadContext.STATUS.ACTIVE) {
                        if (++retry != 5) {
                            Log.i(ResumableUploadTask.class.getSimpleName(), "VideoUploadService - connection error", e);
                            onRetry(retry);
                            delay *= 2;
                            SystemClock.sleep(delay);
                            continue;
                        }
                        // After the fifth consecutive failure the upload becomes paused, so the
                        // code after the loop shows the paused notification with retry and delete
                        // actions.
                        uploadContext.setStatus(UploadContext.STATUS.PAUSE);
                    }
                }
                break;
            }

            // Only a fully sent file gets its reply parsed; resp then holds the server's answer to
            // the last chunk.
            if (uploadContext.uploaded == uploadContext.size) {
                try {
                    if (resp == null || resp.length() == 0) {
                        toastMessage(context.getString(R.string.error_video_upload));
                    } else {
                        final Result result = new Result(resp);
                        // Any code other than 0, including a missing one that defaults to -1,
                        // counts as a rejection. The ongoing notification is replaced by a failure
                        // one, and an error broadcast carries the code and message.
                        if (result.optInt("code", -1) != 0) {
                            String message = result.optString("message", "");

                            final String title = context.getString(R.string.title_video_upload_failed);
                            final Intent viewIntent = new Intent(context.getApplicationContext(), MainActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Notification notification = new NotificationCompat.Builder(context)
                                    .setTicker(title)
                                    .setContentTitle(title)
                                    .setContentText(message)
                                    .setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setSmallIcon(R.drawable.ic_stat_done)
                                    .setAutoCancel(true)
                                    .build();
                            final Intent error = new Intent("com.quavilin.BROADCAST_UPLOAD_ERROR")
                                    .putExtra("com.quavilin.video_upload.STATUS", uploadContext)
                                    .putExtra("com.quavilin.video_upload.CODE", result.optInt("code", -1))
                                    .putExtra("com.quavilin.video_upload.MESSAGE", result.getMessage());
                            broadcastManager.sendBroadcast(error);
                            silentNotification(uploadContext.startId, notification);

                            toastMessage(message);
                        } else {
                            // On success, the reply's video object feeds the watch and edit
                            // actions of the completion notification.
                            final Video video = EntitiesFactory.video(result.getJSONObject("video"));
                            final Intent viewIntent = new Intent(context.getApplicationContext(), VideoInfoActivity.class)
                                    .putExtra("com.quavilin.entities.Video", video)
                                    .putExtra("com.quavilin.video_info.AFTER_UPLOAD", true)
                                    .putExtra("com.quavilin.video_activity.REMOVE_NOTIFICATION", uploadContext.startId);

                            final String title = context.getString(R.string.title_video_upload_completed);
                            final Intent editIntent = new Intent(context.getApplicationContext(), EditVideoActivity.class)
                                    .putExtra("com.quavilin.entities.Video", video)
                                    .putExtra("com.quavilin.upload_activity.REMOTE_NOTIFICATION", uploadContext.startId)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            final PendingIntent editPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, editIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            final PendingIntent viewPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                    .setTicker(title)
                                    .setContentTitle(title)
                                    .setContentText(context.getString(R.string.msg_upload_completed))
                                    .setContentIntent(viewPendingIntent)
                                    .setPriority(Notification.PRIORITY_MAX)
                                    .setAutoCancel(true)
                                    .addAction(R.drawable.ic_action_play_over_video, context.getString(R.string.btn_video_watch), viewPendingIntent)
                                    .addAction(R.drawable.abc_ic_ab_back_mtrl_am_alpha, context.getString(R.string.constant_edit), editPendingIntent)
                                    .setSmallIcon(R.drawable.ic_stat_done);

                            final Intent complete = new Intent("com.quavilin.BROADCAST_UPLOAD_COMPLETED")
                                    .putExtra("com.quavilin.video_upload.STATUS", uploadContext);
                            // Blocks until every registered receiver has handled the intent, which
                            // is what lets the extra check below see their changes.
                            broadcastManager.sendBroadcastSync(complete);
                            // a synchronous receiver may mark the intent to suppress the completion notification
                            if (!complete.hasExtra("com.quavilin.myloop_activity.CANCEL")) {
                                // A frame from the local file is scaled to the system large-icon
                                // size; any failure is logged, and the notification is posted
                                // without an icon.
                                MediaMetadataRetriever thumb = new MediaMetadataRetriever();
                                try {
                                    thumb.setDataSource(context, uploadContext.url);
                                    final Bitmap thumbBM = thumb.getFrameAtTime();
                                    if (thumbBM != null) {
                                        int width = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
                                        int height = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
                                        builder.setLargeIcon(Bitmap.createScaledBitmap(thumbBM, width, height, true));
                                    }
                                } catch (Exception e) {
                                    Log.i(ResumableUploadTask.class.getSimpleName(), "Failed retrieving video thumbnail " + uploadContext.url.getPath(), e);
                                } finally {
                                    try {
                                        thumb.release();
                                    } catch (IOException e) {
                                        Log.i(ResumableUploadTask.class.getSimpleName(), "Unable to release retriever", e);
                                    }
                                }

                                Notification notification = builder.build();
                                silentNotification(uploadContext.startId, notification);
                            } else {
                                // A receiver asked to suppress the completion notification, so the
                                // ongoing upload notification is removed instead.
                                notificationMan.cancel(uploadContext.startId);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is reported to the user as a generic upload
                    // error.
                    Log.w(ResumableUploadTask.class.getSimpleName(), "VideoUploadService - parsing: " + resp, e);
                    toastMessage(context.getString(R.string.error_video_upload));
                } finally {
                    // Runs on every outcome once all bytes are sent, including parse errors, so
                    // the context is always marked COMPLETE and detached from this task.
                    uploadContext.setStatus(UploadContext.STATUS.COMPLETE);
                    uploadContext.setTask(null);
                }
            } else if (uploadContext.getStatus() == UploadContext.STATUS.PAUSE) {
                final UploadContext pausedContext = uploadContext;
                broadcastManager.sendBroadcast(new Intent("com.quavilin.BROADCAST_UPLOAD_PAUSED")
                        .putExtra("com.quavilin.video_upload.STATUS", pausedContext));

                final String contentTitle = context.getString(R.string.title_video_upload_paused);
                final String contentText = context.getString(R.string.msg_video_upload_paused);
                // The retry action sends the current context, with its uploaded offset, back to
                // VideoUploadService. The delete action identifies the upload by its URI as the
                // intent data. FLAG_ONE_SHOT lets each action fire once.
                final Intent retryIntent = new Intent("com.quavilin.resumable.retry", null, context.getApplicationContext(), VideoUploadService.class)
                        .putExtra("com.quavilin.video_upload.CONTEXT", pausedContext);
                final PendingIntent retryPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, retryIntent, PendingIntent.FLAG_ONE_SHOT);

                final Intent terminateIntent = new Intent("com.quavilin.resumable.terminate", pausedContext.url, context.getApplicationContext(), VideoUploadService.class);
                final PendingIntent terminatePendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, terminateIntent, PendingIntent.FLAG_ONE_SHOT);
                Notification notification = new NotificationCompat.Builder(context)
                        .setTicker(contentTitle)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_stat_upload_paused)
                        .setContentIntent(getEditUploadIntent(uploadContext))
                        .addAction(R.drawable.ic_action_retry_upload, context.getString(R.string.btn_video_upload_retry), retryPendingIntent)
                        .addAction(R.drawable.ic_action_delete, context.getString(R.string.btn_delete), terminatePendingIntent)
                        .setAutoCancel(true)
                        .build();
                silentNotification(uploadContext.startId, notification);
            }
        } catch (IOException e) {
            Log.w(ResumableUploadTask.class.getSimpleName(), "VideoUploadService - error uploading file", e);
            notificationMan.cancel(uploadContext.startId);
        } finally {
            // Closes the file stream on every exit path.
            IOUtils.close(cis);
        }
    }

    /**
     * Shows the attempt count and switches the bar to indeterminate while run() sleeps before
     * resending the chunk.
     */
    private void onRetry(int retry) {
        String retryText = context.getResources().getQuantityString(R.plurals.template_upload_retry, retry, retry);
        notificationBuilder.setTicker(retryText);
        notificationBuilder.setContentText(retryText);
        notificationBuilder.setProgress(0, 0, true);

        silentNotification(uploadContext.startId, notificationBuilder.build());
    }

    /**
     * endIndex is an inclusive end index. For example, start 102400 and end 204799 stream exactly
     * 102400 bytes with Content-Range "bytes 102400-204799/<size>".
     */
    private String sendFilePart(UploadContext upload, int startIndex, int endIndex, InputStream is, String fileName) throws IOException {
        HttpURLConnection connection = null;
        final Closer closer = Closer.create();
        String resp;
        try {
            // Stored under the lock so a control method on another thread can disconnect this
            // exact connection while the body is written or the response is awaited.
            synchronized (postLock) {
                connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                currentConnection = connection;
            }

            connection.setDoOutput(true);
            // Fixed-length mode streams the body without holding it all in memory and sends the
            // chunk length as Content-Length; the stream must supply exactly that many bytes.
            connection.setFixedLengthStreamingMode(endIndex - startIndex + 1);

            // One-minute connect and read timeouts; a timeout throws, and run() counts it as one
            // failed attempt.
            connection.setConnectTimeout(1000 * 60);
            connection.setReadTimeout(1000 * 60);

            connection.setRequestProperty("Content-Type", mimeType);
            connection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            connection.setRequestProperty("Session-ID", upload.sessionId);
            // The total after the slash lets the server recognise the last chunk, e.g. "bytes
            // 0-102399/1048576".
            connection.setRequestProperty("Content-Range", "bytes " + startIndex + "-" + endIndex + "/" + upload.size);

            // Read before getOutputStream, because HttpURLConnection refuses to return request
            // properties once it is connected.
            final Map<String, List<String>> map = connection.getRequestProperties();
            final OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());

            long len = ByteStreams.copy(is, outputStream);

            outputStream.flush();
            outputStream.close();

            Crashlytics.log(android.util.Log.DEBUG, ResumableUploadTask.class.getSimpleName(), String.format("Sent %d bytes of file %s", len, map));

            // 200 and 201 both mean the chunk was accepted; any other code throws, so run() treats
            // the chunk as failed and resends it.
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader reader = closer.register(new BufferedReader(new InputStreamReader(connection.getInputStream())));
                    resp = CharStreams.toString(reader);
                    break;
                default:
                    throw new RuntimeException("Server returned unknown response: " + connection.getResponseMessage());
            }
        } catch (Throwable e) {
            // Records the exception so that closing the reader cannot hide it, then rethrows it,
            // keeping IOException and unchecked types unchanged.
            throw closer.rethrow(e);
        } finally {
            closer.close();
            // Disconnects on success and on failure alike, releasing the connection after each
            // chunk.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return resp;
    }

    /**
     * The toast is posted to the handler instead of shown from the upload thread, because a toast
     * needs a Looper thread; any failure is only logged.
     */
    private void toastMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.i(ResumableUploadTask.class.getSimpleName(), "Error after video upload", e);
                }
            }
        });

    }

    /**
     * A SecurityException from posting is logged and swallowed, so a failed notification never
     * stops the upload.
     */
    private void silentNotification(int startId, Notification notification) {
        try {
            notificationMan.notify(startId, notification);
        } catch (SecurityException e) {
            Log.i(ResumableUploadTask.class.getSimpleName(), "Failed to make notification", e);
        }
    }

    /**
     * Opens the edit screen with the given context. Request code 0 with FLAG_CANCEL_CURRENT
     * replaces any earlier matching PendingIntent, so the new extras take effect.
     */
    private PendingIntent getEditUploadIntent(UploadContext upload) {
        final Intent intent = new Intent(this.context, EditVideoActivity.class)
                .putExtra("com.quavilin.video_upload.STATUS", upload);
        return PendingIntent.getActivity(this.context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
