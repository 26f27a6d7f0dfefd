/*
 * Base for login and registration calls tied to an AbsLoginActivity. Progress is shown before the
 * request. The reply first passes through the subclass's handleCustomErrors, then a server error
 * is shown as a toast. On success, the returned user is stored, bound for GCM, and the queued
 * intents are started while the login screens finish.
 */
package com.quavilin.api;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.Quavilin;
import com.quavilin.activities.AbsLoginActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;
import com.quavilin.receivers.GCMReceiver;
import com.quavilin.utils.UserUtil;

import java.util.List;

public abstract class RegisterCall extends SignedCall {

    private static final String TAG = RegisterCall.class.getSimpleName();

    protected AbsLoginActivity activity;
    protected List<Intent> intents;

    public RegisterCall(AbsLoginActivity activity, List<Intent> postActions, String url, String method) {
        super(url, method);
        this.activity = activity;
        this.intents = postActions;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress();
    }

    @Override
    protected final void safeOnPostExecute(Result result) {
        // False means the subclass has dealt with the result, so only the progress is hidden here.
        if (!handleCustomErrors(result)) {
            activity.hideProgress();
        } else if (result.isError()) {
            activity.hideProgress();
            Crashlytics.log(Log.WARN, TAG, "Got error from server " + result);
            Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_LONG).show();
        } else {
            // A reply with no usable user object yields null, and nothing is started.
            final User user = UserUtil.setUser(result.optJSONObject("user"));
            if (user == null) {
                activity.hideProgress();
                Crashlytics.log(Log.WARN, TAG, "User is not found in json response for registration. Result: " + result);
            } else {
                final boolean isNew = result.optBoolean("new", false);
                GCMReceiver.bind(user.getUuid(), activity);
                startApplication(isNew);
            }
        }
    }

    protected abstract boolean handleCustomErrors(Result result);

    protected void startApplication(boolean isNew) {
        Quavilin.trackEvent(
                Quavilin.TrackingEventCategory.USER,
                isNew ?
                        Quavilin.TrackingEventAction.REGISTER :
                        Quavilin.TrackingEventAction.LOGIN,
                url
        );
        // Only a new registration marks the intents aimed at MainActivity. Each intent needs an
        // explicit component for getComponent to work.
        if (isNew) {
            final String dashboardClassName = MainActivity.class.getName();
            for (Intent i : intents) {
                if (i.getComponent().getClassName().equals(dashboardClassName)) {
                    i.putExtra("com.quavilin.main_activity.REGISTERED", true);
                }
            }
        }
        // The intents start together as a stack with the last one on top. The parent and this
        // activity are then finished so that back does not return to login.
        activity.startActivities(intents.toArray(new Intent[intents.size()]));
        if (activity.getParent() != null) {
            activity.getParent().finish();
        }
        activity.finish();
    }

}
