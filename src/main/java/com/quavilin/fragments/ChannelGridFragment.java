/*
 * Shows a grid of channels whose self-loading adapter is supplied through the fragment arguments.
 * On first creation that adapter starts loading. After recreation the saved adapter is reused
 * without a new load. The adapter reports load start, completion and errors through
 * AdapterCallbacks, attached only between onResume and onPause, and these switch the loading,
 * empty and error views. A local broadcast carrying JSON data is applied to the adapter at any
 * time between onCreate and onDestroy.
 */
package com.quavilin.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.adapters.BaseGridAdapter;
import com.quavilin.adapters.BaseLoadingListAdapter;
import com.quavilin.entities.Channel;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.RenderUtil;

import java.io.IOException;

public class ChannelGridFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, BaseLoadingListAdapter.AdapterCallbacks {

    private static final String TAG = ChannelGridFragment.class.getSimpleName();
    private BaseGridAdapter<Channel> adapter;
    private View root;
    private GridView grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.channel_grid_fragment, container, false);
        root.findViewById(R.id.retry).setOnClickListener(this);

        // Arguments must exist and contain the adapter even when restoring, although a restored
        // adapter comes from saved state.
        if (getArguments() == null) {
            throw new IllegalStateException("Arguments are required");
        } else if (!getArguments().containsKey("com.quavilin.grid_fragment.adapter")) {
            throw new IllegalArgumentException("Adapter is required");
        } else if (savedInstanceState != null) {
            adapter = savedInstanceState.getParcelable("com.quavilin.channel_grid.ADAPTER");
            adapter.setContext(getActivity());
        } else {
            adapter = getArguments().getParcelable("com.quavilin.grid_fragment.adapter");
            adapter.setContext(getActivity());
            // Only the first creation starts a load; a restored adapter already holds its pages.
            adapter.loadMore();
        }

        grid = (GridView) root.findViewById(R.id.videos);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        // The adapter decides the number of grid columns.
        grid.setNumColumns(adapter.getColumns());

        // Callbacks are not attached until onResume, so a restored or already filled adapter gets
        // its completed state applied here; otherwise the loading view would stay.
        if (savedInstanceState != null || adapter.getCount() > 0) {
            onLoadComplete();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the current configuration every time the fragment resumes.
        onConfigurationChanged(getResources().getConfiguration());
        // Callbacks exist only while resumed, so a load that finishes while paused does not reach
        // onLoadComplete.
        adapter.setCallbacks(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.setCallbacks(null);
    }

    /**
     * Registered in onCreate, so updates reach the adapter even while paused. A payload that fails
     * to parse is logged and dropped.
     */
    private BroadcastReceiver updater = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                // The data extra holds JSON array text, which is turned into an array and handed
                // to the adapter.
                adapter.applyUpdates(EntitiesFactory.jsonArray(intent.getStringExtra("data")));
            } catch (IOException e) {
                Log.w(TAG, "Failed to parse json", e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updater, new IntentFilter("com.quavilin.FRAGMENT_UPDATE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the onCreate registration; without it LocalBroadcastManager would keep
        // holding this receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Callbacks are cleared before the adapter is saved, and are set again in onResume.
        adapter.setCallbacks(null);
        outState.putParcelable("com.quavilin.channel_grid.ADAPTER", adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Channel channel = adapter.getItem(position);
        NavigateTo.channel(getActivity(), channel);
    }

    @Override
    public final void onLoadStart() {
        // not used
    }

    @Override
    public final void onLoadComplete() {
        RenderUtil.gone(root, R.id.loading);
        // The empty view is attached only after a load, so an empty grid does not show it while
        // the first page is still loading.
        grid.setEmptyView(root.findViewById(android.R.id.empty));
    }

    @Override
    public final void onLoadError() {
        // If items are already shown, an error leaves the grid alone. Only an empty grid switches
        // to the error panel, with the empty view removed so both are not shown together.
        if (adapter.isEmpty()) {
            grid.setEmptyView(null);
            RenderUtil.gone(root, R.id.video_wrapper);
            RenderUtil.show(root, R.id.error);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                // Undoes what onLoadError hid, then asks the adapter to load again.
                RenderUtil.show(root, R.id.video_wrapper, R.id.loading);
                RenderUtil.gone(root, R.id.error);
                adapter.loadMore();
                break;
            default:
                // Only the retry button uses this fragment as its click listener.
                throw new IllegalArgumentException("Unknown button was clicked " + v);
        }
    }

}
