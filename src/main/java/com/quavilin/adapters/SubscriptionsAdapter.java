/*
 * Lists the channels a user, given by UUID, subscribes to, as a single-column grid loaded from
 * "channel/subscriptions.json". When that UUID is the current user's, each row shows an
 * unsubscribe button and, for channels no longer subscribed, a subscribe-back button. Both send a
 * signed POST that flips the channel's flag on success. Thumbnail clicks open the channel and
 * avatar clicks open its author's profile. Every channel added is first marked subscribed, because
 * everything this endpoint returns is a subscription.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quavilin.Quavilin;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.Channel;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;

import java.util.Collection;

public class SubscriptionsAdapter extends ChannelGridAdapter implements View.OnClickListener {

	static final String TAG = SubscriptionsAdapter.class.getSimpleName();
	private final String uuid;
    private final boolean isOwnList;

	public SubscriptionsAdapter(Context context, String uuid) {
		super(context);
		this.uuid = uuid;
        // Compares the given UUID with the current user's, so a null uuid throws here.
        isOwnList = uuid.equals(UserUtil.getUUID());
	}
    
    @Override
    public final int getColumns() {
        return 1;
    }

    @Override
    public final boolean add(Collection<Channel> collection) {
        //set subscribed flag
        for (Channel channel : collection) {
            // The loaded channels are subscriptions by definition, so the flag starts true and
            // doGetView hides subscribe-back until an unsubscribe succeeds.
            channel.setSubscribed(true);
        }
        
        return super.add(collection);
    }

    @Override
	protected final Object[] getParams() {
		return new Object[]{"channel/subscriptions.json", "GET", "uuid", uuid, "until", getUntilValue()};
	}

    @Override
	protected final View doGetView(int position, View convertView, ViewGroup parent) {
		View view = convertView == null ? inflater.inflate(R.layout.channel_subscription_item, parent, false) : convertView;
		Channel channel = getItem(position);
		// The channel is tagged on the row so the click handlers below can recover it through
		// ThumbnailHelper.getEntityFromView.
		view.setTag(R.id.channel_object, channel);
		new RenderUtil.Builder(view)
                .add(R.id.imageThumbnail, channel.getThumbnail())
				.add(R.id.channel_avatar, channel.getAvatar())
				.add(R.id.item_title, channel.getTitle())
				.add(R.id.channel_profileName, channel.getAuthor())
				.add(R.id.channel_videosValue, channel.getVideos())
				.add(R.id.channel_followersValue, channel.getSubscribers())
				.render();
		
		final View subscribeBack = view.findViewById(R.id.subscribe_back_button);
		final View unsubscribe = view.findViewById(R.id.unsubscribe_button);
        
        // Only the owner's own list gets working buttons; on another user's list both are hidden
        // and get no listener.
        if (!isOwnList) {
            unsubscribe.setVisibility(View.GONE);
            subscribeBack.setVisibility(View.GONE);
        } else {
            unsubscribe.setVisibility(View.VISIBLE);
            // Subscribe-back is shown only after a channel has been unsubscribed; unsubscribe
            // stays visible either way.
            subscribeBack.setVisibility(channel.isSubscribed() ? View.GONE : View.VISIBLE);
            
            subscribeBack.setOnClickListener(this);
            unsubscribe.setOnClickListener(this);
        }
		
		view.findViewById(R.id.imageThumbnail).setOnClickListener(this);
		view.findViewById(R.id.channel_avatar).setOnClickListener(this);

		return view;
	}

    @Override
	public void onClick(final View view) {
		switch (view.getId()) {

		case R.id.subscribe_back_button:
		case R.id.unsubscribe_button: {
			final Channel channel = ThumbnailHelper.getEntityFromView(view, R.id.channel_object);
			// Both buttons share this call: a subscribed channel is unsubscribed and an
			// unsubscribed one is subscribed, so the endpoint follows the current flag rather than
			// which button was pressed.
			new SignedCall(channel.isSubscribed() ? "channel/unsubscribe.json" : "channel/subscribe.json", "POST") {
				@Override
				protected final void onPreExecute() {
					// Disabling the button stops repeat taps from sending a second request while
					// this one is running.
					view.setEnabled(false);
				}

				@Override
				protected final void safeOnPostExecute(Result result) {
					view.setEnabled(true);
					boolean error = Quavilin.reportException(SubscriptionsAdapter.TAG, result);
					if (error) {
						Toast.makeText(SubscriptionsAdapter.this.context, R.string.error_unable_process_data, Toast.LENGTH_LONG).show();
					} else {
						// The flag flips only after the server call succeeds. The item is found by
						// id in data, and notifyDataSetChanged redraws the rows so the buttons
						// match the new state.
						getItemById(channel.getId()).setSubscribed(!channel.isSubscribed());
						notifyDataSetChanged();
					}
				}
			}.executeInParallel("channel_id", channel.getId());
			break;
		}
            
		case R.id.imageThumbnail: {
			Channel channel = ThumbnailHelper.getEntityFromView(view, R.id.channel_object);
			NavigateTo.channel(context, channel);
			break;
		}
            
		case R.id.channel_avatar: {
			Channel channel = ThumbnailHelper.getEntityFromView(view, R.id.channel_object);
			// as it is Channel we need to create user from it with its avatar
			User user = new User(channel.getUuid(), channel.getAuthor());
            user.setChatPictureUrl(channel.getAvatar());
            user.setProfilePictureUrl(channel.getAvatar());            
			NavigateTo.userProfile(context, user);
			break;
		}
            
		default:
			// Only the four ids above get this adapter as listener in doGetView, so any other id
			// throws instead of being ignored.
			throw new IllegalArgumentException("Unable to handle view click for " + view);
		}
	}
    
    /*
	 * ================= Parcelable Section ==================
	 */
	public static final Parcelable.Creator<SubscriptionsAdapter> CREATOR
			= new Parcelable.Creator<SubscriptionsAdapter>() {
		@Override
		public final SubscriptionsAdapter createFromParcel(Parcel parcel) {
			// The uuid is read first because writeToParcel writes it before the inherited state.
			SubscriptionsAdapter adapter = new SubscriptionsAdapter(null, parcel.readString());
			BaseLoadingListAdapter.initFromParcel(adapter, parcel);
			return adapter;
		}

		@Override
		public final SubscriptionsAdapter[] newArray(int size) {
			return new SubscriptionsAdapter[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(uuid);		
		super.writeToParcel(parcel, flags);
	}
}
