/*
 * Shows a grid of users loaded page by page through a BaseGridAdapter, which calls back into
 * onLoadStart, onLoadComplete and onLoadError to switch the progress, error and empty views. The
 * adapter comes from saved state or from the arguments, or is built from a uuid and an endpoint.
 * Callbacks are detached in onPause and before saving, and reattached in onResume. If memory is
 * trimmed while the fragment is not resumed, the adapter's data is dropped and reloaded on the
 * next resume.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.adapters.BaseGridAdapter;
import com.quavilin.adapters.BaseLoadingListAdapter;
import com.quavilin.adapters.UserGridAdapter;
import com.quavilin.entities.User;
import com.quavilin.utils.RenderUtil;

public class UserGridFragment extends QuavilinFragment implements View.OnClickListener,
    AdapterView.OnItemClickListener, BaseLoadingListAdapter.AdapterCallbacks {
private static final String TAG = UserGridFragment.class.getSimpleName();
  /**
   * True after onTrimMemory cleared the adapter; it is kept in saved state and makes onResume
   * reload.
   */
  private boolean trimmed;

  private GridView grid;

  private BaseGridAdapter<User> adapter;

  private View root;

  @SuppressWarnings("unchecked")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Bundle args;

    args = getArguments();
    if (args == null) {
      throw new IllegalStateException("Adapter is not specified");
    }

    root = inflater.inflate(R.layout.grid_channel, container, false);
    root.findViewById(R.id.retry).setOnClickListener(this);

    grid = (GridView) root.findViewById(R.id.channel_grid);

    if (savedInstanceState != null) {
      trimmed = savedInstanceState.getBoolean("com.quavilin.user_grid.TRIMMED");
      // The restored adapter gets a fresh context and callbacks and is treated as loaded at once,
      // with no new request.
      adapter = savedInstanceState.getParcelable("com.quavilin.user_grid.ADAPTER");
      adapter.setContext(getActivity());
      adapter.setCallbacks(this);
      grid.setAdapter(adapter);
      onLoadComplete();
    } else {
      if (args.containsKey("com.quavilin.grid_fragment.adapter")) {
        adapter = args.getParcelable("com.quavilin.grid_fragment.adapter");
        adapter.setContext(getActivity());
      } else {
        adapter = new UserGridAdapter(getActivity(),
            args.getString("com.quavilin.profile_adapter.uuid"), args.getString("com.quavilin.profile_adapter.endpoint"));
      }
      grid.setAdapter(adapter);
      adapter.setCallbacks(this);
      // Callbacks are set before the first loadMore, so its start and end reach this fragment.
      adapter.loadMore();
    }

    grid.setNumColumns(adapter.getColumns());
    grid.setOnItemClickListener(this);
    return root;
  }

  public final void onLoadStart() {
    // The progress view appears only for the first page; later pages load while items are already
    // shown.
    if (adapter.isEmpty()) {
      root.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
    }
  }

  public final void onLoadComplete() {
    root.findViewById(R.id.progress_container).setVisibility(View.GONE);
    // The empty view is attached only after a load completes, so the grid isn't shown as empty
    // while data is still coming.
    grid.setEmptyView(root.findViewById(android.R.id.empty));
  }

  public final void onLoadError() {
    // Errors are shown only when no items are on screen; if items are already shown, a failed page
    // leaves the grid as it is.
    if (adapter.isEmpty()) {
      grid.setEmptyView(null);
      RenderUtil.gone(root, R.id.loading);
      RenderUtil.show(root, R.id.error);
    }
  }

  public void onResume() {
    super.onResume();
    adapter.setCallbacks(this);
    if (trimmed) {
      Crashlytics.log(Log.DEBUG, TAG, "Reloading data that was trimmed previously");
      reload();
    }
  }

  public void onPause() {
    super.onPause();
    adapter.setCallbacks(null);
  }

  private void reload() {
    trimmed = false;
    grid.setEmptyView(null);
    // Resets the screen to its loading state before asking the adapter to load from scratch.
    RenderUtil.show(root, R.id.loading, R.id.progress_container);
    RenderUtil.gone(root, R.id.error, android.R.id.empty);
    adapter.reload();
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    NavigateTo.userProfile(getActivity(), adapter.getItem(position));
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.retry:
        reload();
        break;
      default:
        throw new IllegalArgumentException("Unknown button was clicked " + v);
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    adapter.setCallbacks(null);
    outState.putParcelable("com.quavilin.user_grid.ADAPTER", adapter);
    outState.putBoolean("com.quavilin.user_grid.TRIMMED", trimmed);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Data is cleared only while the fragment is not resumed, so a visible grid is never emptied.
    if (!isResumed()) {
      adapter.clearData();
      trimmed = true;
    } else {
      Crashlytics.log(Log.DEBUG, TAG, "Not clearing anything, as in resume state");
    }
    Crashlytics.log(Log.INFO, TAG, "System asks us to narrow down memory usage. Level: " + level);
  }
}
