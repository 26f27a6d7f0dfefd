/*
 * Receives GCM push broadcasts and passes them to a processing service under a wake lock, and
 * manages the device's GCM registration id. init reuses the id stored in private preferences
 * unless the app version or the user uuid changed. Otherwise it registers again on a background
 * task and binds the new id to the loaded user. bind posts the id to the server once per uuid and
 * records that uuid, and unregister asks the server to drop the id. The current id lives in a
 * static field shared by these methods, so bind(uuid, context) and unregister find nothing until
 * init has set it.
 */
package com.quavilin.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quavilin.GCMProcessorService;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.SignedCall;
import com.quavilin.migration.Result;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;

import java.io.IOException;

public class GCMReceiver extends WakefulBroadcastReceiver {
    /**
     * This field is null until init runs and is "" when no id is stored or the stored one is
     * stale. It is set later from the registration background thread.
     */
    static String registrationId;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without Google Play services there is no GCM instance, so the broadcast is ignored.
        if (getGCMInstance(context) == null) {
            Crashlytics.log(android.util.Log.DEBUG, "com.quavilin.GCMReceiver", "GCM service not found");
            return;
        }
        final String action = intent.getAction();
        String messageType = null;
        // Only RECEIVE broadcasts get a message type, and one without message_type is treated as a
        // plain "gcm" message. Any other action keeps null and is rejected below.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            messageType = intent.getStringExtra("message_type");
            if (messageType == null) {
                messageType = "gcm";
            }
        }
        if (!"gcm".equals(messageType)) {
            Crashlytics.log(android.util.Log.DEBUG, "com.quavilin.GCMReceiver", "Message type is not message: " + messageType);
            return;
        }
        Crashlytics.log(android.util.Log.DEBUG, "com.quavilin.GCMReceiver", "Received gcm notification");
        // The same intent, extras included, is redirected to GCMProcessorService and started
        // through startWakefulService, which holds a wake lock for it.
        startWakefulService(context, intent.setComponent(new ComponentName(context, GCMProcessorService.class)));
    }

    public static void init(final Context ctx) throws IOException {
        String regid = getGCMPreferences(ctx).getString("registrationId", "");
        if (regid.length() == 0) {
            Crashlytics.log(android.util.Log.INFO, "com.quavilin.GCMReceiver", "Registration not found.");
            regid = "";
        } else {
            // A missing version falls back to Integer.MIN_VALUE, which will not match a normal app
            // versionCode, so the stored id is dropped.
            final int registeredVersion = getGCMPreferences(ctx).getInt("version", Integer.MIN_VALUE);
            final String registeredUUID = getGCMPreferences(ctx).getString("uuid", "");

            // A stored id is stale after an app update or when another user is logged in
            if (registeredVersion != getAppVersion(ctx)) {
                Crashlytics.log(android.util.Log.INFO, "com.quavilin.GCMReceiver", "App version changed.");
                regid = "";
            } else if (registeredUUID != null && UserUtil.getUUID() != null && !registeredUUID.equals(UserUtil.getUUID())) {
                Crashlytics.log(android.util.Log.INFO, "com.quavilin.GCMReceiver", "Bound uuid changed.");
                regid = "";
            }
        }
        // Setting "" here shows bind and unregister that no usable id exists until registration
        // finishes.
        registrationId = regid;
        if (regid.length() == 0) {
            final GoogleCloudMessaging gcm = getGCMInstance(ctx);
            if (gcm != null) {
                // gcm.register blocks on the network, so it runs on an AsyncTask and init returns
                // before the new id is known.
                new AsyncTask<String, String, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            registrationId =
                                    gcm.register(ctx
                                            .getString(R.string.gcm_id));

                            // Editor.clear takes effect before the puts when applied, so only the
                            // new id and version remain and any stored uuid is dropped. This lets
                            // the bind below post again.
                            getGCMPreferences(ctx).edit()
                                    .putString("registrationId", registrationId)
                                    .putInt("version", getAppVersion(ctx))
                                    .clear().apply();
                            // With no user loaded, binding waits for a later bind(uuid, context)
                            // call.
                            if (UserUtil.isUserLoaded()) {
                                bind(UserUtil.getUUID(),
                                        registrationId, ctx);
                            }
                        } catch (IOException | SecurityException e) {
                            // Failures are only logged, and registrationId stays "", so the next
                            // init tries to register again.
                            Log.i("com.quavilin.GCMReceiver", "Unable to get registration id", e);
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }

    public static String getRegistrationId() {
        return registrationId;
    }

    public static void bind(final String uuid, Context context) {
        // init leaves "" while no id is registered
        if (registrationId != null && registrationId.length() > 0) {
            bind(uuid, registrationId, context);
        }
    }

    public static void bind(final String uuid, final String registrationId, final Context context) {
        final SharedPreferences sharedPreferences = getGCMPreferences(context);
        // The request is skipped when the stored uuid already matches, for example a repeated bind
        // for the same user after success. An empty uuid also matches the "" fallback and is never
        // posted.
        if (sharedPreferences.getString("uuid", "").equals(uuid)) {
            Crashlytics.log(android.util.Log.INFO, "com.quavilin.GCMReceiver", "Registration id already bound to this uuid");
            return;
        }
        // The editor is taken now but applied only after the server result, so a failed call
        // leaves the uuid unrecorded and a later bind retries.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        new SignedCall("android/bind.json", "POST") {
            @Override
            protected final void safeOnPostExecute(Result res) {
                // The uuid is recorded only when reportException returns false for this result.
                if (!Quavilin.reportException("com.quavilin.GCMReceiver", res)) {
                    Crashlytics.log(android.util.Log.DEBUG, "com.quavilin.GCMReceiver", "GCM registration id is bound");
                    editor.putString("uuid", uuid);
                    editor.apply();
                }
            }
        }.executeInParallel("registration_id", registrationId, "version", Quavilin.versionCode);
    }

    /**
     * Needs Play services and a non-empty id from init. It leaves the static id and the stored
     * preferences unchanged.
     */
    public static void unregister(Context context) {
        final GoogleCloudMessaging gcm = getGCMInstance(context);
        if (gcm != null) {
            if (registrationId == null || registrationId.length() == 0) {
                Crashlytics.log(android.util.Log.DEBUG, "com.quavilin.GCMReceiver", "Device is not registered in GCM");
                return;
            }
            new SignedCall("android/unregister.json", "POST") {
                @Override
                protected final void safeOnPostExecute(Result res) {
                    // Only error codes below 600 are logged as warnings, and local error codes of
                    // 600 and above pass silently.
                    if (res.isError() && !res.isLocalError()) {
                        Crashlytics.log(android.util.Log.WARN, "com.quavilin.GCMReceiver",
                                "Unable to unregister " + GCMReceiver.registrationId + ". Wrong result " + res.toString());
                    }
                }
            }.executeInParallel("registration_id", registrationId);
        }
    }

    private static GoogleCloudMessaging getGCMInstance(Context context) {
        // Returns null unless Play services report SUCCESS, and every caller here treats null as
        // GCM being unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS ?
                null :
                GoogleCloudMessaging.getInstance(context);
    }

    static int getAppVersion(Context context) {
        try {
            // The installed versionCode is what init compares with the stored version, and a
            // missing own package becomes an unchecked exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    static SharedPreferences getGCMPreferences(Context context) {
        // Private preferences named after this class hold the registrationId, the version and the
        // bound uuid.
        return context.getSharedPreferences(GCMReceiver.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
