/*
 * Shows one video on a screen that plays it inline or fullscreen, lists its comments, related
 * videos and an optional playlist, and lets the user comment, follow the author, like, share and
 * invite suggested friends. Five loaders, keyed 0 to 4, fetch the stream address, the video
 * record, share settings, comments and related videos, and onLoadFinished routes each result into
 * the views and fields that later handlers read. Playback goes through playVideo, which may run an
 * ad first according to the state value, then polls with videoCheckTask until the player reports a
 * duration. Impressions are reported at start, midpoint, pause and fullscreen changes. Realtime
 * updates arrive through onDataReceived while the screen is resumed, and in fullscreen a list
 * adapter that reports no rows leaves only the player header on screen.
 */
package com.quavilin.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.commonsware.cwac.merge.MergeAdapter;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.misavo.library.AdView;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;
import com.quavilin.Quavilin;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.adapters.AutocompleterAdapter;
import com.quavilin.adapters.CommentsListAdapter;
import com.quavilin.adapters.RelatedVideoListAdapter;
import com.quavilin.adapters.VideoPlaylistAdapter;
import com.quavilin.api.ApiTask;
import com.quavilin.api.CommentTask;
import com.quavilin.api.Impression;
import com.quavilin.api.QuavilinApi;
import com.quavilin.api.RealtimeSyncHelper;
import com.quavilin.api.ResultHandler;
import com.quavilin.api.SignedCall;
import com.quavilin.components.ImageView43Ratio;
import com.quavilin.components.QuavilinMediaController;
import com.quavilin.components.QuavilinVideoView;
import com.quavilin.entities.AbstractComment;
import com.quavilin.entities.Comment;
import com.quavilin.entities.MockFriend;
import com.quavilin.entities.Video;
import com.quavilin.fragments.dialog.DeleteVideoDialog;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.utils.AnimationHelper;
import com.quavilin.utils.ConnectionUtils;
import com.quavilin.utils.DeviceIdentifier;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.SmileyHelper;
import com.quavilin.utils.StringsUtil;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserHelper;
import com.quavilin.utils.UserUtil;
import com.quavilin.utils.VideoHelper;
import com.quavilin.utils.polling.RealtimeListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to view video
 */
public class VideoInfoActivity extends QuavilinActivity implements LoaderManager.LoaderCallbacks, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, RealtimeListener {

    static final String TAG = VideoInfoActivity.class.getSimpleName();

    /**
     * Related videos from loader 4. It is created in onCreate after the intent is handled, so
     * during that first pass prepareView finds it still null and skips its time offset.
     */
    private RelatedVideoListAdapter relatedVideosAdapter;

    /**
     * Comments adapter, filled by loader 3 and by realtime updates; it also owns the autocomplete
     * adapter that the comment box uses for mentions.
     */
    CommentsListAdapter commentsListAdapter;
    /**
     * Joins the playlist, comments, the footer view and related videos into one list under the
     * player header; setFullscreen decides whether any of those rows are shown.
     */
    private MergedFullscreenAdapter mergedAdapter;
    /**
     * Current video; null until an intent extra, saved state or loader 1 supplies it, and read by
     * the menu, navigation, toggle and invite handlers.
     */
    private Video video;
    private QuavilinVideoView videoView;
    /**
     * Id sent with every loader and API call; it stays 0 until showVideo or the VIDEO_ID extra
     * sets it, and showVideo finishes the activity for ids of 0 or less.
     */
    private int videoId;
    /**
     * The header holds the player, thumbnail and action buttons, and the footer holds the
     * comment-loading spinner and retry button; both are inflated in onCreate.
     */
    private View header, footer;
    /**
     * Stream address from loader 0; onRetryVideoLoad restarts that loader while this is still
     * null.
     */
    private Uri videoUrl;
    /**
     * Bound in prepareView; the mention listener and both submit paths read from and write into
     * it.
     */
    private AutoCompleteTextView commentEditBox;
    /**
     * Its checked state mirrors fullscreen mode: enterFullscreen and exitFullscreen keep it in
     * step, and onStart, toggleFullscreen and onSearchRequested read it.
     */
    private ToggleButton fullscreen;
    /**
     * Set only when the launch intent carries a playlist; null otherwise, which onWatchNext uses
     * to choose between playlist and related-video navigation.
     */
    private VideoPlaylistAdapter playlistAdapter;
    /**
     * Realtime sync for comments and view counts of videoId. It is parcelled into saved state and
     * re-attached with restoreState after recreation, started in onResume and stopped in onPause.
     */
    private RealtimeSyncHelper realtime;

    // Share permission keys
    private static final String[] permissions = {
            "fb_upload",
            "fb_view",
            "fb_comment",
            "tw_upload",
            "tw_view",
            "tw_comment"
    };
    /**
     * Server value for each permission key, filled by loader 2; the sharing menu item sends them
     * all back with only fb_view changed.
     */
    private HashMap<String, Integer> settings = new HashMap<>(permissions.length);
    // should be same as facebook settings
    private boolean isSharing;
    /**
     * True only between a fresh onCreate and the first onStart, so landscape auto-play happens
     * once and not on every return to this screen.
     */
    private boolean firstStart;
    /**
     * Set in onResume and cleared in onPause; onTrimMemory drops the player only while this is
     * false.
     */
    private boolean isVisible;
    /**
     * Action id returned by the watchHalf call; pause updates are sent only once it is known.
     */
    private String watchActionId;

    private View.OnClickListener addUsernameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String uuid = (String) v.getTag(R.id.tag_key_item_uuid);
            if (uuid != null && !uuid.equals(UserUtil.getUUID())) {
                String username = (String) v.getTag(R.id.tag_key_item_username);
                String oldCommentText = commentEditBox.getText().toString();
                // The username goes into the pattern unescaped, and the mention is skipped when
                // "@bob" already appears anywhere in the text.
                if (!oldCommentText.matches("(.)*@" + username + "(.)*")) {
                    commentEditBox.setText(oldCommentText + " @" + username + ",");
                }
                // The cursor moves to the end and the box takes focus even when no mention was
                // added.
                commentEditBox.setSelection(commentEditBox.getText().length());
                commentEditBox.requestFocus();
            }
        }
    };
    /**
     * Read once when the activity is constructed, so logging in or out later does not change it
     * for this screen.
     */
    private boolean isFacebookUser = UserUtil.isFbUser();
    /**
     * Main-thread handler for the start check, the delayed orientation release and the replay
     * animation; onStop removes only videoCheckTask from it.
     */
    private Handler videoHandler = new Handler();
    /**
     * Separate handler for the midpoint check, so it can repost its own runnable without touching
     * videoCheckTask.
     */
    private Handler midpointHandler = new Handler();

    /**
     * Check that video is started playing and render view as if it is
     */
    private Runnable videoCheckTask = new Runnable() {
        // Polls every 200 ms until the player reports a duration of zero or more. Then it shows
        // the controller, hides the thumbnail, play button and spinner, reports a view impression,
        // schedules the midpoint check and installs the pause listener.
        @Override
        public void run() {
            // A negative duration means the media is not prepared yet, so the else branch reposts
            // this task.
            if (videoView.getDuration() >= 0) {

                findViewById(R.id.controller).setVisibility(View.VISIBLE);
                RenderUtil.hide(VideoInfoActivity.this,
                        R.id.header_thumbnail,
                        R.id.play_button,
                        R.id.loading);

                // -1 leaves the seconds field empty; see trackImpression.
                trackImpression(Impression.VIEW, -1);

                // Halving the remaining time homes in on the midpoint. For a 60 s video started at
                // 0, the first check runs after 30 s; if playback lagged and the position is 25 s,
                // the next wait is (60-25)/2 = 17.5 s.
                midpointHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Recomputed on each run. Zero or less, meaning the position is at or past
                        // the end or calcPostDelay caught an exception, ends the checks without
                        // reporting a midpoint.
                        int middleDelay = calcPostDelay();
                        if (middleDelay > 0) {
                            // Integer division: a 59,999 ms video counts as half-watched from
                            // 29,999 ms.
                            if (videoView.getCurrentPosition() >= videoView.getDuration() / 2) {
                                trackImpression(Impression.MIDPOINT, -1);
                                // Only Facebook users get the watchHalf call, whose action id the
                                // later pause updates need.
                                if (isFacebookUser) {
                                    new SignedCall("video/watchHalf.json", "POST") {
                                        @Override
                                        protected void safeOnPostExecute(Result result) {
                                            // A missing action_id leaves null, which keeps pause
                                            // updates from being sent.
                                            watchActionId = result.optString("action_id", null);
                                        }
                                    }.executeInParallel("id", videoId,
                                            "start_time", new Date().getTime()
                                    );
                                }
                            } else {
                                // Removing before reposting keeps at most one pending copy of this
                                // check.
                                midpointHandler.removeCallbacks(this);
                                midpointHandler.postDelayed(this, middleDelay);
                            }
                        }
                    }
                }, calcPostDelay());

                // Installed once the video starts; each pause or resume the view reports becomes
                // an impression.
                videoView.setOnPauseListener(new QuavilinVideoView.OnPauseListener() {
                    @Override
                    public void onPause() {
                        // The same listener fires on resume, so isPlaying decides which impression
                        // type is sent.
                        trackImpression(videoView.isPlaying() ? Impression.RESUME : Impression.PAUSE, -1);
                        // Progress past the midpoint goes to the watch action in whole seconds
                        // when the video is paused; for example, a pause at 95,400 ms sends a
                        // duration of 95.
                        if (!videoView.isPlaying()
                                && videoView.getCurrentPosition() > videoView.getDuration() / 2
                                && watchActionId != null
                                && isFacebookUser) {
                            new ApiTask() {
                                @Override
                                protected void safeOnPostExecute(Result result) {
                                }
                            }.executeInParallel(
                                    "video/watchUpdate.json",
                                    "POST",
                                    "action_id", watchActionId,
                                    "duration", videoView.getCurrentPosition() / 1000
                            );
                        }
                    }
                });
            } else {
                // Checks again in 200 ms until the player is prepared.
                videoHandler.postDelayed(this, 200);
            }
        }

        // Half the remaining playback time in milliseconds. Exceptions from the player are logged
        // and give 0, which stops the midpoint checks.
        private int calcPostDelay() {
            int middleDelay = 0;
            try {
                middleDelay = (videoView.getDuration() - videoView.getCurrentPosition()) / 2;
            } catch (Exception e) {
                Log.d(TAG, "Something wrong happens on Video Info", e);
            }
            return middleDelay;
        }
    };

    // video quality
    private int sdQuality = 0;
    /**
     * Quality code sent to loader 0. onCreate resets it to 2 on extra-high-density screens and to
     * 1 otherwise, while sdQuality stays 0.
     */
    private int hdQuality = 2;
    /**
     * Starts at standard quality; a fresh onCreate picks hdQuality on Wi-Fi, saved state restores
     * the last value, and toggleQuality switches it.
     */
    private int currentQuality = sdQuality;

    // state
    private int state = VideoPlayerState.STOPPED;

    /**
     * Friends suggested by the last invite payload; each invite handler maps this list to ids or
     * usernames, and it is saved across recreation.
     */
    List<MockFriend> mockFriends = new LinkedList<>();

    /**
     * Playlist entry before the current video; set only in playlist mode, and read by onWatchPrev.
     */
    private Video prevVideo;
    /**
     * Video offered after completion: the next playlist entry, or else the first related video
     * from loader 4.
     */
    private Video nextVideo;

    /**
     * Ad address and type from loader 0, saved across recreation and read by playVideo while the
     * state is TO_PLAY_AD.
     */
    private String adUrl;
    private String adType;
    /**
     * Ad player for the zoomin ad type; its three listeners are registered in onCreate.
     */
    private AdView adView;

    /**
     * Once the ad has loaded, the thumbnail, play button and spinner are hidden and the ad starts.
     */
    private final VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent vpaidEvent) {
            RenderUtil.hide(VideoInfoActivity.this,
                    R.id.header_thumbnail,
                    R.id.play_button,
                    R.id.loading);
            adView.startAd();
        }
    };

    /**
     * After the ad ends, the video view returns and playVideo runs again; the state is AD by then,
     * so it moves to VIDEO and plays the video instead of another ad.
     */
    private final VPAIDEventListener onAdStopped = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent vpaidEvent) {
            videoView.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
            playVideo(null);
        }
    };

    /**
     * A failed ad is logged and then handled like a finished one, so the video still plays.
     */
    private final VPAIDEventListener onAdError = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent vpaidEvent) {
            Crashlytics.log(android.util.Log.WARN, TAG, "Unable to play ad " + vpaidEvent);
            videoView.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
            playVideo(null);
        }
    };

    /**
     * Sends the typed comment. It returns false when something was sent and true when the box was
     * empty; the editor listener inverts this, so Enter or Send is consumed only when a comment
     * went out.
     */
    private boolean submitComment(final EditText editText) {
        boolean result = true;
        String comment = editText.getText().toString();

        // Empty text sends nothing and leaves the keyboard open.
        if (comment.length() != 0) {
            // The box is cleared as soon as the request starts, so a repeated key press finds it
            // empty and sends nothing; it is cleared again on success.
            editText.setText("");
            final ViewGroup mockFriendsContainer = (ViewGroup) findViewById(R.id.mock_friends);
            // The third argument is true only while the mock_friends container has no child views.
            new CommentTask(this, video.getId(), mockFriendsContainer.getChildCount() == 0) {
                @Override
                protected void onSuccessfulComment(Result result) {
                    // The server's copy of the new comment goes to the top of the list.
                    commentsListAdapter.prependComment(result.optJSONObject("comment"));
                    editText.setText("");
                    // An invite in the response shows the suggested friends; a malformed payload
                    // or an unknown network hides the invite box instead.
                    if (result.has("invite")) {
                        try {
                            showInvite(result.getJSONObject("invite"));
                        } catch (JSONException | IllegalArgumentException e) {
                            Log.w(TAG, "Unable to parse invite", e);
                            findViewById(R.id.invite_friends_box).setVisibility(View.GONE);
                        }
                    }
                }
            }.execute(comment);

            RenderUtil.hideKeyboard(editText, this);
            result = false;
        }
        return result;
    }

    /**
     * Fills the invite box from the invite JSON: one equally weighted image per suggested friend,
     * a sentence with their usernames highlighted, and the invite button for the given network. It
     * throws JSONException for missing fields and IllegalArgumentException for a network other
     * than facebook, twitter or google, and the caller catches both.
     */
    private void showInvite(JSONObject invite) throws JSONException {
        JSONArray mockFriendsJson = invite.getJSONArray("friends");
        // An empty friends array leaves the box unchanged.
        if (mockFriendsJson.length() != 0) {
            String[] usernames = new String[mockFriendsJson.length()];
            int margins = RenderUtil.toPx(5, VideoInfoActivity.this);
            ViewGroup mockFriendsContainer = (ViewGroup) findViewById(R.id.mock_friends);
            // mockFriends is replaced by this payload's friends, so the invite handlers target
            // exactly these.
            mockFriends.clear();
            for (int i = 0; i < mockFriendsJson.length(); i++) {
                MockFriend mockFriend = EntitiesFactory.mockFriend(mockFriendsJson.getJSONObject(i));
                mockFriends.add(mockFriend);
                ImageView img = new ImageView(VideoInfoActivity.this);
                // A width of 0 with weight 1 shares the row equally; three friends get a third
                // each, minus 5 dp of margin on each side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(margins, 0, margins, 0);
                img.setLayoutParams(params);
                ImageLoader.getInstance().displayImage(
                        mockFriend.getThumbnail(),
                        img
                );
                mockFriendsContainer.addView(img);
                usernames[i] = mockFriend.getUsername();
            }
            // Example: usernames a and b give "a, b", which goes into the new_user_bug_me string.
            String mockUsernames = Joiner.on(", ").join(Arrays.asList(usernames));
            String bugText = getString(R.string.new_user_bug_me, mockUsernames);
            SpannableString content = new SpannableString(bugText);
            // The highlight span starts at the first occurrence of the joined names in the
            // formatted sentence.
            int start = bugText.indexOf(mockUsernames);
            content.setSpan(new TextAppearanceSpan(this, R.style.styleMociveBigGreen), start, start + mockUsernames.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ((TextView) findViewById(R.id.bug_me_text)).setText(content);
            View fbButton = findViewById(R.id.invite_fb_button);
            View gpButton = findViewById(R.id.invite_gp_button);
            View twButton = findViewById(R.id.invite_tw_button);
            // All three buttons are hidden first, so only this invite's network shows.
            fbButton.setVisibility(View.GONE);
            gpButton.setVisibility(View.GONE);
            twButton.setVisibility(View.GONE);
            String network = invite.getString("network");
            switch (network) {
                case "facebook":
                    fbButton.setVisibility(View.VISIBLE);
                    break;
                case "twitter":
                    twButton.setVisibility(View.VISIBLE);
                    break;
                case "google":
                    gpButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown social network " + network);
            }
            AnimationHelper.animatedShow(findViewById(R.id.invite_friends_box));
        }
    }

    /**
     * Opens the Facebook requests dialog addressed to the suggested friends. When it closes, with
     * or without an error, the invite box is hidden, and the invite is reported only when the
     * result carries a request id.
     */
    private void inviteFacebookFriends() {
        // Build dialog fragment
        Bundle params = new Bundle();
        // A live transformed view of mockFriends, read when the ids are joined and again when
        // trackInvited runs.
        final List<String> list = Lists.transform(mockFriends, new Function<MockFriend, String>() {
            @Override
            public String apply(MockFriend input) {
                return input.getId();
            }
        });
        params.putString("message", getString(R.string.watch_video_message));
        // Ids are joined with commas, for example "11,12".
        params.putString("to", Joiner.on(",").join(list));
        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        // An error skips tracking but still closes the invite box below.
                        if (error == null) {
                            // Get request id if user actually send some requests to friends
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                trackInvited("facebook", list);
                                Toast.makeText(getApplicationContext(),
                                        "Request sent",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        onCloseInvite(null);
                    }

                })
                .build();
        requestsDialog.show();
    }

    /**
     * Applies realtime updates in order and ignores them once the activity is finishing.
     * newcomment and dropcomment edit the comment list, viewlike updates the view count for this
     * video only, and newvideo reloads the screen through onNewIntent when the update is for the
     * current video. Unknown types are skipped, and a malformed entry is logged without stopping
     * the rest.
     */
    @Override
    public final void onDataReceived(JSONArray updates) {
        if (!isFinishing()) {
            for (int i = 0; i < updates.length(); i++) {
                try {
                    JSONObject update = updates.getJSONObject(i);
                    switch (update.getString("type")) {
                        case "newcomment":
                            commentsListAdapter.prependComment(update.optJSONObject("comment"));
                            break;
                        case "dropcomment":
                            // A missing comment_id becomes 0.
                            commentsListAdapter.removeComment(update.optInt("comment_id", 0));
                            break;
                        case "viewlike":
                            // This local videoId shadows the field; the comparison uses
                            // this.videoId.
                            int videoId = update.optInt("videoId", 0);
                            if (videoId == this.videoId) {
                                int views = update.optInt("views", 0);
                                TextView viewsBox = (TextView) findViewById(R.id.info_views);
                                viewsBox.setText(String.valueOf(views));
                            }
                            break;
                        case "newvideo":
                            // getInt throws for a missing videoId; the catch logs it and the loop
                            // continues.
                            if (update.getInt("videoId") == video.getId()) {
                                Video updatedVideo = EntitiesFactory.video(update);
                                // The new video is wrapped in an intent with the Video extra so
                                // onNewIntent passes it to showVideo; without AFTER_UPLOAD the
                                // regular info view is shown.
                                onNewIntent(new Intent().putExtra("com.quavilin.entities.Video", updatedVideo));
                            }
                            break;
                        default:
                            // skip this update
                            break;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "Unable to parse json object", e);
                }
            }
        }
    }

    /**
     * Routes each loader result by id: 0 stream address and ad, 1 video record, 2 share
     * permissions, 3 comments, 4 related videos. A JSON error inside a branch is logged and the
     * rest of that branch is skipped; an unknown id throws.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Result result = (Result) data;
        try {
            switch (loader.getId()) {
                case 0:
                    if (result.isError()) {
                        // Errors with code 121 produce no message. Any other error shows the retry
                        // button, the not-available image and the server message.
                        if (!result.isError(121)) {
                            RenderUtil.show(header, R.id.try_again);
                            RenderUtil.gone(header, R.id.header_progress_spinner);
                            ((ImageView) header.findViewById(R.id.header_thumbnail)).setImageResource(R.drawable.movie_not_available);
                            Toast.makeText(this, result.optString("message", ""), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        videoUrl = Uri.parse(result.optString("url", ""));
                        videoView.setVideoURI(videoUrl);
                        // An ad is queued only from the STOPPED state, so reloading the stream
                        // during playback, after a quality change or retry, queues no new ad.
                        if (!TextUtils.isEmpty(result.optString("adType", null)) && state == VideoPlayerState.STOPPED) {
                            state = VideoPlayerState.TO_PLAY_AD;
                            adUrl = result.optString("adUrl", "");
                            adType = result.optString("adType", "");
                        }
                    }
                    break;
                case 1:
                    if (result.isError()) {
                        // Codes 120 and 96 show the permission-denied title, hide the video data
                        // and rebuild the menu. 121 is silent as in loader 0, and any other code
                        // is reported and shown.
                        if (result.optInt("code", -1) == 120
                                ||
                                result.optInt("code", -1) == 96
                                ) {
                            findViewById(R.id.permission_denied_title).setVisibility(View.VISIBLE);
                            RenderUtil.gone(this, R.id.video_data, R.id.mine_video_info);
                            invalidateOptionsMenu();
                        } else if (result.optInt("code", -1) != 121) {
                            Quavilin.reportException(TAG, result);
                            Toast.makeText(this, result.optString("message", ""), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // After an upload, the regular info view replaces the author's panel once
                        // the full record arrives.
                        if (getIntent().hasExtra("com.quavilin.video_info.AFTER_UPLOAD")) {
                            findViewById(R.id.video_data).setVisibility(View.VISIBLE);
                            findViewById(R.id.mine_video_info).setVisibility(View.GONE);
                        }
                        // The full record replaces the video from the intent, with the liked and
                        // followed flags from the response.
                        video = EntitiesFactory.video(
                                result.optJSONObject("video"),
                                result.optBoolean("liked", false),
                                result.optBoolean("is_followed", false));
                        long currentTime = new Date().getTime();
                        // Offset between the device clock and the server time, which arrives in
                        // seconds. With the device at 1,000,500 ms and a server time of 1000 s,
                        // diff is 500 ms, which prepareView passes on for relative timestamps.
                        long diff = currentTime - result.optInt("time", 0) * 1000L;
                        prepareView(video, diff);
                        relatedVideosAdapter.setVideo(video);
                    }
                    break;
                case 2:
                    // A true return from reportException is treated as failure here and in loader
                    // 3.
                    if (Quavilin.reportException(TAG, result)) {
                        Toast.makeText(this, result.optString("message", ""), Toast.LENGTH_SHORT).show();
                    } else {
                        // Every permission key must be present, because getInt throws for a
                        // missing one and leaves the later keys unset.
                        JSONObject sharePermissions = result.getJSONObject("sharePermissions");
                        for (String key : permissions) {
                            settings.put(key, sharePermissions.getInt(key));
                        }
                        // Sharing counts as on when fb_view is 1; the rebuilt menu shows the start
                        // or stop item to match.
                        isSharing = sharePermissions.getInt("fb_view") == 1;
                        invalidateOptionsMenu();
                    }
                    break;
                case 3:
                    if (Quavilin.reportException(TAG, result)) {
                        footer.findViewById(R.id.header_progress_spinner).setVisibility(View.GONE);
                        footer.findViewById(R.id.try_again).setVisibility(View.VISIBLE);
                        Toast.makeText(this, result.optString("message", ""), Toast.LENGTH_SHORT).show();
                    } else {
                        // Success hides the loading view and hands the whole result to the
                        // adapter.
                        footer.findViewById(R.id.loading).setVisibility(View.GONE);
                        commentsListAdapter.add(result);
                    }
                    break;
                case 4:
                    if (result.isError()) {
                        // Local errors are logged at info level and server errors at warn; either
                        // way the next-video card is hidden.
                        if (result.isLocalError()) {
                            Crashlytics.log(android.util.Log.INFO, TAG, "Unable to load related video due to connection problems. Result: " + result);
                        } else {
                            Crashlytics.log(android.util.Log.WARN, TAG, "Unable to load related video for video " + videoId
                                    + " due to unknown problem. Result: "
                                    + result);
                        }
                        findViewById(R.id.controller_next_video).setVisibility(View.GONE);
                    } else {
                        JSONArray videos = result.getJSONArray("videos");
                        List<Video> related = new ArrayList<>(videos.length());
                        for (int i = 0; i < videos.length(); i++) {
                            related.add(EntitiesFactory.video(videos.getJSONObject(i)));
                        }
                        if (related.size() > 0) {
                            // The first related video becomes the next video only when none is set
                            // yet, for example by the playlist; otherwise every related video
                            // stays in the list.
                            if (nextVideo == null) {
                                nextVideo = related.remove(0);
                                prepareNextVideo(nextVideo);
                            }
                            relatedVideosAdapter.add(related);
                            // more tells the adapter whether the server has further related
                            // videos.
                            relatedVideosAdapter.hasMore(result.optBoolean("more", false));
                        } else {
                            findViewById(R.id.controller_next_video).setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown loader finished " + loader.getId());
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unable to deserialize response for video loader " + loader.getId() + ". Response " + result, e);
        }
    }

    /**
     * Builds the screen, then takes the video from the intent on a fresh start or from saved state
     * after recreation. If neither gives one, it falls back to loading by VIDEO_ID, and it
     * finishes when that fails too. The progress feature is requested before setContentView, as
     * the window API requires, and hdQuality becomes 2 on extra-high-density screens and 1
     * otherwise. Playlist controls, the merged adapter, notification removal and ad listeners are
     * set up after the video is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // progress
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // init state
        hdQuality = getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH ? 2 : 1;

        // init layout
        setContentView(R.layout.video_info_screen);

        // The comments list also hosts the player: the header is a non-selectable list header, so
        // it scrolls with the rows.
        ListView listView = (ListView) findViewById(R.id.comments);
        header = getLayoutInflater().inflate(R.layout.video_info_screen_header, listView, false);
        ((TextView) header.findViewById(R.id.header_title_in_list)).setTextColor(getResources().getColor(android.R.color.white));
        listView.addHeaderView(header, null, false);
        // The footer goes into the merged adapter rather than addFooterView, so it sits between
        // the comments and the related videos.
        footer = getLayoutInflater().inflate(R.layout.video_info_screen_footer, listView, false);
        // The footer's android.R.id.empty view is handed to the adapter as its empty indicator.
        commentsListAdapter = new CommentsListAdapter(this,
                new AutocompleterAdapter(this),
                footer.findViewById(android.R.id.empty),
                addUsernameListener
        );
        // The player lives inside the list header, and this activity receives its error and
        // completion callbacks.
        videoView = (QuavilinVideoView) header.findViewById(R.id.header_videoview);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);

        mergedAdapter = new MergedFullscreenAdapter();

        // restore instance state
        if (savedInstanceState == null) {
            firstStart = true;
            // A fresh start picks HD on Wi-Fi and standard quality on any other connection.
            currentQuality = ConnectionUtils.getConnectionType(this) == ConnectionUtils.Type.WIFI
                    ? hdQuality
                    : sdQuality;

            // Handles the launch intent the same way as a later one, which sets video and videoId
            // when the intent has a playlist or a Video extra.
            onNewIntent(getIntent());

            // Built after onNewIntent so the subscribed ids use the videoId it set; when none was
            // set, the VIDEO_ID branch below adds them.
            realtime = new RealtimeSyncHelper(this, this);
            realtime
                    .addArgument("comments", Integer.toString(videoId))
                    .addArgument("viewlike", Integer.toString(videoId));
        } else {
            // The restored sync object must be re-attached with restoreState before it is used.
            realtime = savedInstanceState.getParcelable("com.quavilin.video_activity.REALTIME");
            realtime.restoreState(this, this);
            currentQuality = savedInstanceState.getInt("com.quavilin.video_activity.CURR_QUALITY");
            mockFriends = savedInstanceState.getParcelableArrayList("com.quavilin.video_activity.MOCK_FRIENDS");
            // The state is saved as value minus one, so the index maps back; for example, a saved
            // 3 gives VIDEO.
            state = VideoPlayerState.values()[savedInstanceState.getInt("com.quavilin.video_activity.STATE")];
            adType = savedInstanceState.getString("com.quavilin.video_activity.AD_TYPE");
            adUrl = savedInstanceState.getString("com.quavilin.video_activity.AD_URL");
            video = savedInstanceState.getParcelable("com.quavilin.video_activity.VIDEO");
        }

        // Also reached when saved state held no video; in that case realtime is the restored
        // object and the VIDEO_ID arguments are added to it as well.
        if (video == null) {
            Crashlytics.log(android.util.Log.INFO, TAG, "Video was not loaded, retrying");
            // lets try to reload video on our own by its id
            if (getIntent().hasExtra("com.quavilin.video_activity.VIDEO_ID")) {
                videoId = getIntent().getIntExtra("com.quavilin.video_activity.VIDEO_ID", 0);
                // Ids of 0 or less finish the screen.
                if (videoId > 0) {
                    // Realtime sync was registered before the id was known.
                    realtime.addArgument("comments", Integer.toString(videoId))
                            .addArgument("viewlike", Integer.toString(videoId));
                    setProgressBarIndeterminate(true);

                    // The same loader set as showVideo; the ids match the branches in
                    // onCreateLoader and onLoadFinished.
                    LoaderManager loaderManager = getLoaderManager();
                    loaderManager.initLoader(1, Bundle.EMPTY, this);
                    loaderManager.initLoader(3, Bundle.EMPTY, this);
                    loaderManager.initLoader(0, Bundle.EMPTY, this);
                    loaderManager.initLoader(4, Bundle.EMPTY, this);

                    // Loader 2 starts only for Facebook users, whose menu needs the share
                    // permissions.
                    if (isFacebookUser) {
                        loaderManager.initLoader(2, Bundle.EMPTY, this);
                    }

                    // Hidden until prepareView, which runs with loader 1's result, shows it again.
                    findViewById(R.id.header_skipped_list_items).setVisibility(View.GONE);
                } else {
                    finish();
                }
            } else {
                Crashlytics.log(android.util.Log.ERROR, TAG, "No data in EXTRA_VIDEO extra neither EXTRA_VIDEO_ID");
                finish();
            }
        } else {
            // A video from the intent or from saved state is shown now; initLoader reuses loaders
            // that already exist for these ids, so calling this after onNewIntent does not restart
            // them.
            showVideo(video, getIntent().getBooleanExtra("com.quavilin.video_info.AFTER_UPLOAD", false));
        }

        // Playlist controls come only from the launch intent; getIntent still returns it after
        // later onNewIntent calls.
        if (getIntent().hasExtra("com.quavilin.video_activity.PLAYLIST")) {
            List<Video> playlist = getIntent().getParcelableArrayListExtra("com.quavilin.video_activity.PLAYLIST");
            Video videoToPlay = this.video;
            String title = getIntent().getStringExtra("com.quavilin.video_activity.PLAYLIST_TITLE");
            Intent more = getIntent().getParcelableExtra("com.quavilin.video_activity.PLAYLIST_MORE");
            playlistAdapter = new VideoPlaylistAdapter(this, title, more);

            playlistAdapter.add(playlist);
            // this.video was taken from this same playlist by onNewIntent.
            playlistAdapter.setCurrentVideo(videoToPlay);

            // position ends as the 1-based position of the current video, or as the list size if
            // the id is not in the list. For the third of five videos, the button reads 3/5,
            // prevVideo is index 1 and nextVideo is index 3.
            int position = 0;
            for (Video video : playlist) {
                position++;
                if (video.getId() == videoToPlay.getId()) {
                    break;
                }
            }
            ToggleButton playlistButton = (ToggleButton) findViewById(R.id.playlist_switcher);
            String playlistInfo = position + "/" + playlist.size();
            playlistButton.setTextOff(playlistInfo);
            playlistButton.setTextOn(playlistInfo);
            // ToggleButton refreshes its label in setChecked, so passing the current state applies
            // the new on and off texts.
            playlistButton.setChecked(playlistButton.isChecked());
            playlistButton.setVisibility(View.VISIBLE);

            if (position > 1) {
                findViewById(R.id.video_prev).setVisibility(View.VISIBLE);
                prevVideo = playlist.get(position - 2);
            }
            // When the id was not found, position equals the list size and the next button stays
            // hidden; otherwise the entry at index position follows, and its thumbnail is
            // preloaded into the next-video card.
            if (position != playlist.size()) {
                findViewById(R.id.video_next).setVisibility(View.VISIBLE);
                nextVideo = playlist.get(position);
                prepareNextVideo(nextVideo);
            }

        } else {
            findViewById(R.id.playlist_switcher).setVisibility(View.GONE);
        }

        // Created with the chosen video, which is still null when it is loaded by id; loader 1's
        // result then passes it in through setVideo.
        relatedVideosAdapter = new RelatedVideoListAdapter(this, video);
        if (playlistAdapter != null) {
            mergedAdapter.addAdapter(playlistAdapter);
        }
        // List order: playlist if any, then comments, the footer and related videos.
        mergedAdapter.addAdapter(commentsListAdapter);
        mergedAdapter.addView(footer);
        mergedAdapter.addAdapter(relatedVideosAdapter);


        listView.setAdapter(mergedAdapter);

        fullscreen = (ToggleButton) findViewById(R.id.fullscreen);

        Intent intent = getIntent();
        // A notification id in the intent is dismissed when this screen opens for it.
        if (intent.hasExtra("com.quavilin.video_activity.REMOVE_NOTIFICATION")) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(intent.getIntExtra("com.quavilin.video_activity.REMOVE_NOTIFICATION", 0));
        }

        // Signed-out users lose the bottom action buttons; exitFullscreen brings them back only
        // for signed-in users.
        if (!UserUtil.isUserLoaded()) {
            findViewById(R.id.video_action_buttons_bottom).setVisibility(View.GONE);
        }

        // The three events drive the ad flow: a loaded ad starts, and a stopped or failed ad hands
        // over to the video.
        adView = (AdView) findViewById(R.id.ad_player);
        adView.addEventListener("AdLoaded", onAdLoaded);
        adView.addEventListener("AdStopped", onAdStopped);
        adView.addEventListener("AdError", onAdError);

        Crashlytics.log(android.util.Log.DEBUG, TAG, "Playlist is " + findViewById(R.id.playlist_switcher).getVisibility());
    }

    /**
     * Builds the menu only once a video is known; until then it stays empty, and the loaders call
     * invalidateOptionsMenu after loading. Owner items depend on the video uuid, social and
     * sharing items on Facebook login and loader 2, the pen-comment item on the device and
     * ownership, and the location item on coordinates.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (video != null) {
            getMenuInflater().inflate(R.menu.video_info, menu);
            menu.setGroupVisible(R.id.menu_is_mine, Objects.equal(video.getUuid(), UserUtil.getUUID()));
            menu.setGroupVisible(R.id.menu_social, isFacebookUser);
            if (isFacebookUser) {
                menu.findItem(R.id.menu_stop_sharing).setVisible(isSharing);
                menu.findItem(R.id.menu_start_sharing).setVisible(!isSharing);
            }
            menu.findItem(R.id.menu_galaxy_note_comment)
                    .setVisible(isGalaxyNote() && video.getUuid().equals(UserUtil.getUUID()));
            menu.findItem(R.id.menu_location).setVisible(video.hasCoordinates());

            ShareActionProvider shareProvider = (ShareActionProvider) menu.findItem(R.id.menu_share_video)
                    .getActionProvider();
            // The share intent is rebuilt from the current video each time the menu is.
            shareProvider.setShareIntent(VideoHelper.getShareIntent(video, this));
        }
        return true;
    }

    /**
     * Handles menu actions; every branch except the default returns true. Edit and location start
     * activities with request codes 1215 and 1216, which onActivityResult reads back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_edit: {
                Intent editActivityIntent = new Intent(this, EditVideoActivity.class)
                        .putExtra("com.quavilin.entities.Video", video);
                startActivityForResult(editActivityIntent, 1215);
                break;
            }
            case R.id.menu_flag:
                VideoHelper.flagVideoDialog(this, video);
                break;
            case R.id.menu_location: {
                startActivityForResult(
                        new Intent(this, LocationActivity.class)
                                .putExtra("com.quavilin.location_activity.TITLE", video.getGeotag())
                                .putExtra("com.quavilin.location_activity.POSITION", new LatLng(video.getLat(), video.getLng())),
                        1216
                );
                break;
            }
            case R.id.menu_delete:
                // Deletion is left to the dialog, keyed by videoId.
                DeleteVideoDialog.show(getFragmentManager(), videoId);
                break;
            case R.id.menu_galaxy_note_comment:
                startActivity(
                        new Intent(this, GalaxyNoteImageCommentActivity.class)
                                .putExtra("EXTRA_VIDEO_THUMBNAIL_URL", video.getThumbnail())
                                .putExtra("EXTRA_VIDEO_ID", videoId)
                );
                break;
            case R.id.menu_start_sharing:
            case R.id.menu_stop_sharing: {
                // Params alternate key and value, starting with the uuid. With sharing on, fb_view
                // is sent as "0" and every other key keeps its value from loader 2.
                List<String> params = new ArrayList<>(permissions.length * 2);
                params.add("uuid");
                params.add(UserUtil.getUUID());
                for (String key : permissions) {
                    String value = String.valueOf(settings.get(key));
                    params.add(key);
                    if (key.equals("fb_view")) {
                        value = (isSharing ? "0" : "1");
                    }
                    params.add(value);
                }
                new SignedCall("user/setSharePermissions.json", "POST") {
                    @Override
                    protected void onPreExecute() {
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected void safeOnPostExecute(Result result) {
                        setProgressBarIndeterminateVisibility(false);
                        if (Quavilin.reportException(TAG, result)) {
                            Toast.makeText(VideoInfoActivity.this, result.optString("message", ""), Toast.LENGTH_LONG).show();
                        } else {
                            // The local flag flips only after the server accepts, and the menu is
                            // rebuilt to swap the start and stop items.
                            isSharing = !isSharing;
                            Toast.makeText(VideoInfoActivity.this,
                                    isSharing ? R.string.settings_activity_sharing_on : R.string.settings_activity_sharing_off,
                                    Toast.LENGTH_SHORT).show();
                            invalidateOptionsMenu();
                        }
                    }
                }.executeInParallel(params.toArray());
                break;
            }
            case R.id.menu_wipe_watch_list:
                // Shows progress while the request runs and a success message when it completes.
                new SignedCall("user/wipeWatch.json", "POST") {
                    @Override
                    protected void onPreExecute() {
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected void safeOnPostExecute(Result result) {
                        setProgressBarIndeterminateVisibility(false);
                        Toast.makeText(VideoInfoActivity.this,
                                R.string.success_wiped_watched_list,
                                Toast.LENGTH_SHORT).show();
                    }
                }.executeInParallel();
                break;
            case android.R.id.home:
                // Up navigation passes the author's uuid to the parent screen.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.putExtra("com.quavilin.uuid", video.getUuid());
                NavUtils.navigateUpTo(this, upIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Realtime sync runs only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        realtime.startSync();
    }

    /**
     * Pauses playback when leaving the screen; videoCheckTask is removed later, in onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        isVisible = false;
        realtime.stopSync();
    }

    /**
     * Opens the pen-comment screen with the video id only; the menu variant also passes the
     * thumbnail.
     */
    public void onPictureComment(View v) {
        startActivity(
                new Intent(this, GalaxyNoteImageCommentActivity.class)
                        .putExtra("EXTRA_VIDEO_ID", videoId)
        );
    }

    private static boolean isGalaxyNote() {
        return DeviceIdentifier.deviceName == DeviceIdentifier.DeviceName.GALAXY_NOTE;
    }

    /**
     * Picks the video to show from an intent. With a playlist extra, it shows the entry matching
     * VIDEO_ID, or the first entry when the id is 0 or not in the list, and an empty list finishes
     * the screen. With a Video extra it shows that video directly, and an intent with neither
     * leaves the current video in place.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("com.quavilin.video_activity.PLAYLIST")) {
            List<Video> playlist = intent.getParcelableArrayListExtra("com.quavilin.video_activity.PLAYLIST");
            if (playlist.size() == 0) {
                Crashlytics.log(android.util.Log.WARN, TAG, "Empty list of videos passed");
                Toast.makeText(this, R.string.error_index_playlist, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // This local videoId is captured by the predicate; the field is set from the video
                // that is found.
                int videoId = intent.getIntExtra("com.quavilin.video_activity.VIDEO_ID", 0);
                if (videoId != 0) {
                    try {
                        Predicate<Video> matchesId = new Predicate<Video>() {
                            @Override
                            public boolean apply(Video input) {
                                return input.getId() == videoId;
                            }
                        };
                        // Iterators.find throws NoSuchElementException when no entry matches,
                        // which drops to the first-entry fallback.
                        video = Iterators.find(playlist.iterator(), matchesId);
                        this.videoId = video.getId();
                        showVideo(video, false);
                        // Returns so the fallback below does not replace the match.
                        return;
                    } catch (NoSuchElementException e) {
                        Log.d(TAG, "Video to play is not found, falling back to first", e);
                    }
                }
                video = playlist.get(0);
                this.videoId = video.getId();
                showVideo(video, false);
            }
        } else if (intent.hasExtra("com.quavilin.entities.Video")) {
            Video video = intent.getParcelableExtra("com.quavilin.entities.Video");
            // AFTER_UPLOAD selects the author's panel instead of the regular info view.
            showVideo(video, intent.getBooleanExtra("com.quavilin.video_info.AFTER_UPLOAD", false));
        }
    }

    /**
     * Stores the video and starts its loaders, or finishes the screen for a null video or an id of
     * 0 or less. imAuthor chooses between the author's panel and the regular data view.
     * prepareView then fills the header from the data at hand with no clock offset, and the
     * loaders later replace it with server data.
     */
    private void showVideo(Video video, boolean imAuthor) {
        if (video == null) {
            Crashlytics.log(android.util.Log.ERROR, TAG, "No data in com.quavilin.Video serializable extra");
            finish();
        } else {
            this.video = video;
            videoId = video.getId();
            if (videoId <= 0) {
                finish();
            } else {
                if (imAuthor) {
                    findViewById(R.id.video_data).setVisibility(View.GONE);
                    findViewById(R.id.mine_video_info).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.video_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.mine_video_info).setVisibility(View.GONE);
                }
                prepareView(this.video, 0);
                // Loader ids as in onCreate: 1 record, 3 comments, 0 stream, 4 related, and 2
                // share settings for Facebook users.
                LoaderManager loaderManager = getLoaderManager();
                loaderManager.initLoader(1, Bundle.EMPTY, this);
                loaderManager.initLoader(3, Bundle.EMPTY, this);
                loaderManager.initLoader(0, Bundle.EMPTY, this);
                loaderManager.initLoader(4, Bundle.EMPTY, this);
                if (isFacebookUser) {
                    loaderManager.initLoader(2, Bundle.EMPTY, this);
                }
            }
        }
    }

    /**
     * Renders the video into the header and wires the comment box, list clicks, media controller
     * and action buttons. timeDiff is the device-minus-server clock offset in milliseconds, 0 when
     * no server time is known, and goes to relative timestamps and the list adapters. Listeners
     * are set with setters, so a repeated call replaces them instead of adding more.
     */
    private void prepareView(Video video, long timeDiff) {
        setProgressBarIndeterminateVisibility(false);
        findViewById(R.id.header_skipped_list_items).setVisibility(View.VISIBLE);
        // Without a title, the action bar title is cleared and the home icon setting stays as it
        // was.
        if (video.hasTitle()) {
            getActionBar().setTitle(video.getTitle());
            getActionBar().setDisplayShowHomeEnabled(false);
            ((TextView) findViewById(R.id.header_title)).setText(video.getTitle());
        } else {
            getActionBar().setTitle("");
        }
        if (video.getGeotag() != null) {
            getActionBar().setSubtitle(video.getGeotag());
        }
        invalidateOptionsMenu();

        // galaxy note comment
        findViewById(R.id.galaxy_note_comment)
                .setVisibility(isGalaxyNote() ? View.VISIBLE : View.GONE);
        ImageView headerThumbnail = ((ImageView) findViewById(R.id.header_thumbnail));
        // Loaded only while the view has no image, so later calls keep the one already shown.
        if (headerThumbnail.getDrawable() == null) {
            ImageLoader.getInstance().displayImage(
                    video.getThumbnail(),
                    headerThumbnail);
        }

        RenderUtil.Builder builder = new RenderUtil.Builder(this)
                .add(R.id.info_views, String.valueOf(video.getViews()))
                .add(R.id.info_duration, video.getDuration());

        // A time of 0 hides the last-time label.
        if (video.getTime() != 0) {
            long currentTime = new Date().getTime();
            // The video time, taken through getTime with the clock offset, is formatted relative
            // to the current device time.
            builder.add(R.id.info_last_time,
                    StringsUtil.getRelativeTimestamp(video.getTime(timeDiff), currentTime, this));
            RenderUtil.show(this, R.id.info_last_time);
        } else {
            RenderUtil.hide(this, R.id.info_last_time);
        }

        builder.render();

        // init activity and auto complete text view
        ToggleButton qualityToggle = (ToggleButton) header.findViewById(R.id.hd_switcher);
        // The HD toggle reflects currentQuality, which can differ from the default after a restore
        // or a toggle.
        qualityToggle.setChecked(currentQuality == hdQuality);

        TextView videoInfoAuthorTextView = (TextView) findViewById(R.id.video_author);
        String author = video.getAuthor();
        videoInfoAuthorTextView.setText(author);

        ImageView videoInfoAuthorAvatarImageView = (ImageView) findViewById(R.id.video_author_avatar);
        // A missing avatar URL hides the avatar view.
        if (video.getAvatar() == null) {
            videoInfoAuthorAvatarImageView.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(
                    video.getAvatar(),
                    videoInfoAuthorAvatarImageView,
                    ThumbnailHelper.USER_DISPLAY);
        }

        findViewById(R.id.smiley).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigateTo.smileys(VideoInfoActivity.this);
            }
        });

        // The author's name joins the mention suggestions for the comment box.
        AutocompleterAdapter autocompleterAdapter = commentsListAdapter.getAutocompleterAdapter();
        autocompleterAdapter.addUsername(author);

        commentEditBox = (AutoCompleteTextView) findViewById(R.id.comment_text_field);
        commentEditBox.setAdapter(autocompleterAdapter);

        commentEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send or Enter submits. The return is true, consuming the key, only when a
                // comment was sent, since submitComment returns false then; an empty box lets the
                // key through.
                return (actionId == EditorInfo.IME_ACTION_SEND ||
                        event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                        !submitComment(commentEditBox);
            }
        });

        // The button ignores submitComment's return value.
        findViewById(R.id.comment_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment(commentEditBox);
            }
        });

        ListView comments = (ListView) findViewById(R.id.comments);
        comments.setLongClickable(true);
        comments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows carry their comment in a view tag; the header, footer and other rows
                // without one are ignored.
                final AbstractComment abstractComment = (AbstractComment) view.getTag(R.id.tag_key_view);
                // Only plain comments react, so like groups and single likes are skipped. Tapping
                // your own comment offers deletion after confirmation, and tapping someone else's
                // opens that user's profile.
                if (abstractComment != null && abstractComment.isLikesGroup() == false &&
                        !(abstractComment.isLikesGroup() == false && ((Comment) abstractComment).isLike())) {
                    final Comment selected = (Comment) abstractComment;
                    if (selected.getUUID().equals(UserUtil.getUUID())) {
                        DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On success the row is removed locally; on failure the server
                                // message is shown.
                                new SignedCall("comment/delete.json", "POST") {
                                    @Override
                                    protected void safeOnPostExecute(Result result) {
                                        if (!result.isError()) {
                                            commentsListAdapter.removeComment(abstractComment.getId());
                                        } else {
                                            Toast.makeText(VideoInfoActivity.this,
                                                    result.optString("message", ""),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }.executeInParallel("id", abstractComment.getId());
                            }
                        };
                        (new AlertDialog.Builder(VideoInfoActivity.this))
                                .setMessage(getString(R.string.remove_Warning))
                                .setPositiveButton(android.R.string.ok, deleteDialogListener)
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()
                                .show();
                    } else {
                        NavigateTo.userProfile(VideoInfoActivity.this, selected);
                    }
                }
            }
        });

        // A long press flags another user's comment with a reason from the video_flag_options
        // array. Own comments and rows without a plain comment return false, leaving the press
        // unhandled.
        comments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final AbstractComment abstractComment = (AbstractComment) view.getTag(R.id.tag_key_view);
                boolean result = false;
                if (abstractComment != null && abstractComment.isLikesGroup() == false &&
                        !(abstractComment.isLikesGroup() == false && ((Comment) abstractComment).isLike())) {
                    final Comment selected = (Comment) abstractComment;
                    if (!selected.getUUID().equals(UserUtil.getUUID())) {
                        AlertDialog dialog = new AlertDialog.Builder(VideoInfoActivity.this)
                                .setTitle(R.string.video_flag_title)
                                .setItems(R.array.video_flag_options, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] items = getResources().getStringArray(R.array.video_flag_options);
                                        // The chosen index is checked against the array before the
                                        // request is sent.
                                        if (which < items.length) {
                                            new ApiTask() {
                                                @Override
                                                protected void onPreExecute() {
                                                    ModalDialog.show(getFragmentManager(), R.string.please_wait);
                                                }

                                                @Override
                                                protected void safeOnPostExecute(Result result) {
                                                    ModalDialog.dismiss(getFragmentManager());
                                                    Toast.makeText(VideoInfoActivity.this,
                                                            R.string.thank_you_for_flagging,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }.execute(
                                                    "comment/flag.json",
                                                    "POST",
                                                    "id", selected.getId(),
                                                    "reason", items[which],
                                                    "uuid", UserUtil.getUUID()
                                            );
                                            dialog.dismiss();
                                        }
                                    }
                                }).create();

                        dialog.show();
                        // Returning true consumes the long press, so no click follows it.
                        result = true;
                    }
                }
                return result;
            }
        });

        // prepare player and controller
        final QuavilinMediaController mc = new QuavilinMediaController(this, findViewById(R.id.header_player));
        // Each call attaches a new media controller, anchored to the player container and starting
        // hidden.
        mc.hide();
        videoView.setMediaController(mc);
        prepareButtons(video);

        // related video
        if (playlistAdapter != null) {
            // Both adapters are still null during the first call from onCreate; they get the
            // offset when loader 1's result runs this again.
            playlistAdapter.setTimeDiff(timeDiff);
        }

        if (relatedVideosAdapter != null) {
            relatedVideosAdapter.setTimeDiff(timeDiff);
        }
    }

    /**
     * Shows the follow and like buttons to a signed-in user viewing someone else's video, hides
     * them for the user's own video, and swaps in the login prompt for signed-out users. The
     * toggles are set from the video's followed and liked flags, so the toggle handlers call this
     * again after changing those flags.
     */
    @SuppressLint("WrongViewCast")
    private void prepareButtons(Video video) {
        if (!UserUtil.isUserLoaded()) {
            header.findViewById(R.id.video_action_buttons).setVisibility(View.GONE);
            header.findViewById(R.id.video_controls_login_wrapper).setVisibility(View.VISIBLE);
        } else {
            // Ownership is compared with Guava's null-tolerant equal on the uuids.
            final boolean isVideoMine = Objects.equal(video.getUuid(), UserUtil.getUUID());
            int visibility = isVideoMine ? View.GONE : View.VISIBLE;
            header.findViewById(R.id.video_action_buttons_divider).setVisibility(visibility);
            header.findViewById(R.id.video_action_buttons).setVisibility(visibility);
            ((ToggleButton) header.findViewById(R.id.follow)).setChecked(video.isFollowed());
            ((ToggleButton) header.findViewById(R.id.looop)).setChecked(video.isLiked());
        }
    }

    /**
     * Realtime fetch failures are only logged.
     */
    @Override
    public final void onError(Result res) {
        Crashlytics.log(android.util.Log.INFO, TAG, "Failed to fetch realtime result: " + res);
    }

    /**
     * Handles the result of a follow or unfollow request: it re-enables the button and, on
     * success, stores the new followed flag, redraws the buttons and shows the toast.
     */
    private final class FollowToggleHandler implements ResultHandler {

        private final View button;
        private final String resultToast;
        private final boolean resultFollowed;

        private FollowToggleHandler(View button, String resultToast, boolean resultFollowed) {
            this.button = button;
            this.resultToast = resultToast;
            this.resultFollowed = resultFollowed;
        }

        /**
         * On failure the server message is shown and the button is enabled again.
         */
        @Override
        public void onError(Result result) {
            Toast.makeText(VideoInfoActivity.this, result.optString("message", ""), Toast.LENGTH_LONG).show();
            button.setEnabled(true);
        }

        @Override
        public void onResult(Result result) {
            // Nothing is updated once the activity is finishing.
            if (!isFinishing()) {
                Toast.makeText(VideoInfoActivity.this, resultToast, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
                video.setFollowed(resultFollowed);
                prepareButtons(video);
            }
        }
    }

    /**
     * Disables the toggle until the request answers; its checked state after the tap picks follow
     * or unfollow and the toast text.
     */
    public void onFollowToggle(View v) {
        v.setEnabled(false);
        if (((ToggleButton) v).isChecked()) {
            UserHelper.follow(
                    String.valueOf(video.getUuid()),
                    new FollowToggleHandler(
                            v,
                            getString(R.string.now_following_x, video.getAuthor()),
                            true
                    )
            );
        } else {
            UserHelper.unfollow(
                    String.valueOf(video.getUuid()),
                    new FollowToggleHandler(
                            v,
                            getString(R.string.no_longer_following_x, video.getAuthor()),
                            false
                    )
            );
        }
        v.requestLayout();
    }

    /**
     * Like-request counterpart of FollowToggleHandler; unlike it, onResult updates the views even
     * while the activity is finishing.
     */
    private final class LoopToggleHandler implements ResultHandler {

        private final View button;
        private final boolean resultLiked;

        private LoopToggleHandler(View button, boolean resultLiked) {
            this.button = button;
            this.resultLiked = resultLiked;
        }

        @Override
        public void onResult(Result result) {
            button.setEnabled(true);
            video.setLiked(resultLiked);
            prepareButtons(video);
        }

        @Override
        public void onError(Result result) {
            button.setEnabled(true);
            Toast.makeText(VideoInfoActivity.this, result.optString("message", ""), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The checked state after the tap is the wanted liked value, handed to the handler so a
     * success can store it.
     */
    public void onLoopToggle(View v) {
        v.setEnabled(false);
        boolean isLiked = ((ToggleButton) v).isChecked();
        ResultHandler handler = new LoopToggleHandler(v, isLiked);
        if (isLiked) {
            VideoHelper.loopVideo(video.getId(), handler);
        } else {
            VideoHelper.unloopVideo(video.getId(), handler);
        }
        v.requestLayout();
    }

    public void onAuthorClick(View v) {
        NavigateTo.userProfile(this, video);
    }

    /**
     * Unchecked collapses the playlist; this button is visible only when a playlist was passed.
     */
    public void onTogglePlaylist(View v) {
        ToggleButton playlist = (ToggleButton) v;
        playlistAdapter.setCollapsed(!playlist.isChecked());
    }

    /**
     * Without a playlist, the next related video opens and this screen is not finished. With one,
     * the playlist copy goes to a new screen positioned at the next id, and this one finishes.
     */
    public void onWatchNext(View v) {
        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.WATCH, "next");
        if (playlistAdapter == null) {
            NavigateTo.videoInfo(this, nextVideo, true);
        } else {
            NavigateTo.videoInfo(this, new ArrayList<>(playlistAdapter.getData()), nextVideo.getId(), true);
            finish();
        }
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
    }

    /**
     * Reachable only in playlist mode, because the video_prev button is shown only there, once
     * prevVideo is set.
     */
    public void onWatchPrev(View v) {
        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.WATCH, "prev");
        NavigateTo.videoInfo(this, new ArrayList<>(playlistAdapter.getData()), prevVideo.getId(), true);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
    }

    public void onSignUp(View v) {
        UserUtil.signUp(this);
    }

    /**
     * Animates the invite box away; the view argument is unused, so internal callers pass null.
     */
    public void onCloseInvite(View v) {
        AnimationHelper.animatedGone(findViewById(R.id.invite_friends_box));
    }

    /**
     * Results by request code: 1215 edit, 1216 location, 1217 Twitter app invite, 1218 Google
     * invite, 1219 ad screen; any other code goes to the smiley handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1215:
                if (resultCode == RESULT_OK) {
                    // A deleted video ends this screen.
                    if (data.getBooleanExtra("com.quavilin.fragment_utils.EXTRA_DELETED", false)) {
                        finish();
                    } else {
                        // lets check what exactly has been updated
                        String newTitle = data.getStringExtra("com.quavilin.upload_activity.TITLE");
                        getActionBar().setTitle(newTitle);
                        video.setTitle(newTitle);

                        String oldThumbnail = video.getThumbnail();
                        String newThumbnail = data.getStringExtra("com.quavilin.upload_activity.THUMBNAIL");
                        // The thumbnail is reloaded only when it changed, compared with the
                        // null-tolerant equal.
                        if (!Objects.equal(oldThumbnail, newThumbnail)) {
                            video.setThumbnail(newThumbnail);
                            ImageLoader.getInstance().displayImage(newThumbnail, ((ImageView) findViewById(R.id.header_thumbnail)));
                        }
                    }
                }
                break;
            case 1216:
                if (resultCode == 404) {
                    LocationActivity.handleLocationError(data, this);
                }
                break;
            // The result code is not checked, so any return from the Twitter app counts as an
            // invite.
            case 1217:
                trackInvited("twitter", Lists.transform(mockFriends, new Function<MockFriend, String>() {
                    @Override
                    public String apply(MockFriend input) {
                        return input.getId();
                    }
                }));
                onCloseInvite(null);
                break;
            // Google invites are counted only with RESULT_OK, but the box closes either way.
            case 1218:
                if (resultCode == RESULT_OK) {
                    trackInvited("google", Lists.transform(mockFriends, new Function<MockFriend, String>() {
                        @Override
                        public String apply(MockFriend input) {
                            return input.getId();
                        }
                    }));
                }
                onCloseInvite(null);
                break;
            // Returning from the ad screen starts the video; the state is AD by then, so playVideo
            // plays the video. The smiley handler then sees this result too.
            case 1219:
                playVideo(null);
                // falls through to the smiley result handling
            default:
                SmileyHelper.handleSmileyActivityResult(requestCode, resultCode, data, (EditText) findViewById(R.id.comment_text_field));
                break;
        }
    }

    /**
     * In landscape, the screen enters fullscreen unless it already is. On the first start after a
     * fresh onCreate it also starts playback, and a one-shot prepared listener starts the player
     * once it is ready if it is not already playing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!fullscreen.isChecked()) {
                enterFullscreen();
                if (firstStart && !videoView.isPlaying()) {
                    playVideo(null);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            if (!videoView.isPlaying()) {
                                videoView.start();
                            }
                            videoView.setOnPreparedListener(null);
                        }
                    });
                }
            }
        }
        // Cleared for every later start, including returns from other screens.
        firstStart = false;
    }

    /**
     * Stops the start polling while the screen is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        videoHandler.removeCallbacks(videoCheckTask);
    }

    /**
     * Starts playback, or first an ad when one is queued. It reports the watch to the server; then
     * TO_PLAY_AD moves to AD and returns after handing control to the ad screen (yume) or the ad
     * view (zoomin), while any other state moves to VIDEO. Playback then polls with
     * videoCheckTask, seeks to a position remembered by toggleQuality and starts the player.
     */
    public void playVideo(View view) {
        // notify server that video has been watched
        new SignedCall("video/watch.json", "GET", 3) {
            @Override
            protected void safeOnPostExecute(Result result) {
                // Local errors are not logged.
                if (result.isError() && !result.isLocalError()) {
                    Crashlytics.log(android.util.Log.WARN, TAG, "Unable to mark video " + videoId + " as watched. Result: " + result);
                }
            }
        }.executeInParallel("id", videoId);

        // display controls or not
        videoView.requestFocus();
        RenderUtil.gone(header, R.id.play_button, R.id.try_again);
        if (state == VideoPlayerState.TO_PLAY_AD) {
            RenderUtil.show(header, R.id.loading, R.id.header_progress_spinner);
            state = VideoPlayerState.AD;
            switch (adType) {
                case "yume":
                    // The ad screen's result, request code 1219, calls playVideo again to start
                    // the video.
                    startActivityForResult(new Intent(this, AdActivity.class), 1219);
                    overridePendingTransition(0, 0);
                    return;
                case "zoomin":
                    // adUrl must contain a '?' followed by key=value pairs joined with '&', or
                    // this parsing throws. For example, "host/ad?a=1&b=x%20y" gives a=1 and b="x
                    // y" after decoding.
                    String query = adUrl.split("\\?")[1];
                    Map<String, String> params = Splitter.on('&').trimResults().withKeyValueSeparator("=").split(query);
                    Map<String, String> config = new HashMap<>(params.size());
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        try {
                            config.put(entry.getKey(), URLDecoder.decode(entry.getValue(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Log.w(TAG, "Unable to decode " + entry.getValue(), e);
                        }
                    }
                    Crashlytics.log(android.util.Log.DEBUG, TAG, "Initializing zoomin ad with params "  + config);
                    // The ad flow continues in the onAdLoaded, onAdStopped and onAdError
                    // listeners.
                    adView.initAd(config);
                    return;
                // An unsupported type is logged and falls through to normal playback, leaving the
                // state at AD.
                default:
                    Crashlytics.log(android.util.Log.INFO, TAG, "Ad type " + adType + " is not supported");
            }
        } else {
            state = VideoPlayerState.VIDEO;
        }

        // Removing before posting keeps a single polling task even when playVideo runs twice.
        videoHandler.removeCallbacks(videoCheckTask);
        videoHandler.post(videoCheckTask);

        // A negative duration means the player is not prepared, so the spinner shows until
        // videoCheckTask sees a duration.
        if (videoView.getDuration() < 0) {
            RenderUtil.show(header, R.id.loading, R.id.header_progress_spinner);
        }
        // A tag set by toggleQuality holds the position to resume from, in milliseconds. It is
        // used once.
        Object pos = videoView.getTag();
        if (pos != null) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Seeking to " + pos);
            videoView.seekTo((Integer) pos);
            videoView.setTag(null);
        }

        videoView.start();

        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.WATCH, "started");
    }

    /**
     * Replays the video. If a next video exists, its card slides out first and playback starts
     * when that animation ends.
     */
    public void replayVideo(View v) {
        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.WATCH, "replay");
        findViewById(R.id.controller).setVisibility(View.VISIBLE);
        if (this.nextVideo != null) {
            final View nextVideoCard = findViewById(R.id.controller_next_video);
            findViewById(R.id.controller_post_video).setVisibility(View.GONE);
            videoHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Animation animation = AnimationUtils.loadAnimation(VideoInfoActivity.this, R.anim.slide_out_next_video);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            nextVideoCard.setVisibility(View.GONE);
                            playVideo(v);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    nextVideoCard.startAnimation(animation);
                }
            });
        } else {
            playVideo(v);
        }
    }

    public void onRecordVideo(View v) {
        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.WATCH, "record");
        NavigateTo.captureVideo(this);
    }

    /**
     * Unchecking leaves fullscreen. Checking in portrait only requests landscape (user landscape
     * on API 18 and up, sensor landscape before) and leaves fullscreen entry to the landscape
     * handling in onConfigurationChanged or onStart. Checking while already in landscape enters
     * fullscreen directly.
     */
    public void toggleFullscreen(View v) {
        if (!fullscreen.isChecked()) {
            exitFullscreen();
        } else if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            enterFullscreen();
        }
    }

    /**
     * Switches quality by reloading the stream. The current position goes into the video view's
     * tag, the player stops, loader 0 restarts with the new quality, and a one-shot prepared
     * listener calls playVideo, which seeks to that position, then shows the controller again.
     */
    public void toggleQuality(View v) {
        ToggleButton toggler = (ToggleButton) v;

        currentQuality = toggler.isChecked() ? hdQuality : sdQuality;

        int pos = videoView.getCurrentPosition();
        videoView.setTag(pos);
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Remembered position " + pos);

        videoView.stopPlayback();
        RenderUtil.show(header, R.id.loading, R.id.header_progress_spinner);

        // restartLoader, unlike initLoader, discards the old loader, so onCreateLoader reads the
        // new currentQuality.
        getLoaderManager().restartLoader(0, Bundle.EMPTY, this);

        header.findViewById(R.id.controller).setVisibility(View.GONE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playVideo(null);
                videoView.setOnPreparedListener(null);

                header.findViewById(R.id.controller).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Creates one API loader per id, each reading videoId and the user uuid when it is created, so
     * videoId must be set before initLoader runs. The ids are 1 video record, 3 comments with
     * likes and images, 0 stream address at currentQuality, 2 share permissions and 4 up to 7
     * related videos; any other id throws.
     */
    @Override
    public Loader<Result> onCreateLoader(int id, Bundle params) {
        ApiLoader loader;
        switch (id) {
            case 1: {
                loader = new ApiLoader("video/get.json", "GET",
                        QuavilinApi.toNameValueList(0,
                                "id", videoId,
                                "uuid", UserUtil.getUUID()),
                        this);
                break;
            }
            case 3: {
                // Each start or restart of comment loading shows the footer spinner and hides the
                // retry button.
                footer.findViewById(R.id.header_progress_spinner).setVisibility(View.VISIBLE);
                footer.findViewById(R.id.try_again).setVisibility(View.GONE);
                loader = new ApiLoader("comment/all.json", "GET",
                        QuavilinApi.toNameValueList(0,
                                "video_id", videoId,
                                "likes", 1,
                                "images", 1,
                                "uuid", UserUtil.getUUID()),
                        this);
                break;
            }
            // This request sends nocount 1, while playVideo's own watch request has no such field.
            case 0: {
                loader = new ApiLoader("video/watch.json", "POST",
                        QuavilinApi.toNameValueList(0,
                                "id", videoId,
                                "uuid", UserUtil.getUUID(),
                                "nocount", 1,
                                "quality", currentQuality),
                        this);
                break;
            }
            case 2: {
                loader = new ApiLoader("user/sharePermissions.json", "GET",
                        QuavilinApi.toNameValueList(0,
                                "uuid", UserUtil.getUUID(),
                                "sign", UserUtil.getSign()),
                        this);
                break;
            }
            case 4: {
                loader = new ApiLoader("video/related.json", "GET",
                        QuavilinApi.toNameValueList(0,
                                "id", videoId,
                                "limit", 7), this);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown id " + id);
        }
        return loader;
    }

    /**
     * Results live in fields and adapters, so nothing is cleared here.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Retry for comments: restarts loader 3 to fetch them again.
     */
    public void onRetry(View v) {
        getLoaderManager().restartLoader(3, Bundle.EMPTY, this);
    }

    /**
     * Retry for the stream. It restarts loader 0 when no address was received; otherwise
     * initLoader keeps the existing loader and delivers its last result again.
     */
    public void onRetryVideoLoad(View v) {
        if (videoUrl == null) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Restarting video/watch loader");
            getLoaderManager().restartLoader(0, Bundle.EMPTY, this);
        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Initializing video/watch loader");
            RenderUtil.show(header, R.id.header_progress_spinner);
            RenderUtil.hide(header, R.id.try_again);
            getLoaderManager().initLoader(0, Bundle.EMPTY, this);
        }
    }

    /**
     * Saves what onCreate restores; the state is stored as an index into
     * VideoPlayerState.values(), so AD (3) is saved as 2.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.quavilin.video_activity.VIDEO", video);
        outState.putParcelable("com.quavilin.video_activity.REALTIME", realtime);
        outState.putInt("com.quavilin.video_activity.CURR_QUALITY", currentQuality);
        outState.putInt("com.quavilin.video_activity.STATE", state - 1);
        outState.putString("com.quavilin.video_activity.AD_TYPE", adType);
        outState.putString("com.quavilin.video_activity.AD_URL", adUrl);
        outState.putParcelableArrayList("com.quavilin.video_activity.MOCK_FRIENDS", new ArrayList<>(mockFriends));
    }

    /**
     * Called when the activity handles rotation itself: landscape hides the keyboard and enters
     * fullscreen, and any other orientation leaves it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Configuration changed");

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RenderUtil.hideKeyboard(findViewById(R.id.comment_text_field), this);
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    /**
     * Drops the player on memory pressure while the screen is hidden. UI_HIDDEN is skipped, and so
     * is RUNNING_MODERATE from API 16 on, where that level exists. The thumbnail and play button
     * come back so the user can start again.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
                && !isVisible) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Resetting video memory player state due to memory demand " + level);
            RenderUtil.show(this, R.id.header_thumbnail, R.id.play_button);
            RenderUtil.gone(header, R.id.loading, R.id.header_progress_spinner);
            findViewById(R.id.controller).setVisibility(View.GONE);
            videoView.stopPlayback();
        }
    }

    /**
     * Search is blocked in fullscreen.
     */
    @Override
    public boolean onSearchRequested() {
        return !fullscreen.isChecked() && super.onSearchRequested();
    }

    /**
     * Restores the portrait layout: action bar, window flags, description, thumbnail sizing and
     * the scrolling comment list. Portrait is forced first, then released after 4 s so the sensor
     * can rotate the screen again.
     */
    private void exitFullscreen() {
        fullscreen.setChecked(false);

        getActionBar().show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (UserUtil.isUserLoaded()) {
            findViewById(R.id.video_action_buttons_bottom).setVisibility(View.VISIBLE);
        }
        header.findViewById(R.id.header_description).setVisibility(View.VISIBLE);
        header.findViewById(R.id.header_title).setVisibility(View.GONE);

        ImageView43Ratio thumb = (ImageView43Ratio) header.findViewById(R.id.header_thumbnail);
        // setCalculateBy(1) and resetForcedDimensions undo the fixed size that enterFullscreen
        // applied.
        thumb.setCalculateBy(1);
        thumb.resetForcedDimensions();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        videoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoInfoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }, 4000);

        mergedAdapter.setFullscreen(false);
        // The empty view is checked again after the adapter count changes.
        commentsListAdapter.checkIfEmptyView();


        // Touch handling and the scrollbar return, and the -4 dp bottom margin is restored.
        ListView comments = (ListView) findViewById(R.id.comments);
        comments.setOnTouchListener(null);
        comments.setVerticalScrollBarEnabled(true);
        ((RelativeLayout.LayoutParams) comments.getLayoutParams()).setMargins(0, 0, 0, RenderUtil.toPx(-4, this));
        comments.requestLayout();

        // Posted so the thumbnail has been laid out at its portrait size before that size is
        // copied to the next-video thumbnail.
        videoHandler.post(new Runnable() {
            @Override
            public void run() {
                View thumbnail = findViewById(R.id.header_thumbnail);
                forceNextVideoSizes(thumbnail.getWidth(), thumbnail.getHeight());
            }
        });
        // Position reported in whole seconds; 0 leaves the seconds field empty, see
        // trackImpression.
        trackImpression(Impression.LEAVE_FULLSCREEN, videoView.getCurrentPosition() / 1000);
    }

    /**
     * Hides the action bar and status bar, sizes the thumbnail to the full display and empties the
     * list below the header so only the player remains. Move events on the list are swallowed so
     * it cannot scroll.
     */
    private void enterFullscreen() {
        fullscreen.setChecked(true);

        getActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        ImageView43Ratio thumb = (ImageView43Ratio) header.findViewById(R.id.header_thumbnail);
        thumb.setCalculateBy(0);
        thumb.forceDimensions(point.x, point.y);

        // The next-video card keeps a full-height 4:3 frame: a display 720 px tall gives 960 by
        // 720.
        forceNextVideoSizes(point.y * 4 / 3, point.y);

        findViewById(R.id.video_action_buttons_bottom).setVisibility(View.GONE);
        findViewById(R.id.invite_friends_box).setVisibility(View.GONE);
        RenderUtil.gone(header, R.id.header_description);

        // A count of 0 removes the comments, footer and related rows; the header stays because it
        // is not part of this adapter.
        mergedAdapter.setFullscreen(true);
        commentsListAdapter.checkIfEmptyView();

        TextView title = (TextView) header.findViewById(R.id.header_title);
        // The in-player title shows only when prepareView set one.
        if (!TextUtils.isEmpty(title.getText())) {
            title.setVisibility(View.VISIBLE);
        }

        ListView comments = (ListView) findViewById(R.id.comments);
        comments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume move events so the list does not scroll
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // Scrolled to the top so the header is in view.
        comments.setSelection(0); // move to first element
        comments.setVerticalScrollBarEnabled(false);
        ((RelativeLayout.LayoutParams) comments.getLayoutParams()).setMargins(0, 0, 0, 0);
        comments.requestLayout();

        // Same seconds rule as in exitFullscreen.
        trackImpression(Impression.FULLSCREEN, videoView.getCurrentPosition() / 1000);
    }

    /**
     * When a next video exists, hides the controller and slides in the next-video card, then fades
     * in the post-video controls when the slide ends. Without a next video, only the completion
     * event is tracked.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.WATCH, "completed");
        if (this.nextVideo != null) {
            findViewById(R.id.controller).setVisibility(View.GONE);
            final View nextVideoCard = findViewById(R.id.controller_next_video);
            nextVideoCard.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    View postVideo = findViewById(R.id.controller_post_video);
                    postVideo.setVisibility(View.VISIBLE);
                    postVideo.startAnimation(AnimationUtils.loadAnimation(VideoInfoActivity.this, android.R.anim.fade_in));
                }
            });
            nextVideoCard.startAnimation(animation);
        }

    }

    /**
     * Shows a message and returns true, marking the error as handled, so the player does not also
     * call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, R.string.unable_play_video, Toast.LENGTH_SHORT).show();
        return true;
    }


    /**
     * Player states as ints starting at 1. values() returns a copy in which each index equals
     * value minus one, which the saved-state code relies on.
     */
    private static final class VideoPlayerState {
        public static final int STOPPED = 1;
        public static final int TO_PLAY_AD = STOPPED + 1;
        public static final int AD = TO_PLAY_AD + 1;
        public static final int VIDEO = AD + 1;
        private static final int[] VALUES = {STOPPED, TO_PLAY_AD, AD, VIDEO};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Loads the next video's thumbnail into the card, sized like the current header thumbnail.
     */
    private void prepareNextVideo(Video videoToPlay) {
        View thumb = findViewById(R.id.header_thumbnail);
        // The width and height are 0 when this runs before layout, for example from onCreate;
        // exitFullscreen sizes the card again after layout.
        ImageView43Ratio nextThumbnail = forceNextVideoSizes(thumb.getWidth(), thumb.getHeight());

        ImageLoader.getInstance().displayImage(videoToPlay.getThumbnail(),
                nextThumbnail);
    }

    /**
     * Applies a fixed size to the next-video thumbnail and returns it for image loading.
     */
    private ImageView43Ratio forceNextVideoSizes(int width, int height) {
        ImageView43Ratio nextThumbnail = (ImageView43Ratio) findViewById(R.id.controller_next_thumbnail);
        nextThumbnail.forceDimensions(width, height);
        return nextThumbnail;
    }

    /**
     * Reports an impression for videoId. A value of 0 or less passes null as seconds, as the -1
     * used for view and midpoint events does. The response is ignored.
     */
    private void trackImpression(Impression type, int value) {
        new ApiTask() {
            @Override
            protected void safeOnPostExecute(Result result) {
                // we are ok with response here. Noop
            }
        }.executeInParallel(
                "impression/add",
                "POST",
                "video_id", videoId,
                "type", type.getApiName(),
                "seconds", value > 0 ? value : null
        );
    }

    /**
     * Opens a Facebook session with the permissions listed in resources and shows the friend
     * request dialog once the session is open.
     */
    public void onInviteFacebook(View v) {
        FacebookActivity.openActiveSession(
                this,
                new Session.OpenRequest(this)
                        .setPermissions(Arrays.asList(getResources().getStringArray(R.array.facebook_permissions)))
                        .setCallback(new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                // A callback for a session that is not open does nothing.
                                if (session.isOpened()) {
                                    inviteFacebookFriends();
                                }
                            }
                        }));
    }

    /**
     * Invites the suggested friends by tweet. The Twitter app gets request code 1217 if it is
     * installed and starts; otherwise a WebView dialog loads the tweet intent URL. Both paths
     * track the invite, but only the web path closes the invite box here, while the app path
     * leaves that to onActivityResult.
     */
    public void onInviteTwitter(View v) {
        final List<String> usernames = Lists.transform(mockFriends, new Function<MockFriend, String>() {
            @Override
            public String apply(MockFriend input) {
                return "@" + input.getUsername();
            }
        });
        try {
            // Example: friends a and b give "@a, @b " followed by the watch message.
            String text = Joiner.on(", ").join(usernames) + " " + getString(R.string.watch_video_message);
            String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "UTF-8") + "&via=videoapp";

            if (isAppInstalled("com.twitter.android")) {
                try {
                    startActivityForResult(new Intent()
                                    .setPackage("com.twitter.android")
                                    .putExtra(Intent.EXTRA_TEXT, text)
                                    .setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(url))
                            , 1217);

                    return; // Selected twitter app, thus skipping web fallback
                } catch (RuntimeException e) {
                    Log.w(TAG, "Unable to init twitter app for invite, fallback to WebView", e);
                }
            }


            Bundle params = new Bundle();
            params.putString("url", url);
            TwitterInviteFragment fragment = (TwitterInviteFragment)
                    Fragment.instantiate(this, TwitterInviteFragment.class.getName(), params);
            // The callback is set on the instance after instantiate, outside the arguments bundle,
            // so a recreated fragment has none; the fragment checks for null.
            fragment.callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Crashlytics.log(android.util.Log.DEBUG, TAG, "Twitter invite finished");
                    trackInvited("twitter", Lists.transform(mockFriends, new Function<MockFriend, String>() {
                        @Override
                        public String apply(MockFriend input) {
                            return input.getId();
                        }
                    }));
                    return true;
                }
            };
            fragment.show(getFragmentManager(), "twitter");
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "Unable to open tweet intent", e);
            Toast.makeText(VideoInfoActivity.this, R.string.error_index_playlist, Toast.LENGTH_LONG).show();
        }
        onCloseInvite(v);
    }

    /**
     * Dialog that loads the tweet URL in a WebView with JavaScript on, shows a spinner between
     * page start and finish, and dismisses itself when Twitter redirects to the completion
     * address.
     */
    public static final class TwitterInviteFragment extends DialogFragment {

        private Handler.Callback callback;
        private WebView webView;
        private View root;
        private View loading;
        private final WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the tweet-complete address triggers the callback and the dismissal.
                if (url.startsWith("https://twitter.com/intent/tweet/complete?latest_status_id=")) {
                    if (callback != null) {
                        callback.handleMessage(new Message());
                    }
                    TwitterInviteFragment.this.dismiss();
                }
                // Returning true for every URL keeps the WebView from loading any link or redirect
                // itself; only the first loadUrl page is shown.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Content is hidden while a page loads, so the spinner shows in its place.
                webView.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }
        };

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            root = inflater.inflate(R.layout.twitter_invite_fragment, container, false);
            loading = root.findViewById(R.id.loading);
            String url = getArguments().getString("url");
            webView = (WebView) root.findViewById(R.id.web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            webView.setWebViewClient(client);
            return root;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Shares the video page link with the suggested friends as Google+ recipients and starts the
     * share activity with request code 1218.
     */
    public void onInviteGoogle(View v) {
        PlusShare.Builder builder = new PlusShare.Builder(this);

        builder.setText(getString(R.string.watch_video_message));

        // Set the target URL (for desktop use).
        Uri url = Uri.parse(Quavilin.getVideoPageUrl(videoId));
        builder.setContentUrl(url);

        // Set call-to-action metadata.
        builder.addCallToAction("VIEW", url);

        // Lists.transform applies the function lazily on each read, so the empty-id and empty-name
        // exceptions surface when the recipients are read, not here.
        List<Person> recipients = Lists.transform(mockFriends, new Function<MockFriend, Person>() {
            @Override
            public Person apply(MockFriend input) {
                String id = input.getId();
                String displayName = input.getUsername();
                if (TextUtils.isEmpty(id)) {
                    throw new IllegalArgumentException("MinimalPerson ID must not be empty.");
                }
                if (TextUtils.isEmpty(displayName)) {
                    throw new IllegalArgumentException("Display name must not be empty.");
                }
                return PlusShare.createPerson(id, displayName);
            }
        });
        builder.setRecipients(recipients);

        startActivityForResult(builder.getIntent(), 1218);
    }

    /**
     * Stores the do-not-bug-me choice: checked sends suggested=2 and unchecked sends 1. The status
     * view is hidden during the request and shown again after it; server errors are logged and
     * local errors are not.
     */
    public void onInviteToggle(View v) {
        boolean doNotBugMe = ((CheckBox) v).isChecked();
        new SignedCall("user/suggestedInvite", "POST") {
            private View bugMeStatus;

            @Override
            protected void onPreExecute() {
                bugMeStatus = findViewById(R.id.bug_me_status);
                bugMeStatus.setVisibility(View.GONE);
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected void safeOnPostExecute(Result result) {
                if (!result.isLocalError()) {
                    if (result.isError()) {
                        Crashlytics.log(android.util.Log.WARN, TAG, "Unable to update bug me status");
                    }
                }
                setProgressBarIndeterminateVisibility(false);
                bugMeStatus.setVisibility(View.VISIBLE);
            }
        }.executeInParallel("suggested", doNotBugMe ? 2 : 1);
    }

    /**
     * Reports the invited friend ids and the network: one invited[] pair per id plus the network,
     * so two ids give three pairs. The response is only logged.
     */
    final void trackInvited(String socialNetwork, List<String> ids) {
        List<NameValuePair> params = new ArrayList<>(ids.size() + 1);
        for (String id : ids) {
            params.add(new BasicNameValuePair("invited[]", id));
        }
        params.add(new BasicNameValuePair("network", socialNetwork));
        new SignedCall("user/invited", "POST") {
            @Override
            protected void safeOnPostExecute(Result result) {
                Crashlytics.log(android.util.Log.DEBUG, TAG, "Received result from invite server: " + result);
            }
        }.executeInParallel(params);
    }

    /**
     * Merge adapter that, while fullscreen, reports no rows and is never empty, so the list shows
     * only its header; setFullscreen notifies observers so the list redraws.
     */
    private static final class MergedFullscreenAdapter extends MergeAdapter {

        private boolean isFullscreen;

        public void setFullscreen(boolean fullscreen) {
            this.isFullscreen = fullscreen;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return isFullscreen ? 0 : super.getCount();
        }

        @Override
        public boolean isEmpty() {
            // Reporting non-empty in fullscreen keeps a list empty view, if one is set, from
            // taking the header's place.
            return isFullscreen ? false : super.isEmpty();
        }
    }
}
