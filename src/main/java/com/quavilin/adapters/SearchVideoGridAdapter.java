/*
 * Pages video search results for a fixed query from "video/search.json" with page numbers starting
 * at 1, the user's UUID and liked=true. On a load error that is not local, it shows the result's
 * "message" field in a long toast. The query is parceled before the UserVideoGridAdapter state and
 * read back first when restoring.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.quavilin.migration.Result;
import com.quavilin.utils.UserUtil;

public class SearchVideoGridAdapter extends UserVideoGridAdapter {
	private final String query;
    
	SearchVideoGridAdapter(String query) {
		this(null, query);
	}
    
    public SearchVideoGridAdapter(Context context, String query) {
        super(context, "video/search.json", null);
		this.query = query;
    }

    @Override
	protected final Object[] getParams() {
        // As in user search, a page of 0 or below is rewritten to 1 before the request.
        page = page > 0 ? page : 1;
        return new Object[]{"video/search.json", "GET", "p", page, "uuid", UserUtil.getUUID(), "query" , query, "liked", true};
	}

    @Override
    protected final void onLoadError(Result result) {
        if (!result.isLocalError()) {
            // An absent "message" falls back to an empty string, so a toast is still shown, just
            // with no text.
            Toast.makeText(context, result.optString("message", ""), Toast.LENGTH_LONG).show();
        }
    }
    
    /*
     * ================= Parcelable Section ==================
     */
    public static final Parcelable.Creator<SearchVideoGridAdapter> CREATOR
            = new Parcelable.Creator<SearchVideoGridAdapter>() {
        @Override
        public final SearchVideoGridAdapter createFromParcel(Parcel parcel) {
            SearchVideoGridAdapter adapter = new SearchVideoGridAdapter(parcel.readString());
            UserVideoGridAdapter.initFromParcel(adapter, parcel);
            return adapter;
        }

        @Override
        public final SearchVideoGridAdapter[] newArray(int size) {
            return new SearchVideoGridAdapter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(query);
        super.writeToParcel(parcel, flags);
    }
}
