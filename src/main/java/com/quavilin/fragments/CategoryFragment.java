/*
 * Shows the videos of one category passed in the fragment arguments, fetched by a loader that
 * calls the video/category API with the category id. onCreateView reads the category, sets the
 * title, attaches the list adapter and the retry button, then starts loader 0. onCreateLoader
 * resets the views to loading. onLoadFinished either appends the parsed videos to the adapter or
 * calls error. Only local errors offer a retry; server errors and parse failures just show a
 * message.
 */
package com.quavilin.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;
import com.quavilin.adapters.BaseLoadingListAdapter;
import com.quavilin.adapters.CategoryVideosAdapter;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.Category;
import com.quavilin.entities.Video;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.utils.Log;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.VideoHelper;

import org.json.JSONException;

public class CategoryFragment extends QuavilinFragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = CategoryFragment.class.getName();
    /**
     * Each successful load adds to the data this adapter already holds rather than replacing it.
     */
    private BaseLoadingListAdapter<Video> adapter;
    private View root;
    private Category category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The category supplies both the adapter's id and the request parameter, so a missing
        // argument fails here rather than later.
        if (!getArguments().containsKey("com.quavilin.SimpleFragmentActivity.EXTRA_DATA")) {
            throw new IllegalArgumentException("You should pass category");
        }
        category = getArguments().getParcelable("com.quavilin.SimpleFragmentActivity.EXTRA_DATA");
        getActivity().getActionBar().setTitle(category.getTitle());

        root = inflater.inflate(R.layout.categories_videos, container, false);
        ((ListView) root.findViewById(android.R.id.list)).setAdapter(adapter = new CategoryVideosAdapter(getActivity(), category.getId()));
        // Retry, shown after a local error, starts the first page's loader again.
        root.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restartLoader discards the old loader and its failed result, so onCreateLoader
                // runs again and resets the views; initLoader would hand back the cached failure.
                getLoaderManager().restartLoader(0, Bundle.EMPTY, CategoryFragment.this);
            }
        });

        // On a configuration change initLoader reattaches to the existing loader with id 0 instead
        // of sending a new request.
        getLoaderManager().initLoader(0, Bundle.EMPTY, this);

        return root;
    }

    @Override
    public Loader<Result> onCreateLoader(int id, Bundle args) {
        // Runs on the first load and on every retry, so the error panel from a previous failure is
        // hidden again.
        RenderUtil.show(root, R.id.loading, R.id.video_wrapper);
        RenderUtil.gone(root, R.id.error);
        return new ApiLoader("video/category", "GET", new QuavilinApi.ParamsBuilder().add("category_id", category.getId()).list(), getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        Result data = (Result) o;
        // Errors are handled before the loading view is hidden, because error() keeps that area
        // visible to hold the error panel.
        if (data.isError()) {
            RenderUtil.gone(root, R.id.video_wrapper);
            if (data.isLocalError()) {
                error(getString(R.string.error_loading_videos), true);
            } else {
                Crashlytics.log(android.util.Log.WARN, TAG, "Unable to load category videos. Response: " + String.valueOf(data));
                // The server's message is shown as is, falling back to an empty string when the
                // response has none.
                error(data.optString("message", ""), false);
            }
            return;
        }

        RenderUtil.gone(root, R.id.loading);

        try {
            // toAdapterList gets the adapter's current data along with the new JSON array, and its
            // result is appended.
            adapter.add(VideoHelper.toAdapterList(data.getJSONArray("videos"), adapter.getData()));
        } catch (JSONException e) {
            Log.w(TAG, "Unable to deserialize category videos. Response: " + String.valueOf(data), e);
            // A response that cannot be parsed is not offered a retry.
            error(getString(R.string.error_loading_videos), false);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    private void error(String msg, boolean canRetry) {
        // Both the loading area and the error panel become visible. canRetry is true only for
        // local errors, so only they show the retry button.
        RenderUtil.show(root, R.id.loading, R.id.error);
        root.findViewById(R.id.retry).setVisibility(canRetry ? View.VISIBLE : View.GONE);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
}
