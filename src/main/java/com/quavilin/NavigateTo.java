/*
 * Static helpers that build Intents and start screens inside the app or profile pages in other
 * apps and on the web. Data travels as Intent extras under fixed string keys, so each key here
 * must match the one the target activity reads. Several methods turn a Comment, Video or LoopUser
 * into a partial User, so the profile screen gets a User object along with the uuid. Methods that
 * call startActivityForResult use fixed request codes, and the calling activity's onActivityResult
 * must check for those same codes.
 */
package com.quavilin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.activities.EditProfileActivity;
import com.quavilin.activities.EditVideoActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.SmileyPickerActivity;
import com.quavilin.activities.StaticPages;
import com.quavilin.activities.UserActivity;
import com.quavilin.activities.VideoCaptureActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Comment;
import com.quavilin.entities.LoopItemNewVideo;
import com.quavilin.entities.LoopUser;
import com.quavilin.entities.User;
import com.quavilin.entities.Video;
import com.quavilin.utils.ConnectionUtils;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;

public class NavigateTo {
    private static final String TAG = NavigateTo.class.getSimpleName();

    public static void about(Context ctx) {
        ctx.startActivity(new Intent(ctx, StaticPages.class));
    }

    /**
     * Sends an analytics event first, then opens MainActivity with the preview flag set to true.
     */
    public static void startPreview(Activity activity) {
        EasyTracker.getInstance(activity).send(MapBuilder.createEvent(Quavilin.TrackingEventCategory.USER.toString(),
                Quavilin.TrackingEventAction.PREVIEW.toString(), "started", 0L).build());
        activity.startActivity(new Intent(activity, MainActivity.class)
                .putExtra("com.quavilin.main_activity.PREVIEW", true));
        // Finishing the caller means Back from the preview does not return to it.
        activity.finish();
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if an instance of clazz is already in the task, the activities
     * above it are closed instead of a second copy being stacked on top.
     */
    public static void activity(Context ctx, Class clazz) {
        ctx.startActivity(new Intent(ctx, clazz).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public static void userProfile(Context context, User user) {
        context.startActivity(userProfileIntent(context, user));
    }

    /**
     * Returns the Intent without starting it, so the caller can start it later or pass it on. The
     * uuid extra and the full User extra are both set.
     */
    public static Intent userProfileIntent(Context context, User user) {
        return new Intent(context, UserActivity.class)
                .putExtra("com.quavilin.uuid", user.getUuid())
                .putExtra("com.quavilin.entities.User", user);
    }

    /**
     * Builds a placeholder User in which only uuid, username and picture carry real values. The
     * picture goes into two constructor positions, and every other field gets 0, false, an empty
     * string or "en".
     */
    public static Intent userProfileIntent(Context context, String uuid, LoopUser user) {
        final User convertedUser = new User(0,
                uuid,
                user.getUsername(),
                "", "",
                user.getPicture(), user.getPicture(), "", false, "", 0, "en");
        return new Intent(context, UserActivity.class)
                .putExtra("com.quavilin.uuid", uuid)
                .putExtra("com.quavilin.entities.User", convertedUser);
    }

    public static void userProfile(Context context, final String uuid, LoopUser user) {
        context.startActivity(userProfileIntent(context, uuid, user));
    }

    /**
     * Only the uuid extra is set here. The profile screen gets no User object and has nothing but
     * the uuid to work with.
     */
    public static void userProfile(Context context, final String uuid) {
        context.startActivity(new Intent(context, UserActivity.class).putExtra("com.quavilin.uuid", uuid));
    }

    public static void userProfile(Context context, Comment comment) {
        // Uses the same placeholder shape as the LoopUser conversion, taking the uuid, author and
        // avatar from the comment.
        User nearlyUser = new User(0,
                comment.getUUID(),
                comment.getAuthor(),
                "", "",
                comment.getAvatar(), comment.getAvatar(),
                "", false, "", 0, "en");
        context.startActivity(new Intent(context, UserActivity.class)
                .putExtra("com.quavilin.uuid", comment.getUUID())
                .putExtra("com.quavilin.entities.User", nearlyUser));
    }

    public static void userProfile(Context context, Video video) {
        // Unlike the other conversions, the filler values here are -1 and null instead of 0 and
        // empty strings. Code that reads the User extra therefore sees both forms.
        User almostUser = new User(-1, video.getUuid(), video.getAuthor(),
                null, null,
                video.getAvatar(), video.getAvatar(),
                null, false, null, -1, "en");
        context.startActivity(new Intent(context, UserActivity.class)
                .putExtra("com.quavilin.entities.User", almostUser)
                .putExtra("com.quavilin.uuid", video.getUuid()));
    }

    public static void channel(Context ctx, Channel c) {
        // This target reads its extra under "EXTRA_CHANNEL", not under a key with the package
        // prefix like the other screens.
        ctx.startActivity(new Intent(ctx, ChannelInfoActivity.class)
                .putExtra("EXTRA_CHANNEL", c));
    }

    /** Opens new video activity
     *
     * @param ctx context used for startActivity
     * @param loopItemNewVideo loop item whose video is shown
     */
    public static void videoInfo(Context ctx, LoopItemNewVideo loopItemNewVideo) {
        // A null item opens nothing. A non-null item is expected to return a non-null video,
        // because every field below is read from it.
        if (loopItemNewVideo != null) {
            // Copies the item's video into a new Video, with 0L and false in two fixed positions.
            // No autoplay extra is set on this path.
            Video video = new Video(
                    loopItemNewVideo.getVideo().getVideoId(),
                    0L,
                    loopItemNewVideo.getVideo().getAuthor(),
                    loopItemNewVideo.getVideo().getAvatar(),
                    loopItemNewVideo.getVideo().getGeotag(),
                    loopItemNewVideo.getVideo().getDuration(),
                    loopItemNewVideo.getVideo().getThumbnail(),
                    loopItemNewVideo.getVideo().getUuid(),
                    false,
                    loopItemNewVideo.getVideo().getTitle());
            ctx.startActivity(new Intent(ctx, VideoInfoActivity.class).putExtra("com.quavilin.entities.Video", video));
        }
    }

    /** Opens new video activity
     *
     * @param ctx context used for startActivity
     * @param video object
     */
    public static void videoInfo(Context ctx, Video video) {
        videoInfo(ctx, video, false);
    }

    public static void videoInfo(Context ctx, Video video, boolean autoplay) {
        // A null video is ignored and nothing is opened.
        if (video != null) {
            ctx.startActivity(new Intent(ctx, VideoInfoActivity.class)
                    .putExtra("com.quavilin.entities.Video", video)
                    .putExtra("com.quavilin.video_info.AUTOPLAY", autoplay));
        }
    }

    /**
     * No Video extra is set here. The activity receives the whole list plus a video id as separate
     * extras, and unlike the single-video variants there is no null check.
     */
    public static void videoInfo(Context ctx, ArrayList<Video> playlist, int videoId, boolean autoplay) {
        ctx.startActivity(new Intent(ctx, VideoInfoActivity.class)
                .putExtra("com.quavilin.video_activity.PLAYLIST", playlist)
                .putExtra("com.quavilin.video_activity.VIDEO_ID", videoId)
                .putExtra("com.quavilin.video_info.AUTOPLAY", autoplay));
    }

    /**
     * Same as the variant above, plus a playlist title and a nested Intent that is stored as a
     * Parcelable extra.
     */
    public static void videoInfo(Context ctx, ArrayList<Video> playlist, int videoId, String title, Intent more, boolean autoplay) {
        ctx.startActivity(new Intent(ctx, VideoInfoActivity.class)
                .putExtra("com.quavilin.video_activity.PLAYLIST", playlist)
                .putExtra("com.quavilin.video_activity.VIDEO_ID", videoId)
                .putExtra("com.quavilin.video_info.AUTOPLAY", autoplay)
                .putExtra("com.quavilin.video_activity.PLAYLIST_TITLE", title)
                .putExtra("com.quavilin.video_activity.PLAYLIST_MORE", more)
        );
    }

    public static void captureVideo(Activity ctx) {
        try {
            // The result arrives in the caller's onActivityResult with request code 1214.
            ctx.startActivityForResult(new Intent(ctx, VideoCaptureActivity.class),
                    1214);
        } catch (Exception e) {
            Log.w(TAG, "Unable to start camera capture activity", e);
            Toast.makeText(ctx, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void selectVideo(Activity ctx) {
        try {
            // The warning appears for any connection type other than WIFI. The picker still opens
            // afterwards.
            if(ConnectionUtils.getConnectionType(ctx) != ConnectionUtils.Type.WIFI) {
                Toast.makeText(ctx, R.string.video_upload_with_mobile_network_is_not_recommended, Toast.LENGTH_SHORT).show();
            }
            // Opens the system content picker for any video type. CATEGORY_OPENABLE limits the
            // choices to Uris that can be opened as a stream. The result comes back with request
            // code 1212.
            ctx.startActivityForResult(new Intent().
                    setType("video/*").
                    setAction(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE),
                    1212);
        } catch(Exception e) {
            Log.w(TAG, "Unable to select video", e);
            Toast.makeText(ctx, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
    }

    public static void editProfile(Context context) {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing EditProfileActivity forward instead of
        // creating a new one. The current user from UserUtil is passed under the activity's own
        // key.
        context.startActivity(new Intent(context, EditProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra(EditProfileActivity.USER, UserUtil.getUser()));
    }

    public static void smileys(Activity context) {
        // The result comes back with request code 3311.
        context.startActivityForResult(new Intent(context, SmileyPickerActivity.class), 3311);
    }

    public static void fbUser(Activity ctx, String userId) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + userId)));
        } catch(Exception e) {
            Log.d(TAG, "Facebook app is not installed, falling back to website", e);
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + userId)));
        }
    }

    public static void twUser(Activity ctx, User user) {
        if(!user.isTwitterUser()) throw new IllegalArgumentException("User is not twitter user");
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("twitter://user?screen_name=" + user.getUsername())));
        } catch(Exception e) {
            Log.d(TAG, "Twitter app is not installed, falling back to website", e);
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.twitter.com/" + user.getUsername())));
        }
    }

    public static void googleUser(Activity ctx, User user) {
        // Throws for non-Google users. This method has no app-or-web fallback; it always opens the
        // web URL built from the Google id.
        if(!user.isGoogleUser()) throw new IllegalArgumentException("User is not g+ user");
        ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://plus.google.com/" + user.getGoogleId() + "/posts")));
    }

    public static void upload(Context context, Uri uri) {
        // The video Uri travels as the Intent's data, not as an extra.
        context.startActivity(new Intent(context, EditVideoActivity.class).setData(uri));
    }
}
