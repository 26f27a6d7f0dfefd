/*
 * Renders a user's profile page from a User passed in the fragment arguments, or a not-found page
 * when none was passed. With a user, it fills in the picture, underlined name, bio, optional
 * location and six stat buttons, adds an icon and a link for the user's social network, and shows
 * either a follow or an unfollow button. Pressing one disables it and calls UserHelper with a
 * FollowToggleHandler, which re-enables it, shows a toast and, on success, flips the stored
 * followed flag and redraws the buttons through displayFollowButton.
 */
package com.quavilin.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.api.ResultHandler;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserHelper;
import com.quavilin.utils.UserUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProfileFragment extends QuavilinFragment implements View.OnClickListener {
private static final String TAG = ProfileFragment.class.getSimpleName();

  /**
   * Set on each onCreateView, and changed by FollowToggleHandler after a successful follow or
   * unfollow.
   */
  private User userInfo;

  /**
   * The inflated layout, either the profile or the not-found page; displayFollowButton looks up
   * its buttons here.
   */
  private View root;

  public ProfileFragment() {
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    userInfo = getArguments().getParcelable("com.quavilin.profile_adapter.user");
    if (userInfo != null) {
      // Final local copy of the field, so the anonymous click listeners below can capture it.
      final User userInfo;

      root = inflater.inflate(R.layout.profile, container, false);
      Crashlytics.log(Log.DEBUG, TAG, "User info updated " + this.userInfo);
      userInfo = this.userInfo;
      getActivity().getActionBar().setTitle(userInfo.getUsername());
      ImageLoader.getInstance().displayImage(userInfo.getProfilePictureUrl(), (ImageView) root.findViewById(R.id.user_image), ThumbnailHelper.USER_DISPLAY);
      {
        final SpannableString underlinedName;

        underlinedName = new SpannableString(userInfo.getUsername());
        underlinedName.setSpan(new UnderlineSpan(), 0, underlinedName.length(), 0);
        ((TextView) root.findViewById(R.id.user_name)).setText(underlinedName);
      }
      ((TextView) root.findViewById(R.id.user_bio)).setText(userInfo.getBio());
      {
        final String location;
        final TextView view;

        location = userInfo.getLocation();
        view = (TextView) root.findViewById(R.id.location);
        // Null and empty locations both hide the row, so no blank line is left in the layout.
        if (location == null || "".equals(location)) {
          view.setVisibility(View.GONE);
        } else {
          view.setText(location);
          view.setVisibility(View.VISIBLE);
        }
      }

      ((Button) root.findViewById(R.id.videos)).setText(getStyledStatsString(R.plurals.user_videos, R.string.no_user_videos, userInfo.getVideos()));
      ((Button) root.findViewById(R.id.channels)).setText(getStyledStatsString(R.plurals.user_channels, R.string.no_user_channels, userInfo.getChannels()));
      ((Button) root.findViewById(R.id.followers)).setText(getStyledStatsString(R.plurals.user_followers, R.string.no_user_followers, userInfo.getFollowers()));
      ((Button) root.findViewById(R.id.follows)).setText(getStyledStatsString(R.plurals.user_follows, R.string.no_user_follows, userInfo.getFollows()));
      ((Button) root.findViewById(R.id.likes)).setText(getStyledStatsString(R.plurals.user_likes, R.string.no_user_likes, userInfo.getLikes()));
      ((Button) root.findViewById(R.id.subscriptions)).setText(getStyledStatsString(R.plurals.user_subscriptions, R.string.no_user_subscriptions, userInfo.getSubscriptions()));

      displayFollowButton(this.userInfo);

      {
        final TextView view;

        view = (TextView) root.findViewById(R.id.user_name);
        // Only the first matching network applies, checked as Facebook, then Twitter, then Google;
        // a user with none of them gets no icon and no click action on the name.
        if (userInfo.isFacebookUser()) {
          final Drawable fbIcon;

          fbIcon = getResources().getDrawable(R.drawable.fb_icon);
          // setCompoundDrawables draws nothing without bounds, so each icon is sized to 20 by 20
          // pixels here.
          fbIcon.setBounds(0, 0, 20, 20);
          view.setCompoundDrawables(fbIcon, null, null, null);
          view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              NavigateTo.fbUser(getActivity(), userInfo.getFacebookUid());
            }
          });
        } else if (userInfo.isTwitterUser()) {
          final Drawable twIcon;

          twIcon = getResources().getDrawable(R.drawable.tw_icon);
          twIcon.setBounds(0, 0, 20, 20);
          view.setCompoundDrawables(twIcon, null, null, null);
          view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              NavigateTo.twUser(getActivity(), userInfo);
            }
          });
        } else if (userInfo.isGoogleUser()) {
          final Drawable googleIcon;

          googleIcon = getResources().getDrawable(R.drawable.google_icon);
          googleIcon.setBounds(0, 0, 20, 20);
          view.setCompoundDrawables(googleIcon, null, null, null);
          view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              NavigateTo.googleUser(getActivity(), userInfo);
            }
          });
        }
      }

      final View follow = root.findViewById(R.id.user_follow);
      final View unfollow = root.findViewById(R.id.user_unfollow);

      follow.setOnClickListener(this);
      unfollow.setOnClickListener(this);
    } else {
      root = inflater.inflate(R.layout.not_found, container, false);
      // The not-found layout starts in its loading state; only a failed load swaps the loading
      // view for the error view.
      if (getArguments().getBoolean("com.quavilin.profile_adapter.failed")) {
        RenderUtil.gone(root, R.id.loading);
        RenderUtil.show(root, R.id.error);
      }
    }
    return root;
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.user_follow:
        // Stays disabled until the handler answers, so repeated taps can't start a second request.
        v.setEnabled(false);
        UserHelper.follow(userInfo.getUuid(), new FollowToggleHandler(v, getString(R.string.user_follow_following, userInfo.getUsername()), true));
        break;
      case R.id.user_unfollow:
        v.setEnabled(false);
        UserHelper.unfollow(userInfo.getUuid(), new FollowToggleHandler(v, getString(R.string.user_follow_unfollowing, userInfo.getUsername()), false));
        break;
    }
  }

  public void onResume() {
    super.onResume();
  }

  public void onPause() {
    super.onPause();
  }

  /**
   * Both buttons start hidden; one is shown only when the profile belongs to someone else and the
   * current user is loaded, and which one depends on whether that user is already followed.
   */
  private void displayFollowButton(User userInfo) {
    root.findViewById(R.id.user_follow).setVisibility(View.GONE);
    root.findViewById(R.id.user_unfollow).setVisibility(View.GONE);
    if (!userInfo.getUuid().equals(UserUtil.getUUID()) && UserUtil.isUserLoaded()) {
      if (userInfo.isFollowed()) {

        root.findViewById(R.id.user_follow).setVisibility(View.GONE);
        root.findViewById(R.id.user_unfollow).setVisibility(View.VISIBLE);
      } else {
        root.findViewById(R.id.user_follow).setVisibility(View.VISIBLE);
        root.findViewById(R.id.user_unfollow).setVisibility(View.GONE);
      }
    } else {
      root.findViewById(R.id.video_description).setVisibility(View.GONE);
    }
  }


  /**
   * Returns the missing string for a zero count; otherwise returns the plural text with the part
   * before its first newline styled.
   */
  private CharSequence getStyledStatsString(int plural, int missing, int count) {
    final CharSequence text;

    if (count == 0) {
      text = getActivity().getResources().getString(missing);
    } else {
      final String statsText;
      final SpannableString spannable;

      // The newline and the count are passed as format arguments 1 and 2, so the plural chooses
      // where the break falls; it must include the newline, since without it indexOf returns -1
      // and the span range is invalid.
      statsText = getActivity().getResources().getQuantityString(plural, count, "\n", count);
      text = spannable = new SpannableString(statsText);
      // The span runs from 0 up to the newline, so for the text 5\nvideos only 5 gets the stats
      // style.
      spannable.setSpan(new TextAppearanceSpan(getActivity(), R.style.TextAppearance_FromthetopStats), 0, statsText.indexOf("\n"), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }
    return text;
  }

  /**
   * Result callback shared by follow and unfollow, holding the pressed button, the success toast
   * and the followed state to store on success.
   */
  private final class FollowToggleHandler implements ResultHandler {
    private final View button;
    private final String resultToast;
    private final boolean resultFollowed;
    private final Context context;

    private FollowToggleHandler(View button, String resultToast, boolean resultFollowed) {
      this.button = button;
      this.resultToast = resultToast;
      this.resultFollowed = resultFollowed;
      context = button.getContext().getApplicationContext();
    }

    public final void onError(Result result) {
      // Shows the server's message, or an empty toast when the result has none, and re-enables the
      // button without changing the followed state.
      Toast.makeText(context, result.optString("message", ""), Toast.LENGTH_LONG).show();
      button.setEnabled(true);
    }

    public final void onResult(Result result) {
      Toast.makeText(context, resultToast, Toast.LENGTH_SHORT).show();
      button.setEnabled(true);
      // Updates the shown user before redrawing, so the opposite button appears.
      userInfo.setFollowed(resultFollowed);
      displayFollowButton(userInfo);
    }
  }
}
