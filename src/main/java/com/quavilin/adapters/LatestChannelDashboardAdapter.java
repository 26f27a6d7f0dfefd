/*
 * Shows the newest channels on a dashboard list, with one extra "show more" row appended after the
 * channels whenever there is at least one. getCount, getItemViewType and getView all treat the
 * last position as that row, so the three must stay in agreement. Clicks on that row open
 * LatestChannelsActivity with up to the first 12 channels, and clicks on a channel thumbnail open
 * that channel.
 */
package com.quavilin.adapters;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.activities.LatestChannelsActivity;
import com.quavilin.entities.Channel;
import com.quavilin.utils.ChannelHelper;
import com.quavilin.utils.ThumbnailHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class LatestChannelDashboardAdapter extends BaseListAdapter<Channel> implements View.OnClickListener {

	
	/**
	 * Passes null to the base constructor, so the inflater and context this class uses must be
	 * supplied by BaseListAdapter some other way before getView or onClick runs.
	 */
	protected LatestChannelDashboardAdapter() {
		super(null);
	}

    @Override
    public int getCount() {
        //for "show more"
        int realCount = super.getCount();
        // The extra slot is the "show more" row. An empty list reports 0 so that no lone "show
        // more" row appears; for example, 5 channels report 6, with the row at position 5.
        return realCount > 0 ? realCount + 1 : 0;
    }

    @Override
	protected final boolean doApplyUpdates(JSONArray entities) {
		// Polling updates are merged into data by ChannelHelper using its default update types,
		// and its boolean result is returned unchanged.
		return ChannelHelper.applyPollingUpdates(entities, data, ChannelHelper.DEFAULT_UPDATE_TYPES);
	}

	@Override
	protected final Parcelable.Creator<Channel> getCreator() {
		return Channel.CREATOR;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The last position is the "show more" row, so getItem is never called for it; that index
        // is one past the end of data.
        if (position == getCount() - 1) {
            //show more
            view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.channel_show_more_item, parent, false);
            }
            view.findViewById(R.id.show_more).setOnClickListener(this);
            return view;
        }

		Channel channel = getItem(position);
		view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.channel_list_item, parent, false);
        }
		ThumbnailHelper.initChannelItemView(view, channel);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.show_more:
            Intent intent = new Intent(context, LatestChannelsActivity.class);
            // The subList view is copied into a new ArrayList because the extra needs an ArrayList
            // of Parcelables. Math.min caps the count at 12 and prevents an out-of-range index on
            // shorter lists; for example, 30 channels send 12 and 5 channels send 5.
            intent.putParcelableArrayListExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA", new ArrayList<Channel>(data.subList(0, Math.min(data.size(), 12))));
            context.startActivity(intent);
			break;
            
		case R.id.channel_imageThumbnail:
			Channel channel = ThumbnailHelper.getEntityFromView(v, R.id.channel_object);
			NavigateTo.channel(context, channel);
			break;
            
		default:
			break;
		}
	}
	
    @Override
	public int getViewTypeCount() {
		return 2;
	}

    @Override
	public int getItemViewType(int position) {
		// Type 0 is the "show more" row and type 1 is a channel row, matching the two types
		// declared above, so recycled convertViews are only reused for rows of the same layout.
		return position == getCount() - 1 ? 0 : 1;
	}

}
