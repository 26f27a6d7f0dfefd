/*
 * Grid of users loaded page by page from a configurable endpoint; tapping a cell opens that user's
 * profile. doGetView tags every cell with its User so onClick can read it back. toList turns the
 * JSON result into User objects, and getParams asks for the next page by offset. writeToParcel and
 * initFromParcel save and restore uuid and endpoint after the base grid state, in that order.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.User;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserGridAdapter extends BaseGridAdapter<User> implements View.OnClickListener {

	public static final Parcelable.Creator<UserGridAdapter> CREATOR = new Parcelable.Creator<UserGridAdapter>() {

		@Override
		public UserGridAdapter createFromParcel(Parcel source) {
			// initFromParcel replaces the null uuid and endpoint and restores the base state.
			UserGridAdapter adapter = new UserGridAdapter(null, null, null);
			initFromParcel(adapter, source);
			return adapter;
		}

		@Override
		public UserGridAdapter[] newArray(int size) {
			return new UserGridAdapter[size];
		}
	};
	private final ImageLoader imageLoader;
	private String uuid;
	private String endpoint;

	public UserGridAdapter(Context context, String uuid, String endpoint) {
		super(context);
		this.uuid = uuid;
		this.endpoint = endpoint;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public final View doGetView(int position, View convertView, ViewGroup parent) {

		User item = getItem(position);

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.user_grid_item, null);
		}

		// The cell is tagged again on every call because a recycled view still carries the user of
		// its previous position.
		convertView.setTag(R.id.tag_user, item);
		convertView.setOnClickListener(this);
		((TextView) convertView.findViewById(R.id.title)).setText(item.getUsername());
		imageLoader.displayImage(item.getProfilePictureUrl(), (ImageView) convertView.findViewById(R.id.user_grid_picture), ThumbnailHelper.USER_DISPLAY);

		return convertView;
	}

	@Override
	protected final boolean doApplyUpdates(JSONArray updates) {
		return false;
	}

	@Override
	protected String getResultSetListName() {
		return "users";
	}

	@Override
	protected final List<User> toList(JSONArray array) {

		List<User> list = new ArrayList<User>(array.length());
		// An element that throws JSONException is logged and skipped, so the result can be shorter
		// than the array: 10 elements with one bad entry give 9 users.
		for (int i = 0, l = array.length(); i < l; ++i) {

			try {
				list.add(EntitiesFactory.user(array.getJSONObject(i)));
			}
			catch (JSONException e) {
				Crashlytics.log(Log.ERROR, "com.quavilin.UserListAdapter", e.getMessage());
			}
		}
		return list;
	}

	@Override
	protected final Parcelable.Creator<User> getCreator() {
		return User.CREATOR;
	}

	@Override
	protected Object[] getParams() {

		// The offset is the number of users already loaded, for example 30 after a first page of
		// 30, so the next request continues where the last one stopped.
		return new Object[]{endpoint, "GET",
				"offset", data.size(),
				"uuid", uuid,
				"current_uuid", UserUtil.getUUID()};
	}

	@Override
	public void onClick(View v) {

		User user = ThumbnailHelper.getEntityFromView(v, R.id.tag_user);

		// Only a view with id information opens the profile; a click from any other id throws
		// IllegalStateException.
		switch (v.getId()) {

			case R.id.information:
				NavigateTo.userProfile(context, user);
				break;

			default:
				throw new IllegalStateException("Unknown button was clicked " + v);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(uuid);
		dest.writeString(endpoint);
	}

	static void initFromParcel(UserGridAdapter adapter, Parcel source) {
		// Reads mirror writeToParcel: base state first, then uuid, then endpoint.
		BaseGridAdapter.initFromParcel(adapter, source);

		adapter.uuid = source.readString();
		adapter.endpoint = source.readString();
	}
}
