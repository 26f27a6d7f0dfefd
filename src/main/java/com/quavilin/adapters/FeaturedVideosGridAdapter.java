/*
 * Loads promoted videos into the news video grid, with its own column count and the newest video
 * first after each update.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.R;
import com.quavilin.utils.UserUtil;
import com.quavilin.utils.VideoHelper;

import java.util.Collections;

public class FeaturedVideosGridAdapter extends NewsVideosGridAdapter {

  public static Parcelable.Creator<FeaturedVideosGridAdapter> CREATOR =
      new Parcelable.Creator<FeaturedVideosGridAdapter>() {
        @Override
        public final FeaturedVideosGridAdapter createFromParcel(Parcel source) {
          // Rebuilt with a null Context and then handed to initFromParcel with the parcel.
          FeaturedVideosGridAdapter res = new FeaturedVideosGridAdapter(null);
          initFromParcel(res, source);
          return res;
        }

        @Override
        public final FeaturedVideosGridAdapter[] newArray(int size) {
          return new FeaturedVideosGridAdapter[size];
        }
      };

  public FeaturedVideosGridAdapter(Context context) {
    super(context);
  }

  @Override
  protected final Object[] getParams() {
    // The limit asks for 24 rows' worth of items: with 3 columns, 72 goes to getLimitByColumns.
    return new Object[] {
        "video/promoted.json", "GET",
        "until", getUntilValue(),
        "uuid", UserUtil.getUUID(),
        "limit", getLimitByColumns(getColumns() * 24),
    };
  }

  @Override
  protected final int getColumnResId() {
    return R.integer.grid_column_number_featured;
  }

  @Override
  protected final String[] applicableUpdates() {
    return VideoHelper.UPDATE_WITH_NEW_TYPES;
  }

  @Override
  protected final void postUpdate() {
    // Re-sorts the whole data list newest to oldest, so updates land in date order.
    Collections.sort(data, VideoHelper.newToOldComparator);
  }
}
