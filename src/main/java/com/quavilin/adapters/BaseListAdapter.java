/*
 * Holds the entities behind a list view in a synchronized list, and serves items and their ids
 * from it. Every change made here is followed by notifyDataSetChanged. Subclasses supply the
 * parcel Creator and the logic that applies polled JSON updates. The list is written to and read
 * back from a Parcel so an adapter can be rebuilt after a restore.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.quavilin.entities.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public abstract class BaseListAdapter<T extends Entity> extends BaseAdapter implements Parcelable {

    protected final List<T> data;
    protected LayoutInflater inflater;
    /**
     * Package-private so sibling adapters can use it for navigation and casts. It can be null
     * after a parcel restore until setContext is called.
     */
    Context context;

    // -------------------------- public part of individual adapters -------------------------

    public BaseListAdapter(Context context) {
        data = Collections.synchronizedList(new ArrayList<T>());
        // A null context leaves inflater unset, so views cannot be built until setContext gets a
        // real one.
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    public boolean add(Collection<T> elements) {
        // Notifies only when addAll changed the list, so an empty collection returns false without
        // a redraw.
        if (data.addAll(elements)) {
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Whether the row at position is the loading row rather than data; plain lists have none.
     */
    protected boolean isLoadingIndicator(final int position) {
        return false;
    }

    @Override
    public final T getItem(final int position) {
        // Positions past the data throw. Subclasses that count extra loading rows must check
        // isLoadingIndicator before calling this.
        return data.get(position);
    }

    /**
     * Linear search by entity id. Returns null when no item matches.
     */
    public final T getItemById(final int id) {

        for (T entity : data) {
            if (entity.getId() == id) {
                return entity;
            }
        }

        return null;
    }

    @Override
    public long getItemId(final int position) {
        return data.get(position).getId();
    }

    public final List<T> getData() {
        return data;
    }

    // -------------------------- to be implemented by individual adapters -------------------------

    protected abstract Creator<T> getCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    protected abstract boolean doApplyUpdates(JSONArray updateInfo);

    /**
     * postUpdate runs before the redraw, and only when doApplyUpdates reported a change.
     */
    public boolean applyUpdates(JSONArray updateInfo) {
        final boolean hasUpdates = doApplyUpdates(updateInfo);
        if (hasUpdates) {
            postUpdate();
            notifyDataSetChanged();
        }
        return hasUpdates;
    }

    protected void postUpdate() {
    }

    // ------------------------------- private work with parcelable ------------------------------

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the entity list is written here. Subclasses append their own fields after it.
        out.writeTypedList(data);
    }

    static <T extends Entity> void initFromParcel(BaseListAdapter<T> adapter, Parcel in) {
        // Fills the adapter's existing list with the creator the subclass supplies. It must run
        // first when reading, to match the write order.
        in.readTypedList(adapter.data, adapter.getCreator());
    }
}
