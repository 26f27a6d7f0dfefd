/*
 * Static helpers for videos: descending comparators, a flag-reason picker that posts the chosen
 * reason, like and unlike requests that report to an optional ResultHandler, a share intent,
 * JSON-to-list parsing, and applying polled update events to a list in place. The requests run
 * asynchronously through ApiTask or SignedCall and finish in safeOnPostExecute. Only
 * UPDATE_WITH_NEW_TYPES lets polling append new videos.
 */
package com.quavilin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.ApiTask;
import com.quavilin.api.ResultHandler;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.Entity;
import com.quavilin.entities.Video;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.migration.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VideoHelper {
	/**
	 * Higher ids come first: ids 5 and 9 give 9 - 5 = 4, so 5 sorts after 9.
	 */
	public static Comparator<Entity> newToOldComparator = new Comparator<Entity>() {
		@Override
		public int compare(Entity vl, Entity vr) {
			return vr.getId() - vl.getId();
		}
	};
	public static Comparator<Video> sortByViewsComparator = new Comparator<Video>() {
		@Override
		public int compare(Video vl, Video vr) {
			return vr.getViews() - vl.getViews();
		}
	};

	/**
	 * applyPollingUpdates uses these when it is given no types; because "newvideo" is absent, new
	 * videos are ignored.
	 */
	public static final String[] DEFAULT_UPDATE_TYPES = {"viewlike", "dropvideo", "unlist", "updatevideo"};

	public static final String[] UPDATE_WITH_NEW_TYPES = {"viewlike", "dropvideo", "unlist", "updatevideo", "newvideo"};

	public static void flagVideoDialog(final Activity activity, final Video video) {
		new AlertDialog.Builder(activity)
			.setItems(R.array.flag_reasons, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String[] reasons = activity.getResources().getStringArray(R.array.flag_reasons);
					if (which < reasons.length) {
						new ApiTask() {
							@Override
							protected void onPreExecute() {
								ModalDialog.show(activity.getFragmentManager(), R.string.dialog_send);
							}

							@Override
							protected void safeOnPostExecute(Result result) {
								ModalDialog.dismiss(activity.getFragmentManager());
								Toast.makeText(activity, R.string.message_video_flagged, Toast.LENGTH_SHORT).show();
							}
						}.execute("video/flag.json", "POST", "id", video.getId(), "reason", reasons[which], "uuid", UserUtil.getUUID());
						// The picker closes as soon as the request starts, and the modal dialog
						// from onPreExecute covers the wait until the result arrives.
						dialog.dismiss();
					}
				}
			}).create().show();
	}

	public static void loopVideo(final int videoId, final ResultHandler callback) {
		new ApiTask() {
			@Override
			protected void safeOnPostExecute(Result result) {
				// With a null callback the like is still sent, but its result is dropped.
				if (callback != null) {
					if (result.isError()) {
						callback.onError(result);
					} else {
						callback.onResult(result);
					}
				}
			}
		}.executeInParallel("video/like.json", "POST", "id", videoId, "uuid", UserUtil.getUUID());
	}

	public static void unloopVideo(final int videoId, final ResultHandler callback) {
		// SignedCall takes the endpoint and method up front, so only the id is passed here, with
		// no uuid as loopVideo sends.
		new SignedCall("video/unlike.json", "POST") {
			@Override
			protected void safeOnPostExecute(final Result result) {
				if (callback != null) {
					(result.isError() ? new Runnable() {
						@Override
						public void run() {
							callback.onError(result);
						}
					} : new Runnable() {
						@Override
						public void run() {
							callback.onResult(result);
						}
					}).run();
				}
			}
		}.executeInParallel("id", videoId);
	}

	public static Intent getShareIntent(Video video, Context context) {
		// Without a title a default string is used; the shared text is the title, a space, then
		// the video page URL.
		String title = "";
		if (video.getTitle() != null) {
			title = video.getTitle();
		} else {
			title = context.getString(R.string.message_default_sharing);
		}
		return new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.label_video_sharing))
			.putExtra(Intent.EXTRA_TEXT, title + " " + Quavilin.getVideoPageUrl(video.getId()));
	}

	public static List<Video> toAdapterList(JSONArray arr) {
		return toAdapterList(arr, null);
	}

	public static List<Video> toAdapterList(JSONArray arr, List<Video> current) {
		List<Video> videos = new ArrayList<>(arr.length());
		int length = arr.length();
		for (int i = 0; i < length; i++) {
			try {
				videos.add(EntitiesFactory.video(arr.getJSONObject(i)));
			} catch (JSONException e) {
				Crashlytics.log(android.util.Log.WARN, "com.quavilin.VideoHelper", e.getMessage());
			}
		}
		// With a current list, the result of EntitiesFactory.filterExisting on both lists is
		// returned instead of the parsed list.
		if (current != null) {
			videos = EntitiesFactory.filterExisting(videos, current);
		}
		return videos;
	}

	public static boolean applyPollingUpdates(JSONArray arr, List<Video> current, String... types) {
		boolean update = false;
		// No types means DEFAULT_UPDATE_TYPES; events of any type not in the list are skipped.
		List<String> sTypes = Arrays.asList(types.length == 0 ? DEFAULT_UPDATE_TYPES : types);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject event = arr.optJSONObject(i);
			if (event != null) {
				String type = event.optString("type", "");
				if (sTypes.contains(type)) {
					// The new video is appended only if no listed video has its id, so a repeated
					// event neither duplicates it nor sets update.
					if (type.equals("newvideo")) {
						Video newV = EntitiesFactory.video(event);
						boolean alreadyListed = false;
						for (Video v : current) {
							if (v.getId() == newV.getId()) {
								alreadyListed = true;
								break;
							}
						}
						if (!alreadyListed) {
							update = true;
							current.add(newV);
						}
						continue;
					}
					// Other events change only the first video whose id equals videoId, which
					// defaults to 0. Example: viewlike with videoId 7, views 10 and likes 2 sets
					// video 7 to 10 views and 2 likes and makes the method return true.
					int videoId = event.optInt("videoId", 0);
					Iterator<Video> vIter = current.iterator();
					while (vIter.hasNext()) {
						Video v = vIter.next();
						if (v.getId() == videoId) {
							if ("viewlike".equals(type)) {
								v.setViewsLikes(event.optInt("views", 0), event.optInt("likes", 0));
								update = true;
								break;
							}
							if ("dropvideo".equals(type)) {
								// Removing through the iterator lets the list shrink while it is
								// walked, without a ConcurrentModificationException.
								vIter.remove();
								update = true;
								break;
							}
							if ("unlist".equals(type)) {
								vIter.remove();
								update = true;
								break;
							}
							if ("updatevideo".equals(type)) {
								// Only the title, thumbnail, description, views and likes are
								// copied, so the same object, with its id, stays in the list.
								Video newVideo = EntitiesFactory.video(event);
								v.setTitle(newVideo.getTitle());
								v.setThumbnail(newVideo.getThumbnail());
								v.setDescription(newVideo.getDescription());
								v.setViewsLikes(newVideo.getViews(), newVideo.getLikes());
								update = true;
								break;
							}
						}
					}
				}
			}
		}
		return update;
	}
}
