/*
 * Lays out a loading list as a grid whose row width comes from an integer resource. Both the item
 * count and the page size are rounded so data plus loading cells fill whole rows. The column count
 * is read lazily from the current Context and cached. Any position past the loaded data is drawn
 * as a loading cell, and showing one starts the next page load. Data cells are built by the
 * subclass through doGetView.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.R;
import com.quavilin.entities.Entity;

public abstract class BaseGridAdapter<T extends Entity> extends BaseLoadingListAdapter<T> {

    /**
     * Cached column count. Zero means it has not been read yet, and getColumns reads it on the
     * next call.
     */
    private int columns;

    public BaseGridAdapter(Context context) {
        super(context);
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);

        // Clears the cache so the next getColumns reads the resource through the new context.
        this.columns = 0;
    }

    protected int getColumnResId() {
        return R.integer.grid_view_column_size;
    }

    public int getColumns() {
        if (columns == 0) {
            if (context == null) {
                throw new IllegalStateException("Context is not set");
            }
            this.columns = context.getResources().getInteger(getColumnResId());
        }

        return columns;
    }

    protected final int getLimitByColumns(int limit) {
        // Returns a page size that makes held items plus the page a multiple of the column count.
        // With 3 columns, 7 items and limit 24, (7+24)%3 is 1, so 3-1+24 gives 26, and 7+26 is 33.
        // With 6 items, 30%3 is 0, so the result is 27, which adds one more full row.
        return getColumns() - (data.size() + limit) % getColumns() + limit;
    }

    @Override
    public int getCount() {
        if (data.size() == 0) {
            return 0;
        } else {
            int count = data.size();
            if (dynamicLoading) {
                // Pads the last row with loading cells. With 3 columns, 7 items give 7+2=9. With 6
                // items, 6+3=9, a whole extra row.
                count += getColumns() - data.size() % getColumns();
            }

            return count;
        }
    }

    // ---------------- private part of work with views ----------------

    /**
     * Delegates text view building job to the implementations
     */
    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        final View result;
        if (isLoadingIndicator(position)) {
            result = inflater.inflate(R.layout.loading_more, parent, false);

            // Grids wider than two columns keep the visible spinner one cell further from the end.
            int noProgressItems = getColumns() > 2 ? 2 : 1;
            // Only a cell drawn while no request runs triggers a load, so several padding cells do
            // not start several requests.
            if (!isDataLoading.get() && dynamicLoading) {
                loadMore();
            }
            // Only the cell at count minus noProgressItems stays visible; with 3 columns and 7
            // items that is position 7. The rest are INVISIBLE but keep their space.
            if (position != data.size() + (getColumns() - data.size() % getColumns()) - noProgressItems) {
                result.setVisibility(View.INVISIBLE);
            }
        } else {

            result = doGetView(position, convertView, parent);
        }

        return result;
    }

    protected abstract View doGetView(final int position, View convertView, ViewGroup parent);

    @Override
    protected final boolean isLoadingIndicator(final int position) {
        // Every padding cell at or past data.size() is a loading cell, not just the first one.
        return position >= data.size();
    }

    // ---------------- private part of work with parcelable ----------------

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // Drops the cached column count on this instance, so the next getColumns reads the
        // resource again.
        this.columns = 0;

        super.writeToParcel(out, flags);
    }

}
