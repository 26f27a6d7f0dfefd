/*
 * Shows a grid of videos from a parcelable adapter passed in the fragment arguments, and switches
 * between loading, empty and retry views as the adapter reports back through the AdapterCallbacks
 * methods. Callbacks are attached in onCreateView and onResume and cleared in onPause and
 * onSaveInstanceState. A local broadcast receiver feeds JSON updates into the adapter. Memory
 * trimming while not resumed drops the data, which reloads on the next resume.
 */
package com.quavilin.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Objects;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.adapters.BaseLoadingListAdapter;
import com.quavilin.adapters.VideoGridAdapter;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.FragmentUtils;
import com.quavilin.utils.Log;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.UserUtil;

import java.io.IOException;

public class VideoGridFragment extends QuavilinFragment
            implements View.OnClickListener, BaseLoadingListAdapter.AdapterCallbacks {

    private static final String TAG = VideoGridFragment.class.getSimpleName();

    private View root;
    private GridView grid;

    private VideoGridAdapter adapter;

    private FragmentUtils.FragmentLifecycleListener listener;
    /**
     * Set when onTrimMemory cleared the adapter; it survives in the saved state, makes onResume
     * reload, and reload clears it again.
     */
    private boolean trimmed;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentUtils.FragmentLifecycleListener) {
            listener = (FragmentUtils.FragmentLifecycleListener) activity;
        } else {
            listener = new FragmentUtils.NullFragmentLifeCycleListener();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Both the arguments and the adapter key are required; a caller that omits either fails
        // here with IllegalStateException.
        if (bundle == null) {
            throw new IllegalStateException("Fragment initialized without arguments");
        }
        if (!bundle.containsKey("com.quavilin.grid_fragment.adapter")) {
            throw new IllegalStateException("Adapter should be included with arguments");
        }

        root = inflater.inflate(R.layout.grid_fragment, container, false);

        root.findViewById(R.id.capture_video).setOnClickListener(this);
        String uuid = bundle.getString("com.quavilin.profile_adapter.uuid");

        grid = (GridView) root.findViewById(R.id.video_grid);
        // A restored fragment takes its adapter and trimmed flag from the saved state, keeping the
        // items already loaded; only a fresh fragment uses the adapter from the arguments.
        if (savedInstanceState != null) {
            adapter = savedInstanceState.getParcelable("com.quavilin.video_grid.ADAPTER");
            trimmed = savedInstanceState.getBoolean("com.quavilin.video_grid.TRIMMED");
        } else {
            adapter = bundle.getParcelable("com.quavilin.grid_fragment.adapter");
        }
        // Context and callbacks are set on every creation, since onSaveInstanceState clears the
        // callbacks before storing the adapter.
        adapter.setContext(getActivity());
        adapter.setCallbacks(this);

        grid.setNumColumns(adapter.getColumns());
        grid.setAdapter(adapter);

        // The record button stays only when the profile UUID equals the current user's
        // (Objects.equal counts two nulls as equal) and show_record is true; a missing flag counts
        // as false.
        if (!Objects.equal(uuid, UserUtil.getUUID())
                || !bundle.getBoolean("com.quavilin.video_fragment.show_record", false)) {
            root.findViewById(R.id.capture_video).setVisibility(View.GONE);
        }
        if (savedInstanceState != null || adapter.getCount() > 0) {
            onLoadComplete();
        }
        // Only a fresh fragment starts a load; a restored one relies on its stored data, or on
        // onResume reloading it when trimmed.
        if (savedInstanceState == null) {
            adapter.loadMore();
        }
        return root;
    }

    /**
     * @return an actual adapter for this fragment
     */
    public final VideoGridAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the receiver is tied to this fragment
        // instance.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(updater, new IntentFilter("com.quavilin.FRAGMENT_UPDATE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updater);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.setCallbacks(this);
        if (trimmed) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Reloading data that was trimmed previously");
            reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.setCallbacks(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        adapter.setCallbacks(null);
        outState.putParcelable("com.quavilin.video_grid.ADAPTER", adapter);
        outState.putBoolean("com.quavilin.video_grid.TRIMMED", trimmed);
    }

    private final BroadcastReceiver updater = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent intent) {
            try {
                // Expects a "data" extra holding a JSON array; if it cannot be deserialized the
                // broadcast is only logged and the adapter is left unchanged.
                adapter.applyUpdates(EntitiesFactory.jsonArray(intent.getStringExtra("data")));
            } catch (IOException e) {
                Log.w(TAG, "Unable to deserialize json", e);
            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_video:
                NavigateTo.captureVideo(getActivity());
                break;
            case R.id.try_again:
                reload();
                break;
            default:
                // Only the record and retry buttons register this listener, so any other view id
                // ends in an exception.
                throw new IllegalStateException("Unknown view was clicked " + v);
        }
    }

    private void reload() {
        trimmed = false;
        // The empty view is removed first so the grid does not show the empty state while the new
        // load runs; then progress shows and both the retry and empty views are hidden.
        grid.setEmptyView(null);
        RenderUtil.show(root, R.id.progress_bar, R.id.progress_bar_label);
        RenderUtil.gone(root, R.id.empty, android.R.id.empty);
        adapter.loadMore();
    }

    @Override
    public final void onLoadStart() {

    }

    @Override
    public final void onLoadComplete() {
        // Hides only the label; from now on the grid shows the android empty view whenever it has
        // no items.
        RenderUtil.gone(root, R.id.progress_bar_label);
        grid.setEmptyView(root.findViewById(android.R.id.empty));
    }

    @Override
    public final void onLoadError() {
        // With items already on screen a failure changes nothing visible; only an empty grid swaps
        // progress and empty views for the retry view, whose button calls reload.
        if (adapter.isEmpty()) {
            RenderUtil.gone(root, R.id.progress_bar, android.R.id.empty);
            RenderUtil.show(root, R.id.empty);
            root.findViewById(R.id.try_again).setOnClickListener(this);
            grid.setEmptyView(null);
        }
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Failed loading video list");
    }

    /**
     * Drops the adapter data while the fragment isn't resumed; the data is fetched again on the
     * next resume.
     * @param level Amount of memory pressure
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Data is kept while resumed, since the grid is visible; the trimmed flag makes the next
        // onResume reload it.
        if (!isResumed()) {
            adapter.clearData();
            trimmed = true;
        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Not clearing anything, as in resume state");
        }
        Crashlytics.log(android.util.Log.INFO, TAG, "System asks us to narrow down memory usage. Level: " + level);
    }
}
