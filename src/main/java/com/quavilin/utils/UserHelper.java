package com.quavilin.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quavilin.api.ResultHandler;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that brings helper methods for user related api calls.
 */
public final class UserHelper {

    /**
     * Follow user with given uuid.
     *
     * @param followUuid uuid of user to be followed
     * @param callback   callback
     */
    public static void follow(String followUuid, ResultHandler callback) {
        // The acting user's uuid comes from UserUtil and is null when no user is stored.
        followApiCall(UserUtil.getUUID(), followUuid, "user/follow.json", callback);
    }

    /**
     * Unfollow user with given uuid.
     *
     * @param followUuid uuid of user to be unfollowed
     * @param callback   callback
     */
    public static void unfollow(String followUuid, ResultHandler callback) {
        followApiCall(UserUtil.getUUID(), followUuid, "user/unfollow.json", callback);
    }

    /**
     * Helps to transform JSONArray to follower/friend adapter List.
     *
     * @param from JSONArray with users to be transformed to follower or friend adapter list. Not
     *             an array adapter. Array list.
     * @param list list of {@link User} on which the filtering should be done.
     * @return filtered list of followers.
     */
    public static List<User> toAdapterList(JSONArray from, List<User> list) {
        List<User> users = new ArrayList<User>(from.length());

        int l = from.length();
        for (int i = 0; i < l; i++) {
            // An entry that fails to parse is logged and skipped; the others are kept.
            try {
                User follower = EntitiesFactory.user(from.getJSONObject(i));
                users.add(follower);
            } catch (JSONException ex) {
                Crashlytics.log(Log.WARN, "UserHelper", ex.getMessage());
            }
        }

        // The parsed users are passed through EntitiesFactory.filterExisting together with list
        // before being returned.
        return EntitiesFactory.filterExisting(users, list);
    }

    /**
     * Invoke follow or unfollow API call.
     *
     * @param uuid      uuid of user that performs the action
     * @param followUuid uuid of user to whom action should be performed
     * @param action    endpoint of the action that should happen (follow|unfollow)
     * @param callback  callback to be executed after the request
     */
    private static void followApiCall(final String uuid, final String followUuid, String action, final ResultHandler callback) {
        // callback must be non-null. Each request calls exactly one of onError or onResult.
        new SignedCall(action, "POST") {
            @Override
            protected void safeOnPostExecute(Result result) {
                if (result.isError()) {

                    // Results that report isLocalError are passed on without being logged.
                    if (!result.isLocalError()) {
                        Crashlytics.log(Log.WARN, "UserHelper",
                                String.format("Unknown error has happened during follow api. User %s tried to follow %s. Response %s",
                                        uuid, followUuid, result));
                    }

                    callback.onError(result);
                } else {
                    callback.onResult(result);
                }
            }
        }.executeInParallel("follow_uuid", followUuid, "uuid", uuid);
    }
}
