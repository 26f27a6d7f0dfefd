/*
 * Turns server JSON into Channel lists and keeps such a list in step with polling updates; it also
 * builds a plain-text share Intent for one channel. Both list operations build each Channel
 * through EntitiesFactory.channel. applyPollingUpdates changes the caller's list in place and
 * reports whether it changed anything.
 */
package com.quavilin.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.entities.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChannelHelper {

    private static final String    TAG                 = ChannelHelper.class.getSimpleName();

    /**
     * Filter used by applyPollingUpdates when the caller passes no types, so that all three update
     * kinds apply.
     */
    public static final String[]   DEFAULT_UPDATE_TYPES = new String[] { "newchannel", "dropchannel", "updatechannel" };

    public static Intent getShareIntent(final Channel channel, final Context context) {

        // A null channel title falls back to a string resource. The shared text is that title, a
        // space, then the channel page URL built from the channel id.
        String title = null;
        if (channel.getTitle() != null) {
            title = channel.getTitle();
        } else {
            title = context.getString(R.string.channel_share_default_title);
        }
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.channel_share_subject)).putExtra(Intent.EXTRA_TEXT,
                title + ' ' + Quavilin.getChannelPageUrl(channel.getId()));
    }

    /**
     * Any element that cannot be read or built is logged and skipped, so the result can be shorter
     * than the input array. Its capacity is preset to the input length.
     */
    public static List<Channel> toAdapterList(final JSONArray in) {
        final int length = in.length();
        final List<Channel> data = new ArrayList<Channel>(length);
        for (int i = 0;i < length;i++) {
            try {
                data.add(EntitiesFactory.channel(in.getJSONObject(i)));
            } catch (final Exception e) {
                Crashlytics.log(Log.ERROR, TAG, e.getMessage());
            }
        }
        return data;
    }

    /**
     * Each update is applied only if its type is one of the three known kinds and is also in the
     * filter. Unknown types are ignored even if the filter lists them. Example: with data holding
     * ids 3 and 5, the update {type:"dropchannel", id:5} removes 5 and returns true.
     */
    public static boolean applyPollingUpdates(final JSONArray updates, final List<Channel> data, final String... types) {
        boolean modified = false;
        final List<String> filter = Arrays.asList(types.length == 0 ? ChannelHelper.DEFAULT_UPDATE_TYPES : types);
        for (int i = 0;i < updates.length();i++) {
            final JSONObject update = updates.optJSONObject(i);
            if (update != null) {
                // Entries that are not JSON objects are skipped, and a missing type becomes "",
                // which matches no known kind.
                final String type = update.optString("type", "");
                if ("newchannel".equals(type) || "dropchannel".equals(type) || "updatechannel".equals(type)) {
                    if (filter.contains(type)) {
                        if ("newchannel".equals(type)) {
                            // The new channel is built from the whole update object and appended
                            // only if no current entry has its id. A second newchannel with the
                            // same id in one batch is therefore skipped, because the first has
                            // already been added.
                            final Channel channel = EntitiesFactory.channel(update);
                            boolean isNew = true;
                            for (final Channel entry : data) {
                                if (entry.getId() == channel.getId()) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) {
                                modified = true;
                                data.add(channel);
                            }
                        } else {
                            // A missing id defaults to 0. Only the first entry with a matching id
                            // is touched, because each branch breaks out of the loop.
                            final int id = update.optInt("id", 0);
                            for (int j = 0;j < data.size();j++) {
                                final Channel channel = data.get(j);
                                if (channel.getId() == id) {
                                    if ("dropchannel".equals(type)) {
                                        modified = true;
                                        data.remove(j);
                                        break;
                                    } else if ("updatechannel".equals(type)) {
                                        modified = true;
                                        // The replacement is built from the update object and
                                        // keeps the old entry's position in the list.
                                        data.set(j, EntitiesFactory.channel(update));
                                        break;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return modified;
    }

}
