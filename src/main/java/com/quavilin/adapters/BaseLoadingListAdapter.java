/*
 * Adds paged loading from a server to the list adapter. loadMore runs an async SignedCall with the
 * subclass's parameters. The JSON array named by getResultSetListName is turned into entities and
 * appended, and the next request uses the last item's id as its "until" cursor. An extra loading
 * row is counted while more pages may exist, and callers can be told when a load starts, fails or
 * finishes. The paging flags, server time offset and page number are written to and read from a
 * Parcel after the list.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.Entity;
import com.quavilin.migration.Result;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public abstract class BaseLoadingListAdapter<T extends Entity> extends BaseListAdapter<T> {

    private final static String TAG = BaseLoadingListAdapter.class.getSimpleName();

    protected AdapterCallbacks callbacks;

    /**
     * True while more pages may exist. It is cleared when the server signals the end.
     */
    protected boolean dynamicLoading = true;
    /**
     * Atomic because the flag is set when a load starts and cleared in the request callback.
     */
    protected AtomicBoolean isDataLoading = new AtomicBoolean(false);
    protected boolean initialDataLoaded = false;
    /**
     * Local clock in ms minus the server's reported time, taken from the last response that
     * carried "time".
     */
    protected AtomicLong timeDiff = new AtomicLong(0);
    /**
     * Zero by default. clearData sets it to -1, and each successful load adds one.
     */
    protected int page;

    public BaseLoadingListAdapter(Context context) {
        super(context);
    }

    // -------------------------- public part for individual adapters -------------------------

    public interface AdapterCallbacks {
        void onLoadStart();

        void onLoadError();

        void onLoadComplete();
    }

    public final void setCallbacks(AdapterCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    protected int getMaxListItemsCount(int totalCount) {
        return totalCount;
    }

    /**
     * Clears first, so the request's "until" cursor is null and the first page is fetched.
     */
    public final void reload() {
        clearData();
        loadMore();
    }

    public final void clearData() {
        data.clear();
        page = -1;
        notifyDataSetChanged();
    }

    /**
     * An empty or null array still triggers a redraw, so a loading row that is no longer counted
     * disappears.
     */
    protected final void addFromJson(JSONArray jArray) {
        if (jArray != null && jArray.length() > 0) {
            add(toList(jArray));
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean add(Collection<T> elements) {
        // Set even when the collection is empty, so from then on applyUpdates is no longer
        // ignored.
        initialDataLoaded = true;
        return super.add(elements);
    }

    /**
     * The id of the last item serves as the paging cursor. Null on an empty list asks for the
     * first page.
     */
    public final Integer getUntilValue() {
        int size = data.size();
        return size > 0 ? data.get(size - 1).getId() : null;
    }

    @Override
    protected boolean isLoadingIndicator(final int position) {
        // Only the single row right after the data is the loading row.
        return position == data.size();
    }

    @Override
    public int getCount() {

        // One extra row while more pages may come, or before anything has loaded. With 10 items
        // and paging ended, the count is 10.
        int addCount = dynamicLoading || !initialDataLoaded ? 1 : 0;

        return data.size() + addCount;
    }

    @Override
    public int getItemViewType(final int position) {

        if (isLoadingIndicator(position)) {
            // Keeps the loading row out of view recycling, so its view is never passed back as a
            // convertView for a data row.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        return super.getItemViewType(position);
    }

    public final void setTimeDifference(long timeDifference) {
        this.timeDiff.set(timeDifference);
    }

    public final void loadMore() {

        // Taken once, before the request, so the error log reports the exact parameters sent.
        final Object[] params = getParams();

        // Set before the task starts, so getView calls made meanwhile do not start a second
        // request.
        isDataLoading.set(true);

        SignedCall task = new SignedCall() {
            @Override
            protected final void onPreExecute() {
                notifyDataSetChanged();
            }

            @Override
            protected final void safeOnPostExecute(Result res) {
                if (res != null) {
                    if (res.isError()) {
                        // Only non-local errors are logged.
                        if (!res.isLocalError()) {
                            Crashlytics.log(Log.WARN, TAG, "Failed loading response for url: " + Arrays.toString(params) +
                                    ". Response: " + res);
                        }
                        // Cleared before onLoadError, so a retry from the error handler or a later
                        // getView can start a new load.
                        isDataLoading.set(false);
                        onLoadError(res);
                    } else {
                        JSONArray jArray = res.optJSONArray(getResultSetListName());
                        if (jArray == null) {
                            // A successful response without the expected array is treated as fatal
                            // instead of silently ending paging.
                            throw new IllegalStateException("Unable to fetch result from server");
                        }

                        // Paging stops on an empty page, when the items held plus this page reach
                        // the total (500 if absent), or when "more" is false.
                        if (jArray.length() == 0 || data.size() + jArray.length() >= getMaxListItemsCount(res.optInt("total", 500)) ||
                                !res.optBoolean("more", true)) {
                            dynamicLoading = false;
                        }

                        isDataLoading.set(false);
                        initialDataLoaded = true;
                        // "time" is in seconds. If the server reports 1000 and the local clock
                        // reads 1000500 ms, the offset becomes 500 ms.
                        int time = res.optInt("time", -1);
                        if (time > 0) {
                            timeDiff.set(new Date().getTime() - (time * 1000l));
                        }

                        // Flags are updated before adding, so the redraw that addFromJson triggers
                        // already drops the loading row when paging has ended.
                        addFromJson(jArray);
                        page++;

                        if (callbacks != null) {
                            callbacks.onLoadComplete();
                        }
                    }
                }
            }
        };
        task.setUnsigned();

        if (this.callbacks != null) {
            callbacks.onLoadStart();
        }

        // The callbacks hear onLoadStart before the request is sent.
        task.executeInParallel(params);
    }

    @Override
    public long getItemId(final int position) {
        // The loading row has no entity, so it gets an id that no data row uses.
        return isLoadingIndicator(position) ? Long.MAX_VALUE : super.getItemId(position);
    }

    // -------------------------- to be implemented by individual adapters -------------------------

    protected abstract Object[] getParams();

    protected abstract String getResultSetListName();

    protected abstract List<T> toList(JSONArray jsonArray);

    protected void onLoadError(Result res) {
        if (this.callbacks != null) {
            callbacks.onLoadError();
        }
    }

    public final boolean applyUpdates(JSONArray updateInfo) {
        if (!initialDataLoaded) {
            return false; //ignore updates until the list is loaded for the first time
        }
        return super.applyUpdates(updateInfo);
    }

    // ------------------------------- private work with parcelable ------------------------------

    @Override
    public void writeToParcel(Parcel out, int flags) {

        if (this.callbacks != null) {
            // Callbacks are not written, so a restored adapter has none until setCallbacks is
            // called.
            Crashlytics.log(Log.WARN, TAG, "Serializing callbacks is not supported");
        }

        super.writeToParcel(out, flags);
        // Order is list, flags, timeDiff, page; initFromParcel reads them in the same
        // order.
        out.writeBooleanArray(new boolean[]{
                dynamicLoading, isDataLoading.get(), initialDataLoaded
        });
        out.writeLong(timeDiff.get());
        out.writeInt(page);
    }

    static <T extends Entity> void initFromParcel(BaseLoadingListAdapter<T> adapter, Parcel in) {
        BaseListAdapter.initFromParcel(adapter, in);

        // No request is in flight after a restore, so only isDataLoading is reset.
        final boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        adapter.dynamicLoading = flags[0];
        adapter.isDataLoading.set(false);
        adapter.initialDataLoaded = flags[2];
        adapter.timeDiff.set(in.readLong());
        adapter.page = in.readInt();
    }

    /**
     * Turning this off removes the loading row once initial data exists, and no further page is
     * requested from getView.
     */
    public final void setDynamicLoading(boolean dynamicLoading) {
        this.dynamicLoading = dynamicLoading;
    }
}
