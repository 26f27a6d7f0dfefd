/*
 * Caches the child views of a playlist row, so findViewById runs once per row view instead of on
 * every bind. The holder is kept on the row under the R.id.holder tag, and get creates it the
 * first time it is needed.
 */
package com.quavilin.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.R;

final class VideoRowViewHolder {
	public final TextView title;
	public final TextView author;
	public final TextView timestamp;
	public final TextView position;
	public final ImageView thumbnail;

	private VideoRowViewHolder(final View parent) {
		this.title = (TextView) parent.findViewById(R.id.title);
		this.author = (TextView) parent.findViewById(R.id.author);
		this.timestamp = (TextView) parent.findViewById(R.id.timestamp);
		this.thumbnail = (ImageView) parent.findViewById(R.id.thumbnail);
		this.position = (TextView) parent.findViewById(R.id.position);
	}

	public static VideoRowViewHolder get(final View parent) {
		// A recycled row returns its stored holder; only a row that has none pays for the lookups
		// and gets a holder tagged onto it.
		VideoRowViewHolder holder = (VideoRowViewHolder) parent.getTag(R.id.holder);
		if (holder == null) {
			holder = new VideoRowViewHolder(parent);
			parent.setTag(R.id.holder, holder);
		}
		return holder;
	}
}
