/*
 * Keeps a RealtimeListener fed with events from "updates/<lastId>". It polls, and when a GCM
 * registration id exists it also takes local broadcasts of com.quavilin.action.GCM_REALTIME.
 * startSync registers the receiver and posts run on the handler. run fires a GET, and its response
 * handler posts run again after syncDelay, which forms the loop that stopSync or the started flag
 * ends. Broadcasts and poll responses both go through the private onReceive, which drops events
 * that are not newer unless forced. Parceling keeps lastId, started, arguments and syncDelay but
 * not context or listener, so restoreState must follow unparceling before startSync.
 */
package com.quavilin.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.quavilin.receivers.GCMReceiver;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;
import com.quavilin.utils.polling.RealtimeListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class RealtimeSyncHelper extends BroadcastReceiver implements Parcelable, Runnable {

    private static final String TAG = RealtimeSyncHelper.class.getSimpleName();

    /**
     * Sent as the query of every poll. The presence of "subscribe" decides the delay after a
     * successful poll.
     */
    private Map<String, String> arguments = new HashMap<String, String>();
    private final Handler handler;
    private RealtimeListener listener;
    /**
     * Highest event id accepted so far. It is also the path suffix of the next poll.
     */
    private int lastId;
    private Context context;
    /**
     * Set by startSync and cleared by stopSync. Responses arriving while it is false are dropped
     * without rescheduling.
     */
    private boolean started;
    private long syncDelay = 120 * 1000;
    /**
     * True when the previous poll failed, which makes the next failure double the delay.
     */
    private boolean lastRequestError;

    /**
     * Used only by CREATOR. context and listener stay null until restoreState, and the Handler
     * binds to the calling thread's Looper.
     */
    private RealtimeSyncHelper() {
        handler = new Handler();
    }

    public RealtimeSyncHelper(Context context, RealtimeListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.handler = new Handler();
        String regId = GCMReceiver.getRegistrationId();
        if (regId != null && !"".equals(regId)) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Using gcm for realtime updates");
            arguments.put("subscribe", regId);
        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "GCM registration id is not set. Fallback to polling for realtime updates");
            syncDelay = 0;
        }
        if (UserUtil.getUUID() != null) {
            arguments.put("uuid", UserUtil.getUUID());
        }
    }

    public final void restoreState(Context context, RealtimeListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public final RealtimeSyncHelper addArgument(String key, String value) {
        arguments.put(key, value);
        return this;
    }

    public final void startSync() {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(
                        this,
                        new IntentFilter("com.quavilin.action.GCM_REALTIME")
                );

        Crashlytics.log(android.util.Log.DEBUG, TAG, "Scheduling sync");
        // Removing first keeps repeated startSync calls from queuing two runs at once.
        handler.removeCallbacks(this);
        handler.post(this);
        this.started = true;
    }

    public final void stopSync() {
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Stopping sync");
        if (started) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            handler.removeCallbacks(this);
            this.started = false;
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Stopped");
        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Sync was not started");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Integer lastId = Integer.valueOf(intent.getStringExtra("lastId"));
            JSONArray data = EntitiesFactory.jsonArray(intent.getStringExtra("data"));
            Crashlytics.log(android.util.Log.DEBUG, TAG, String.format("Received event from gcm: %d, %s", lastId, data));
            // Not forced, so a pushed event whose lastId is not above the current one is skipped.
            onReceive(listener, lastId, data, false);
        } catch (IOException e) {
            Log.w(TAG, "Failed to parse json", e);
        }
    }

    @Override
    public void run() {
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Scheduled sync");
        new ApiTask() {
            @Override
            protected final void safeOnPostExecute(com.quavilin.migration.Result result) {
                // The request may finish after stopSync. Returning here also ends the reschedule
                // loop.
                if (!started) {
                    Crashlytics.log(android.util.Log.DEBUG, TAG, "Ignoring response, as we're not syncing anymore");
                    return;
                }

                if (result.isError()) {
                    if (!result.isLocalError()) {
                        Crashlytics.log(android.util.Log.WARN, TAG, "Unable to complete sync request. Params: " + arguments + ". Response: " + result);
                    }
                    listener.onError(result);
                    // The first failure waits 5000 ms, and each further failure in a row doubles
                    // the wait: 10000, 20000, 40000, 80000, then a cap of 120000.
                    syncDelay = lastRequestError ? Math.min(120000, syncDelay * 2) : 5000;
                    Crashlytics.log(android.util.Log.INFO, TAG, "Unable to retrieve initial sync. Retrying in " + syncDelay + "ms");
                    lastRequestError = true;
                } else {
                    lastRequestError = false;
                    int lastId = result.optInt("lastId", 0);
                    JSONArray data = result.optJSONArray("data");
                    Crashlytics.log(android.util.Log.DEBUG, TAG, String.format("Received event on initial sync: %d, %s", lastId, data));

                    // Forced, so the server's lastId is taken even when it is lower than the
                    // current one.
                    onReceive(listener, lastId, data, true);
                    // With GCM, pushes cover the gap and the next poll waits 120000 ms. Without
                    // GCM it polls again at once.
                    syncDelay = arguments.get("subscribe") != null ? 120000 : 0;
                }
                handler.postDelayed(RealtimeSyncHelper.this, syncDelay);
            }
        }.executeInParallel("updates/" + lastId, "GET", QuavilinApi.toNameValueList(arguments));
    }

    private void onReceive(RealtimeListener listener, int lastId, JSONArray data, boolean force) {
        // With this.lastId at 10, an event with lastId 10 is skipped and one with 11 is taken.
        if (lastId <= this.lastId && !force) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Old event, skipping. Current lastId is " + this.lastId + ", suggested lastId " + lastId);
        } else {
            this.lastId = lastId;
            // lastId advances even when the data is empty, so a later event with the same id is
            // skipped.
            if (data != null && data.length() > 0) {
                listener.onDataReceived(data);
            } else {
                Crashlytics.log(android.util.Log.DEBUG, TAG, "Data is empty, nobody will be notified");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(lastId);
        // The boolean goes in as a one-element array. createFromParcel must read the fields in the
        // same order: int, boolean array, map, long.
        dest.writeBooleanArray(new boolean[]{started});
        dest.writeMap(arguments);
        dest.writeLong(syncDelay);
    }

    public static final Creator<RealtimeSyncHelper> CREATOR = new Creator<RealtimeSyncHelper>() {
        @Override
        public RealtimeSyncHelper createFromParcel(Parcel in) {
            RealtimeSyncHelper helper = new RealtimeSyncHelper();
            helper.lastId = in.readInt();
            final boolean[] data = new boolean[1];
            in.readBooleanArray(data);
            helper.started = data[0];
            helper.arguments = in.readHashMap(helper.getClass().getClassLoader());
            helper.syncDelay = in.readLong();
            return helper;
        }

        @Override
        public RealtimeSyncHelper[] newArray(int size) {
            return new RealtimeSyncHelper[size];
        }
    };
}
