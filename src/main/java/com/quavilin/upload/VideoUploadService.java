/*
 * Runs a long-lived service that tracks resumable video uploads by content Uri and does their work
 * on a cached thread pool: first a create task, then a resumable upload task that intent actions
 * start, retry, pause or terminate. Worker tasks report back through local broadcasts. The
 * receivers drop completed, failed or terminated uploads from the map, keep one upload's
 * notification in the foreground, log tracking events and stop the service once nothing is in
 * progress. A connectivity receiver pauses every upload when the network drops and retries them
 * when it returns. Bound clients reach the same instance through LocalBinder to look uploads up.
 */
package com.quavilin.upload;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.entities.Video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoUploadService extends Service {
	private static final String TAG = "VideoUploadService";
	/**
	 * Every tracked upload, keyed by its Uri; iteration over this concurrent map is weakly
	 * consistent, so loops below never throw ConcurrentModificationException if entries change
	 * meanwhile.
	 */
	private final Map<Uri, UploadContext> uploads = new ConcurrentHashMap<Uri, UploadContext>();
	/**
	 * A live view, not a copy: it checks isInProgress again on every read, so each size and
	 * emptiness test below reflects each upload's current state.
	 */
	private final Map<Uri, UploadContext> uploadsInProgress = Maps.filterValues(uploads, new Predicate<UploadContext>() {
		@Override
		public boolean apply(UploadContext input) {
			return input.isInProgress();
		}
	});
	private final LocalBinder mBinder = new LocalBinder();
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	private Handler mHandler;
	/**
	 * The startId of the upload whose notification keeps the service in the foreground; 0 means
	 * none, which lets the next start or progress broadcast claim it.
	 */
	private int foregroundId;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Hands back the service object itself, so it works only for clients in the same process.
	 */
	public final class LocalBinder extends Binder {
		public final VideoUploadService getService() {
			return VideoUploadService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter filter = new IntentFilter("com.quavilin.BROADCAST_UPLOAD_COMPLETED");
		filter.addAction("com.quavilin.BROADCAST_UPLOAD_TERMINATED");
		filter.addAction("com.quavilin.BROADCAST_UPLOAD_ERROR");
		// One receiver handles all three terminal actions and tells them apart by action when
		// tracking.
		broadcastManager.registerReceiver(uploadRemoveReceiver, filter);

		broadcastManager.registerReceiver(uploadStartedReceiver, new IntentFilter("com.quavilin.BROADCAST_UPLOAD_STARTED"));
		broadcastManager.registerReceiver(uploadPausedReceiver, new IntentFilter("com.quavilin.BROADCAST_UPLOAD_PAUSED"));
		broadcastManager.registerReceiver(uploadProgressReceiver, new IntentFilter("com.quavilin.BROADCAST_UPLOAD_PROGRESS"));

		// Registered on the service context, unlike the others, because connectivity changes are
		// system broadcasts that LocalBroadcastManager never delivers.
		registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(uploadRemoveReceiver);
		broadcastManager.unregisterReceiver(uploadStartedReceiver);
		broadcastManager.unregisterReceiver(uploadPausedReceiver);
		broadcastManager.unregisterReceiver(uploadProgressReceiver);
		unregisterReceiver(connectivityReceiver);
		// A pause or retry still waiting on the handler must not run on the shut-down pool.
		mHandler.removeCallbacksAndMessages(null);
		broadcastManager = null;

		Crashlytics.log(Log.INFO, TAG, "Terminating all uploads");
		// Only uploads currently in progress are terminated; shutdown then stops the pool from
		// accepting work while running tasks return on their own.
		for (UploadContext upload : uploadsInProgress.values()) {
			terminateUpload(upload);
		}
		mThreadPool.shutdown();
	}

	/**
	 * Returns false only when a task exists and the status is neither ACTIVE nor PAUSE. An ACTIVE
	 * task is woken in place; otherwise a paused upload, or one with no task, gets a new
	 * ResumableUploadTask on the pool.
	 */
	private boolean retryUpload(UploadContext upload) {
		boolean hasRetried = true;
		Crashlytics.log(Log.DEBUG, TAG, "Retrying upload " + upload);
		if (upload.getStatus() == UploadContext.STATUS.ACTIVE && upload.getTask() != null) {
			// Task is active, wake it up
			upload.getTask().retry();
		}
		else if (upload.getStatus() != UploadContext.STATUS.PAUSE && upload.getTask() != null) {
			Crashlytics.log(Log.WARN, TAG, "Asked to retry upload, but unable to do it: " + upload);
			hasRetried = false;
		}
		else {
			mThreadPool.execute(new ResumableUploadTask(upload, this, mHandler));
		}
		return hasRetried;
	}

	/**
	 * Uploads without a task are left alone.
	 */
	private static void pauseUpload(UploadContext upload) {
		ResumableUploadTask task = upload.getTask();
		if (task != null) {
			Crashlytics.log(Log.DEBUG, TAG, "Pausing upload " + upload);
			task.pause();
		}
	}

	private static void terminateUpload(UploadContext upload) {
		if (upload != null) {
			ResumableUploadTask task = upload.getTask();
			if (task != null) {
				Crashlytics.log(Log.DEBUG, TAG, "Terminating upload " + upload);
				task.terminate();
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		Crashlytics.log(Log.DEBUG, TAG, "System asks to trim memory. Level: " + level +
				". Total uploads " + uploads.size() +
				", in progress " + uploadsInProgress.size());
		// Memory pressure stops the service only when no tracked upload reports being in progress.
		if (uploadsInProgress.isEmpty()) {
			Crashlytics.log(Log.INFO, TAG, "No uploads in progress or paused, stop self");
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// Service was restarted by the system
			return START_STICKY;
		}
		if (intent.getAction() == null) {
			throw new IllegalArgumentException("Intent action is required");
		}
		if (intent.getAction().equals("com.quavilin.resumable.create")) {
			// Should create new resumable
			Uri uri = intent.getData();
			UploadContext upload = uploads.get(uri);
			// An earlier attempt that ended in ERROR is replaced by a fresh context carrying the
			// new startId; any other existing entry counts as a duplicate.
			if (upload == null || upload.getStatus() == UploadContext.STATUS.ERROR) {
				Video video = intent.getParcelableExtra("com.quavilin.video_upload.VIDEO");
				upload = new UploadContext(uri, startId, video);

				uploads.put(uri, upload);
				mThreadPool.execute(new CreateVideoTask(this, upload));

				Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.UPLOAD, "create", uploadsInProgress.size());
				return START_STICKY;
			}
			else {
				// Such upload has already been queued, so let user know about it
				Toast.makeText(this, R.string.video_already_uploading, Toast.LENGTH_SHORT).show();
				return START_REDELIVER_INTENT;
			}
		}
		else if (intent.getAction().equals("com.quavilin.resumable.retry")) {
			if (!intent.hasExtra("com.quavilin.video_upload.CONTEXT")) {
				throw new IllegalArgumentException("Context is required to retry upload");
			}
			UploadContext upload = intent.getParcelableExtra("com.quavilin.video_upload.CONTEXT");
			// The incoming parcel replaces the entry for its Uri only when a retry was woken or
			// started.
			if (retryUpload(upload)) {
				uploads.put(upload.url, upload);

				Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.UPLOAD, "retry", uploadsInProgress.size());
			}
			// Sticky only while some upload is tracked, so an empty service is not recreated after
			// being killed.
			return uploads.size() > 0 ? START_STICKY : START_NOT_STICKY;
		}
		else if (intent.getAction().equals("com.quavilin.resumable.terminate")) {
			Uri uri = intent.getData();
			UploadContext upload = uploads.get(uri);
			if (upload != null) {
				terminateUpload(upload);
			}
			// Stops even when the Uri was unknown, provided nothing else is in progress.
			if (uploadsInProgress.isEmpty()) {
				stopSelf();
			}
			return uploads.size() > 0 ? START_STICKY : START_NOT_STICKY;
		}
		else if (intent.getAction().equals("com.quavilin.resumable.upload")) {
			// We have UploadContext and should start it!
			if (!intent.hasExtra("com.quavilin.video_upload.CONTEXT")) {
				throw new IllegalArgumentException("Context is required to start upload");
			}
			UploadContext contextParcel = intent.getParcelableExtra("com.quavilin.video_upload.CONTEXT");
			// Only a context that has finished the create step may start uploading.
			if (contextParcel.getStatus() != UploadContext.STATUS.CREATE) {
				throw new IllegalArgumentException("Video should be validated first");
			}

			mThreadPool.execute(new ResumableUploadTask(contextParcel, this, mHandler));
			uploads.put(contextParcel.url, contextParcel);
			return START_STICKY;
		}
		return START_STICKY;
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		private Runnable pauseUploads = new Runnable() {
			@Override
			public void run() {
				Crashlytics.log(Log.DEBUG, TAG, "Cancelling all uploads");
				// Walks every tracked upload, not just those in progress.
				for (UploadContext upload : uploads.values()) {
					pauseUpload(upload);
				}
			}
		};
		private Runnable retryUploads = new Runnable() {
			@Override
			public void run() {
				Crashlytics.log(Log.DEBUG, TAG, "Retrying all uploads");
				// Return values are ignored; uploads that cannot be retried stay as they are.
				for (UploadContext upload : uploads.values()) {
					retryUpload(upload);
				}
			}
		};

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isInitialStickyBroadcast()) {
				// Ignore the sticky broadcast delivered on registration
				return;
			}
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
			// Each change cancels any pending pause or retry and schedules the action for the
			// latest state 2 seconds later, so rapid flapping runs only the last one. For example,
			// losing and regaining the network within 1 second removes the pause before it fires,
			// and only the retry runs.
			mHandler.removeCallbacks(pauseUploads);
			mHandler.removeCallbacks(retryUploads);
			if (isConnected) {
				mHandler.postDelayed(retryUploads, 2000);
			}
			else {
				mHandler.postDelayed(pauseUploads, 2000);
			}
		}
	};

	private BroadcastReceiver uploadRemoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UploadContext upload = intent.getParcelableExtra("com.quavilin.video_upload.STATUS");
			// Removing the entry also takes it out of the in-progress view checked next.
			uploads.remove(upload.url);
			// With nothing left the whole service stops; otherwise, if this upload held the
			// foreground, clearing foregroundId lets the next start or progress broadcast promote
			// another upload's notification.
			if (uploadsInProgress.size() == 0) {
				stopSelf();
			}
			else if (upload.startId == foregroundId) {
				foregroundId = 0;
			}
			String label = "unknown";
			// The registered filter admits only these three actions, so "unknown" stays only for
			// an unexpected one.
			switch (intent.getAction()) {
				case "com.quavilin.BROADCAST_UPLOAD_COMPLETED":
					label = "finished";
					break;
				case "com.quavilin.BROADCAST_UPLOAD_ERROR":
					label = "error";
					break;
				case "com.quavilin.BROADCAST_UPLOAD_TERMINATED":
					label = "terminated";
					break;
			}
			Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.UPLOAD, label, uploadsInProgress.size());
		}
	};

	private BroadcastReceiver uploadStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first upload to report while no foreground is set claims it; later ones
			// leave the existing notification in place.
			if (foregroundId == 0) {
				Crashlytics.log(Log.DEBUG, TAG, "Foreground notification is not defined. Updating");
				Notification notification = intent.getParcelableExtra("com.quavilin.upload_task.NOTIFICATION");
				UploadContext upload = intent.getParcelableExtra("com.quavilin.video_upload.STATUS");
				// The upload's startId doubles as the notification id passed to startForeground.
				startForeground(upload.startId, notification);
				foregroundId = upload.startId;
			}
			Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.UPLOAD, "start", uploadsInProgress.size());
		}
	};

	private BroadcastReceiver uploadPausedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UploadContext upload = intent.getParcelableExtra("com.quavilin.video_upload.STATUS");
			Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.UPLOAD, "pause", uploadsInProgress.size());
			if (upload.startId == foregroundId) {
				foregroundId = 0;
				// Passing false leaves the paused upload's notification visible while the service
				// leaves the foreground.
				stopForeground(false);
			}
		}
	};

	private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The same promotion as the start receiver, so an upload that resumes after a pause,
			// or takes over from a removed one, regains the foreground on its next progress
			// update.
			if (foregroundId == 0) {
				Crashlytics.log(Log.DEBUG, TAG, "Foreground notification is not defined. Updating");
				Notification notification = intent.getParcelableExtra("com.quavilin.upload_task.NOTIFICATION");
				UploadContext upload = intent.getParcelableExtra("com.quavilin.video_upload.STATUS");
				startForeground(upload.startId, notification);
				foregroundId = upload.startId;
			}
		}
	};

	/**
	 * Returns null for a Uri that was never queued, or whose upload has been removed after
	 * completing, failing or terminating.
	 */
	public final UploadContext getUpload(Uri url) {
		return uploads.get(url);
	}
}
