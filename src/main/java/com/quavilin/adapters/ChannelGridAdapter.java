/*
 * Base grid of channels. It parses the "channels" array from load responses and binds each cell
 * with ThumbnailHelper. Polled updates are applied to the loaded channels in place, limited to the
 * update types that applicableUpdates returns. Subclasses still supply the request parameters.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.R;
import com.quavilin.entities.Channel;
import com.quavilin.utils.ChannelHelper;
import com.quavilin.utils.ThumbnailHelper;

import java.util.List;

import org.json.JSONArray;

public abstract class ChannelGridAdapter extends BaseGridAdapter<Channel> {

    public ChannelGridAdapter(Context context) {
        super(context);
    }

    // ---------------------------- to be implemented by individual adapters -------------------------

    @Override
    protected final List<Channel> toList(final JSONArray jsonArray) {
        return ChannelHelper.toAdapterList(jsonArray);
    }

    @Override
    protected final Creator<Channel> getCreator() {
        return Channel.CREATOR;
    }

    /**
     * Subclasses can override this to narrow or widen which polled update kinds affect their
     * channels.
     */
    protected String[] applicableUpdates() {
        return ChannelHelper.DEFAULT_UPDATE_TYPES;
    }

    @Override
    protected final boolean doApplyUpdates(JSONArray updateInfo) {
        // The returned flag decides whether applyUpdates calls postUpdate and redraws the grid.
        return ChannelHelper.applyPollingUpdates(updateInfo, data, applicableUpdates());
    }

    // ---------------- private part of work with views ----------------

    @Override
    protected View doGetView(final int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (convertView == null) {
            // Inflated without a parent, so the layout's root layout parameters are not applied
            // from the grid.
            result = inflater.inflate(R.layout.grid_item_channel, null);
        }
        final Channel channel = getItem(position);

        ThumbnailHelper.initChannelItemView(result, channel);

        return result;
    }

    @Override
    protected final String getResultSetListName() {
        return "channels";
    }
}
