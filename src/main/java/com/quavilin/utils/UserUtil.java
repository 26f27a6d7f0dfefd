/*
 * Holds the signed-in user in a static cache backed by the default SharedPreferences, where it is
 * stored as JSON under the key "user". initContext must run first, because every preference access
 * goes through the field it sets. getUser loads the cache lazily from the stored JSON, and
 * updateUser writes to both the cache and the preferences. signUp and logout erase all
 * preferences, open LandingActivity and finish the calling activity.
 */
package com.quavilin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.facebook.Session;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.Quavilin;
import com.quavilin.activities.LandingActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.entities.User;
import com.quavilin.receivers.GCMReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class UserUtil {

    private static SharedPreferences preferences;
    /**
     * A null value means no user has been loaded yet, or the user was cleared.
     */
    private static User user;
    private static Context context;
    private static final Set<String> autocompletions = new HashSet<>();

    /**
     * Goes through getUser, so it can load from preferences, unlike getUsername and the picture
     * getters, which read only the cached field.
     */
    public static String getUUID() {
        final User user = getUser();

        return user != null ? user.getUuid() : null;
    }

    private static void clearPreferences() {
        // Every key in the default preferences is removed, not only "user".
        preferences.edit().clear().apply();
        UserUtil.user = null;
    }

    public static boolean isUserLoaded() {
        return UserUtil.user != null;
    }

    /**
     * The application context is kept, so a passed Activity is not retained by this static field.
     */
    public static void initContext(Context context) {
        UserUtil.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(UserUtil.context);
    }

    public static String getUsername() {
        return user != null ? user.getUsername() : null;
    }

    public static String getUserChatPicture() {
        return user != null ? user.getChatPictureUrl() : null;
    }

    public static String getUserPicture() {
        return user != null ? user.getProfilePictureUrl() : null;
    }

    /**
     * When the key is missing, null is returned and nothing is cached, so the next call checks the
     * preferences again.
     */
    public static synchronized User getUser() {
        if (UserUtil.user != null) {
            return UserUtil.user;
        }

        User user = null;
        try {
            if (preferences.contains("user")) {
                // updateUser stores the counters beside the other fields, not under "stats"
                final JSONObject stored = EntitiesFactory.jsonObject(preferences.getString("user", ""));
                user = EntitiesFactory.user(stored, stored);

                UserUtil.user = user;
            }
        } catch (IOException e) {
            Log.w("UserUtil", "Unable to deserialize user from preferences", e);
        }
        return user;
    }

    public static boolean isFbUser() {
        return user != null && user.isFacebookUser();
    }

    public static boolean isTwitterUser() {
        return user != null && user.isTwitterUser();
    }

    /**
     * A null JSON object returns null and leaves the cached and stored user unchanged.
     */
    public static synchronized User setUser(JSONObject user) {
        return user == null ? null : updateUser(EntitiesFactory.user(user));
    }

    public static synchronized User updateUser(User user) {
        // Validation runs before anything is written, so a rejected user changes neither the
        // preferences nor the cache.
        if (user.getUuid() == null || user.getToken() == null) {
            throw new IllegalArgumentException("Required info is missing for user: " + user);
        }

        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user", EntitiesFactory.toJSON(user));
            editor.apply();
        } catch (JsonProcessingException e) {
            Log.w("UserUtil", "Unable to save user in preferences", e);
        }

        // The cache is updated even when serializing fails, so memory can hold a user that the
        // preferences lack.
        UserUtil.user = user;
        return user;
    }

    public static synchronized User safeUserUpdate(User user) {
        // Only bio, location, pictures and gender are copied, so the cached uuid and token
        // survive. A user must already be cached, because the field is read without loading.
        User safeUser = UserUtil.user;
        safeUser.setBio(user.getBio());
        safeUser.setLocation(user.getLocation());
        safeUser.setProfilePictureUrl(user.getProfilePictureUrl());
        safeUser.setChatPictureUrl(user.getChatPictureUrl());
        safeUser.setGender(user.getGender());

        // updateUser checks uuid and token again and persists the merged user.
        return updateUser(safeUser);
    }

    public static String getSign() {
        final User user = getUser();
        return user != null ? user.getToken() : null;
    }

    public static void signUp(Activity activity) {
        EasyTracker.getInstance(activity).send(MapBuilder
                .createEvent(
                        Quavilin.TrackingEventCategory.USER.toString(),
                        Quavilin.TrackingEventAction.PREVIEW.toString(), "sign_up", 0L)
                .build());

        UserUtil.clearPreferences();
        Intent i = new Intent(activity, LandingActivity.class);
        // The REGISTRATION flag is set on every sign-up, unlike in logout.
        i.putExtra("com.quavilin.login_activity.REGISTRATION", true);


        // The current intent is forwarded unless the caller is MainActivity or has no intent.
        if (activity.getIntent() != null && !(activity instanceof MainActivity)) {
            /* pass current activity intent on to the landing screen */
            i.putExtra("com.quavilin.landing.ACTIVITY", activity.getIntent());
        }

        activity.startActivity(i);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

    public static void logout(Activity activity, Boolean extended) {
        logout(activity, extended, Bundle.EMPTY);
    }

    public static void logout(Activity activity, Boolean extended, Bundle extraParams) {
        // GCM unregistering and clearing the preferences happen before the Facebook session is
        // closed and the landing screen opens.
        GCMReceiver.unregister(activity);
        clearPreferences();
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Intent i = new Intent(activity, LandingActivity.class);
        // Extras are copied only from a non-empty bundle. The two-argument overload passes
        // Bundle.EMPTY, so it adds none.
        if (extraParams.size() > 0) {
            i.putExtras(extraParams);
        }
        // A null value leaves out the "extended" extra entirely.
        if (extended != null) {
            i.putExtra("extended", extended.booleanValue());
        }
        activity.startActivity(i);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

    public static void loadUserProfilePicture(ImageView imgView, CharSequence picUrl) {
        // A null picUrl becomes the string "null" through String.valueOf. USER_DISPLAY supplies
        // the default profile drawable for empty URIs and failed loads.
        ImageLoader.getInstance().displayImage(String.valueOf(picUrl), imgView, ThumbnailHelper.USER_DISPLAY);
    }
}
