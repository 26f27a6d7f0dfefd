/*
 * Shows suggested users, each with a follow or unfollow button, and adds one footer row with a
 * follow-all button once the list holds at least one user. getView fills each user row from data
 * and tags it with its User. onClick reads that User back through
 * ThumbnailHelper.getEntityFromView and sends the request through UserHelper. On success it
 * changes the user's followed flag and calls notifyDataSetChanged, so the next getView swaps which
 * button shows.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilin.R;
import com.quavilin.api.ResultHandler;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;

public final class TopUsersAdapter extends BaseListAdapter<User> implements View.OnClickListener {

	private final ImageLoader imageLoader;

	public TopUsersAdapter(Context context) {
		super(context);

		imageLoader = ImageLoader.getInstance();
	}

	@Override
	protected boolean doApplyUpdates(JSONArray updates) {
		return false;
	}

	@Override
	protected Parcelable.Creator<User> getCreator() {
		return User.CREATOR;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions below data.size() are user rows (type 0), and the one position equal to
		// data.size() is the footer (type 1). With 4 users, positions 0 to 3 are users and 4 is
		// the footer.
		return position < data.size() ? 0 : 1;
	}

	@Override
	public int getCount() {
		// An empty list yields no rows at all, so the footer appears only when there is at least
		// one user; otherwise one extra row is counted for it.
		return data.size() == 0 ? 0 : data.size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (position < data.size()) {

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.user_suggestion_item, parent, false);
			}

			User item = getItem(position);
			View button = convertView.findViewById(R.id.follow);
			// Only one of the two buttons is visible, chosen by isFollowed. Both share this
			// adapter as listener because onClick tells them apart by view id.
			button.setVisibility(item.isFollowed() ? View.GONE : View.VISIBLE);
			button.setOnClickListener(this);
			button = convertView.findViewById(R.id.unfollow);
			button.setVisibility(item.isFollowed() ? View.VISIBLE : View.GONE);
			button.setOnClickListener(this);
			((TextView) convertView.findViewById(R.id.title)).setText(item.getUsername());
			imageLoader.displayImage(item.getChatPictureUrl(), (ImageView) convertView.findViewById(R.id.top_user_picture), ThumbnailHelper.USER_DISPLAY);
			// The user is stored under key R.id.tag_user so that onClick can read it back from the
			// clicked button with the same key.
			convertView.setTag(R.id.tag_user, item);
		}
		else {

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.after_top_user_suggestion_item, parent, false);
			}

			// The footer row carries no user; its button's case in onClick works over the whole
			// data list instead.
			convertView.findViewById(R.id.follow_all).setOnClickListener(this);
		}

		return convertView;
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {

			case R.id.follow_all:

				// On tap the button is disabled and shows "..."; one follow request is then sent
				// per listed user.
				v.setEnabled(false);
				((Button) v).setText("...");

				// Each user gets its own request and handler. Each success marks that user
				// followed and redraws, so rows switch to the unfollow button one by one as
				// answers arrive. A failed request leaves its user unchanged.
				for (final User item : data) {

					UserHelper.follow(item.getUuid(), new ResultHandler() {

						@Override
						public void onResult(Result result) {

							item.setFollowed(true);
							notifyDataSetChanged();
						}

						@Override
						public void onError(Result result) {
						}
					});

				}
				break;

			case R.id.follow:
				// The user is read back through the same tag key that getView used when it bound
				// the row.
				final User item = ThumbnailHelper.getEntityFromView(v, R.id.tag_user);
				UserHelper.follow(item.getUuid(), new ResultHandler() {

					@Override
					public void onResult(Result result) {

						// Marking the user followed before the redraw is what makes getView hide
						// this follow button and show unfollow.
						item.setFollowed(true);
						Toast.makeText(context, context.getString(R.string.following_to, item.getUsername()), Toast.LENGTH_SHORT).show();
						notifyDataSetChanged();
					}

					@Override
					public void onError(Result result) {

						// On failure the followed flag is untouched, and the server's message is
						// shown, or an empty string when it has none.
						v.setEnabled(true);
						Toast.makeText(context, result.optString("message", ""), Toast.LENGTH_LONG).show();
					}
				});
				break;

			case R.id.unfollow:
				// Disabled before the request so a second tap cannot send it twice, and enabled
				// again once answered; on success the redraw hides it until the next follow.
				v.setEnabled(false);

				final User unfollowed = ThumbnailHelper.getEntityFromView(v, R.id.tag_user);
				UserHelper.unfollow(unfollowed.getUuid(), new ResultHandler() {

					@Override
					public void onResult(Result result) {

						v.setEnabled(true);
						// Clearing the flag before notifyDataSetChanged lets the redraw show the
						// follow button again for this user.
						unfollowed.setFollowed(false);
						Toast.makeText(context, context.getString(R.string.unfollowing_to, unfollowed.getUsername()), Toast.LENGTH_SHORT).show();
						notifyDataSetChanged();
					}

					@Override
					public void onError(Result result) {

						v.setEnabled(true);
						Toast.makeText(context, result.optString("message", ""), Toast.LENGTH_LONG).show();
					}
				});
				break;
		}
	}
}
