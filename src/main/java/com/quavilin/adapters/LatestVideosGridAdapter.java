/*
 * Loads the latest videos into a video grid from "video/latest.json", keyed by until value and
 * user UUID. Polling updates use VideoHelper.UPDATE_WITH_NEW_TYPES, and after each update
 * postUpdate re-sorts data with VideoHelper.newToOldComparator. The creator rebuilds the adapter
 * with a null context and then restores its saved state from the parcel.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.utils.UserUtil;
import com.quavilin.utils.VideoHelper;

import java.util.Collections;

public class LatestVideosGridAdapter extends VideoGridAdapter {

    /*
     * ================= Parcelable Section ==================
     */
    public static Parcelable.Creator<LatestVideosGridAdapter> CREATOR
            = new Parcelable.Creator<LatestVideosGridAdapter>() {
        @Override
        public final LatestVideosGridAdapter createFromParcel(Parcel parcel) {
            LatestVideosGridAdapter adapter = new LatestVideosGridAdapter(null);
            BaseLoadingListAdapter.initFromParcel(adapter, parcel);
            return adapter;
        }

        @Override
        public final LatestVideosGridAdapter[] newArray(int size) {
            return new LatestVideosGridAdapter[size];
        }
    };

    public LatestVideosGridAdapter(Context context) {
        super(context);
    }
    
    @Override
	protected final Object[] getParams() {
		// The raw limit is 24 per column before getLimitByColumns adjusts it; for example, 3
		// columns pass 72.
		return new Object[]{"video/latest.json", "GET", "until", getUntilValue(), "uuid", UserUtil.getUUID(), "limit", getLimitByColumns(getColumns() * 24)};
	}

    @Override
    protected final String[] applicableUpdates() {
        return VideoHelper.UPDATE_WITH_NEW_TYPES;
    }

    @Override
	protected final void postUpdate() {
		// Sorting after every update keeps newly merged videos in the order newToOldComparator
		// defines, rather than in arrival order.
		Collections.sort(data, VideoHelper.newToOldComparator);
	}
    
}
