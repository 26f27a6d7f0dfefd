/*
 * Posts a comment on a video through a signed API call, showing a loading dialog while the request
 * runs. The dialog is dismissed on either outcome. On error the server message is toasted and the
 * activity is closed; on success onSuccessfulComment receives the result and a comment event is
 * tracked under the video id.
 */
package com.quavilin.api;

import android.app.Activity;
import android.widget.Toast;

import com.quavilin.Quavilin;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.migration.Result;

import java.util.Locale;

public abstract class CommentTask extends SignedCall {
	private final int videoId;
	private final boolean inviteEligible;
	private final Activity activity;

	public CommentTask(final Activity activity, final int videoId, final boolean inviteEligible) {
		super("comment/add.json", "POST");
		this.activity = activity;
		this.videoId = videoId;
		this.inviteEligible = inviteEligible;
	}

	@Override
	protected void onPreExecute() {
		// onPreExecute runs on the UI thread before the request is sent.
		ModalDialog.loading(activity.getFragmentManager());
	}

	@Override
	protected final void safeOnPostExecute(final Result result) {
		ModalDialog.dismiss(activity.getFragmentManager());

		if (result.isError()) {
			Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_SHORT).show();
			activity.finish();
		} else {
			onSuccessfulComment(result);
			Quavilin.trackEvent(Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.COMMENT,
					Integer.toString(videoId));
		}
	}

	public final void execute(final String message) {
		// Keys and values alternate: video id, message body, the default locale's language code
		// (for example "en"), and the invite flag.
		super.executeInParallel("video_id", videoId, "body", message, "lang", Locale.getDefault().getLanguage(),
				"invite", inviteEligible);
	}

	/**
	 * Called with the result of a successfully added comment.
	 */
	protected abstract void onSuccessfulComment(final Result result);
}
