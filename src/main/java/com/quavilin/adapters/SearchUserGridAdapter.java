/*
 * Pages user search results for a fixed query from "user/search.json", numbering pages from 1 and
 * including the current user's UUID. The query is parceled ahead of the UserGridAdapter state, and
 * the creator reads it back first before restoring the rest.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.utils.UserUtil;

public class SearchUserGridAdapter extends UserGridAdapter {

	private final String query;

	/**
	 * Package-private, context-free constructor used by the parcel creator, which restores
	 * everything else afterwards.
	 */
	SearchUserGridAdapter(String query) {
		this(null, query);
	}
    
    public SearchUserGridAdapter(Context context, String query) {
        super(context, null, null);
		this.query = query;
    }

    @Override
	protected final Object[] getParams() {
        // Rewrites page in place so a page of 0 or below becomes 1 before the request is built.
        page = page > 0 ? page : 1;
        return new Object[]{"user/search.json", "GET", "p", page, "uuid", UserUtil.getUUID(), "query" , query};
	}
    
    /*
     * ================= Parcelable Section ==================
     */
    public static final Parcelable.Creator<SearchUserGridAdapter> CREATOR
            = new Parcelable.Creator<SearchUserGridAdapter>() {
        @Override
        public final SearchUserGridAdapter createFromParcel(Parcel parcel) {
            SearchUserGridAdapter adapter = new SearchUserGridAdapter(parcel.readString());
            UserGridAdapter.initFromParcel(adapter, parcel);
            return adapter;
        }

        @Override
        public final SearchUserGridAdapter[] newArray(int size) {
            return new SearchUserGridAdapter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(query);
        super.writeToParcel(parcel, flags);
    }
}
