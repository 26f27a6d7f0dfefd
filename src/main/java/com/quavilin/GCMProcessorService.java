/*
 * Turns incoming push-message intents into status-bar notifications or in-app broadcasts.
 * onStartCommand maps the "type" extra to a NotificationType and parses the "json" extra for types
 * that carry a payload. Each branch then builds the notification text and a target activity intent
 * and passes them to sendNotification. The overload that takes an image URL first loads that
 * picture through ImageLoader; its ImageLoading listener calls the plain overload once loading
 * succeeds, fails or is cancelled. The plain overload wraps the target in a LandingActivity
 * intent, lets in-app receivers suppress the notification, posts it under one shared id (so each
 * new one replaces the last) and releases the caller's wake lock.
 */
package com.quavilin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.activities.LandingActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.MyLoopActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.adapters.MyLoopAdapter;
import com.quavilin.entities.Channel;
import com.quavilin.entities.LoopItemFollow;
import com.quavilin.entities.LoopUser;
import com.quavilin.entities.User;
import com.quavilin.entities.Video;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("HardCodedStringLiteral")
public class GCMProcessorService extends Service {
    private static final String TAG = GCMProcessorService.class.getSimpleName();

    /**
     * Set in onCreate, which runs before any onStartCommand, and used only by sendNotification to
     * post.
     */
    private NotificationManager notManager;

    @Override
    public void onCreate() {
        notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no event to handle, so nothing is shown and the system is told not
        // to recreate the service for it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Never throws: a missing or unrecognised "type" becomes UNKNOWN, which reaches the
        // default branch and only releases the wake lock.
        NotificationType type = NotificationType.getNotificationType(intent.getStringExtra("type"));
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Received gcm event of type " + type);
        // Realtime events are forwarded silently and are not counted as received notifications in
        // analytics.
        if (type != NotificationType.REALTIME) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent(Quavilin.TrackingEventCategory.NOTIFICATION.toString(),
                type.toString(), "received", 0L).build());
        }
        // One builder is shared by all branches; a branch only adds content text, and
        // sendNotification later adds the click intent and, when a picture loads, the large icon.
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
            .setContentTitle(getString(R.string.app_name)).setAutoCancel(true).setOngoing(
                false).setPriority(NotificationCompat.PRIORITY_LOW).setSmallIcon(R.drawable.ic_logo);
        // Stays null for types outside the list below and when parsing the "json" extra throws.
        JSONObject jresponse = null;
        if (type == NotificationType.FOLLOW || type == NotificationType.NEWCHANNEL || type == NotificationType.NEWSUBSCRIBER || type == NotificationType.SUBSCRIPTIONUPDATE || type == NotificationType.LOOPMESSAGE || type == NotificationType.NEWVIDEO || type == NotificationType.NEWLIKE || type == NotificationType.NEWCOMMENT || type == NotificationType.FRIENDEXISTS || type == NotificationType.FRIENDREGISTERED) {
            try {
                // A parse failure is logged and leaves jresponse null.
                jresponse = EntitiesFactory.jsonObject(intent.getStringExtra("json"));
            } catch (IOException ioe) {
                Log.w(TAG, "Can't handle notification" + jresponse, ioe);
            }
        }

        switch (type) {
        case URL:
            // The "url" extra is opened with ACTION_VIEW, so any app that handles that URI can
            // open it; no picture is requested.
            notification.setContentText(intent.getStringExtra("txt"));
            sendNotification(notification,
                new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(intent.getStringExtra("url"))), intent,
                type);
            break;

        case REMINDER:
            notification.setContentText(getString(R.string.gcm_reminder));
            sendNotification(notification, new Intent(this, MainActivity.class), intent, type);
            break;

        case NEWCOMMENT:
        case NEWLIKE:
        case NEWVIDEO: {
            // The three types share one branch and differ only in the string resource, which is
            // formatted with the sender's username.
            final int notificationTextId;
            switch (type) {
            case NEWCOMMENT:
                notificationTextId = R.string.gcm_new_comment;
                break;
            case NEWLIKE:
                notificationTextId = R.string.gcm_new_like;
                break;
            default:
                notificationTextId = R.string.gcm_new_video;
                break;
            }
            if (jresponse != null) {
                try {
                    // Missing "user", "username" or "video" keys throw JSONException, so no
                    // notification is posted and the event is only logged.
                    final JSONObject juser = jresponse.getJSONObject("user");
                    final String username = juser.getString("username");
                    notification.setContentText(getString(notificationTextId, username));
                    final Video video = EntitiesFactory.video(jresponse.getJSONObject("video"));
                    sendNotification(notification,
                        new Intent(this, VideoInfoActivity.class).putExtra(Video.class.getName(), video), intent,
                        juser.optString("picture", ""), type);
                } catch (JSONException je) {
                    Log.w(TAG, "Unable to parse channel from notification related to video " + jresponse, je);
                }
            }
        }
        break;

        case FOLLOW: {
            if (jresponse != null) {
                try {
                    // The loop item is built from the raw intent extras rather than from
                    // jresponse; jresponse only decides whether the branch runs.
                    final LoopItemFollow item = EntitiesFactory.loopItem(intent.getExtras());
                    final LoopUser user = item.getUser();
                    notification.setContentText(getString(R.string.gcm_follow, user.getUsername()));
                    sendNotification(notification, NavigateTo.userProfileIntent(this, item.getSenderUuid(), user),
                        intent, user.getPicture(), type);
                } catch (JSONException | IOException ioe) {
                    Log.w(TAG, "Cant handle follow " + jresponse, ioe);
                }
            }
        }
        break;

        case LOOPMESSAGE: {
            if (jresponse != null) {
                try {
                    final JSONObject juser = jresponse.getJSONObject("user");
                    final String username = juser.getString("username");
                    notification.setContentText(getString(R.string.gcm_message_recieved, username));
                    // The loop item is passed to MyLoopActivity as a Parcelable extra under the
                    // ITEM key.
                    sendNotification(notification, new Intent(this, MyLoopActivity.class)
                            .putExtra("com.quavilin.myloop_activity.ITEM", (android.os.Parcelable) EntitiesFactory.loopItem(intent.getExtras())),
                        intent, juser.optString("picture", ""), type);
                } catch (JSONException | IOException je) {
                    Log.w(TAG, "Unable to parse channel from notification LOOPMESSAGE " + jresponse, je);
                }
            }
            break;
        }
        case NEWCHANNEL: {
            if (jresponse != null) {
                // The channel is read from the whole payload and the user from its nested "user"
                // object; the channel author is then replaced by that username so the text shows
                // it.
                final Channel channel = EntitiesFactory.channel(jresponse);
                try {
                    final User user = EntitiesFactory.user(jresponse.getJSONObject("user"));
                    channel.setAuthor(user.getUsername());
                    notification
                        .setContentText(getString(R.string.gcm_new_channel, channel.getAuthor(), channel.getTitle()));
                    sendNotification(notification, new Intent(this, ChannelInfoActivity.class)
                            .putExtra("EXTRA_CHANNEL", channel), intent, user.getChatPictureUrl(),
                        type);
                } catch (JSONException e) {
                    Log.w(TAG, "Unable to parse channel from notification NEWCHANNEL " + jresponse, e);
                }
            }
        }
        break;

        case NEWSUBSCRIBER: {
            if (jresponse != null) {
                final Channel channel = EntitiesFactory.channel(jresponse);
                try {
                    final User user = EntitiesFactory.user(jresponse.getJSONObject("user"));
                    notification.setContentText(getString(R.string.gcm_new_subscriber, user.getUsername(),
                        channel.getTitle()));
                    // The user is passed both as a whole object and by uuid under separate extras.
                    sendNotification(notification,
                        new Intent(this, UserActivity.class).putExtra(User.class.getName(), user)
                                .putExtra("com.quavilin.uuid", user.getUuid()), intent, user.getChatPictureUrl(),
                        type);
                } catch (JSONException e) {
                    Log.w(TAG, "Unable to parse channel from notification NEWSUBSCRIBER " + jresponse, e);
                }
            }
        }
        break;

        case SUBSCRIPTIONUPDATE: {
            if (jresponse != null) {
                try {
                    final Channel channel = EntitiesFactory.channel(jresponse.getJSONObject("channel"));
                    // The number of entries in "videos" picks the plural form and is also the
                    // second format argument; in English, 1 selects the "one" form and 3 the
                    // "other" form.
                    final int videosCount = jresponse.getJSONArray("videos").length();
                    final Intent launchChannel = new Intent(this, ChannelInfoActivity.class)
                            .putExtra("EXTRA_CHANNEL", channel);
                    notification.setContentText(getResources()
                            .getQuantityString(R.plurals.subscription_update, videosCount, channel.getAuthor(),
                                videosCount));
                    // Uses the channel thumbnail as the large icon instead of a user picture.
                    sendNotification(notification, launchChannel, intent, channel.getThumbnail(), type);
                } catch (JSONException e) {
                    Log.w(TAG, "Unable to parse channel from notification SUBSCRIPTIONUPDATE " + jresponse, e);
                }
            }
        }
        break;

        case FRIENDEXISTS: {
            final LoopUser user = new LoopUser(jresponse);
            // The wording variant is chosen by username length modulo the number of variants, so
            // the same user always gets the same text; for example, "anna" (length 4) with 3
            // variants picks index 1.
            notification.setContentText(getString(MyLoopAdapter.RES_FRIEND_EXISTS[
                    user.getUsername().length() % MyLoopAdapter.RES_FRIEND_EXISTS.length], user.getUsername()));
            sendNotification(notification, NavigateTo.userProfileIntent(this, user.getUuid(), user), intent,
                user.getPicture(), type);
            break;
        }

        case FRIENDREGISTERED: {
            // Picks a variant the same way from the friend-registered strings.
            final LoopUser user = new LoopUser(jresponse);
            notification.setContentText(getString(MyLoopAdapter.RES_FRIEND_REGISTERED[
                    user.getUsername().length() % MyLoopAdapter.RES_FRIEND_REGISTERED.length], user.getUsername()));
            sendNotification(notification, NavigateTo.userProfileIntent(this, user.getUuid(), user), intent,
                user.getPicture(), type);
            break;
        }

        case REALTIME:
            // A copy of the push intent is rebroadcast inside the app under the realtime action,
            // and no notification is shown.
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(intent).setAction("com.quavilin.action.GCM_REALTIME"));
            // Releases the wake lock that the starting receiver holds; the branches that post a
            // notification release it inside sendNotification instead.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            break;

        default:
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            break;
        }
        // The start mode returned comes from the base Service implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendNotification(NotificationCompat.Builder notificationBuilder, Intent intent, Intent originalIntent,
            String imageUrl, NotificationType eventType) {
        // The text "null" is treated the same as a missing URL, so the notification is posted
        // without a picture.
        if (imageUrl != null && !imageUrl.equals("null")) {
            // The requested size is the platform's large-icon dimension in pixels, so the loader
            // decodes a bitmap close to the size it will be shown at.
            final int pictureWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
            final int pictureHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
            final ImageSize imageSize = new ImageSize(pictureWidth, pictureHeight);
            // Loading is asynchronous: this method returns before anything is posted, and the
            // listener posts the notification later from its callback.
            ImageLoader.getInstance()
                    .loadImage(imageUrl, imageSize,
                        new ImageLoading(notificationBuilder, intent, originalIntent, eventType));
        } else {
            sendNotification(notificationBuilder, intent, originalIntent, eventType);
        }
    }

    private void sendNotification(NotificationCompat.Builder notificationBuilder, Intent intent, Intent originalIntent,
            NotificationType eventType) {
        // A tap opens LandingActivity, which receives the real target intent as an extra together
        // with the analytics category, the event name and the value "proceeded".
        final Intent container = new Intent(getApplicationContext(), LandingActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("com.quavilin.landing.ACTIVITY", intent).putExtra(
            "com.quavilin.main_activity.EVENT_CATEGORY", Quavilin.TrackingEventCategory.NOTIFICATION.toString()).putExtra(
            "com.quavilin.main_activity.EVENT_NAME", eventType.toString()).putExtra("com.quavilin.main_activity.EVENT_VALUE", "proceeded");
        // All notifications use request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent whose extras are replaced by the latest notification's, which matches the
        // single shared notification id.
        notificationBuilder
            .setContentIntent(PendingIntent.getActivity(this, 0, container, PendingIntent.FLAG_UPDATE_CURRENT));
        // A copy is broadcast so that changing its action leaves originalIntent intact for
        // completeWakefulIntent below.
        final Intent event = new Intent(originalIntent);
        // sendBroadcastSync runs the receivers before returning, and the check below reads that
        // same broadcast intent, so an in-app receiver can stop the notification by adding the
        // CANCEL extra to it.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(
            event.setAction("com.quavilin.myloop_activity.LOOP_EVENT_RECEIVED"));
        if (!event.hasExtra("com.quavilin.myloop_activity.CANCEL")) {
            try {
                // A SecurityException while posting is only logged, and the wake lock is still
                // released below.
                notManager.notify(R.id.notification, notificationBuilder.build());
            } catch (SecurityException e) {
                Log.i(TAG, "Failed to make notification", e);
            }
        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Notification was cancelled");
        }
        // Runs whether the notification was posted, suppressed or failed to post.
        WakefulBroadcastReceiver.completeWakefulIntent(originalIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private enum NotificationType {
        URL, REMINDER, NEWCOMMENT, FOLLOW, NEWVIDEO, LOOPMESSAGE, NEWCHANNEL, NEWSUBSCRIBER, SUBSCRIPTIONUPDATE, NEWLIKE, REALTIME, FRIENDREGISTERED, FRIENDEXISTS, UNKNOWN;

        /**
         * Matching ignores case under Locale.US so device locale can't change the result; for
         * example, "newlike" gives NEWLIKE, "foo" makes valueOf throw and gives UNKNOWN, and null
         * gives UNKNOWN without a lookup.
         */
        public static NotificationType getNotificationType(String typeName) {
            try {
                return (typeName == null) ? UNKNOWN : NotificationType.valueOf(typeName.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                Crashlytics.log(android.util.Log.WARN, TAG, "Unknown notification type " + typeName);
                return UNKNOWN;
            }
        }
    }

    /**
     * Holds what the plain sendNotification needs so it can run from any image-loader outcome;
     * each outcome except the start posts the notification exactly once.
     */
    private final class ImageLoading implements ImageLoadingListener {
        private final NotificationCompat.Builder notificationBuilder;
        private final Intent intent;
        private final Intent originalIntent;
        private final NotificationType eventType;

        private ImageLoading(NotificationCompat.Builder notificationBuilder, Intent intent, Intent originalIntent,
                             NotificationType eventType) {
            this.notificationBuilder = notificationBuilder;
            this.intent = intent;
            this.originalIntent = originalIntent;
            this.eventType = eventType;
        }

        @Override
        public final void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Failed to load image, proceeding without");
            sendNotification(notificationBuilder, intent, originalIntent, eventType);
        }

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The large icon is set only on success; the failure and cancel callbacks post the
            // notification without it.
            notificationBuilder.setLargeIcon(loadedImage);
            sendNotification(notificationBuilder, intent, originalIntent, eventType);
        }

        @Override
        public final void onLoadingCancelled(String imageUri, View view) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Image loading canceled");
            sendNotification(notificationBuilder, intent, originalIntent, eventType);
        }
    }
}
