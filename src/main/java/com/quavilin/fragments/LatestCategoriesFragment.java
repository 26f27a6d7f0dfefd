/*
 * Shows one list of categories fetched from category/latest by a single loader with id 0. While
 * the request runs, the pending and content views are visible. A successful reply hides the
 * pending view, adds the parsed categories to the list adapter and turns on further loading when
 * the reply says more exist. Failures show the error panel and a toast, with a retry button only
 * for local errors. Retry restarts the same loader.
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
import com.quavilin.adapters.LatestCategoriesAdapter;
import com.quavilin.entities.Category;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.RenderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LatestCategoriesFragment extends QuavilinFragment implements LoaderManager.LoaderCallbacks<Result>,
        View.OnClickListener {

    private static final String TAG = LatestCategoriesFragment.class.getSimpleName();

    private BaseLoadingListAdapter<Category> adapter;

    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_categories_latest, container, false);
        root.findViewById(R.id.retry).setOnClickListener(this);
        adapter = new LatestCategoriesAdapter(getActivity());
        ((ListView) root.findViewById(android.R.id.list)).setAdapter(adapter);
        getLoaderManager().initLoader(0, Bundle.EMPTY, this);
        return root;
    }

    @Override
    public Loader<Result> onCreateLoader(int id, Bundle args) {
        // Runs on the first initLoader and on every restartLoader, so each retry resets the view
        // to its loading state before fetching again.
        RenderUtil.show(root, R.id.pending, R.id.content);
        RenderUtil.gone(root, R.id.errors);
        return new ApiLoader("category/latest", "GET", Collections.emptyList(), getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Result> loader, Result result) {
        if (result.isError()) {
            // Content is hidden for both local and server errors.
            root.findViewById(R.id.content).setVisibility(View.GONE);
            if (result.isLocalError()) {

                //-- local error
                error(getString(R.string.alert_categories_load), true);
            } else {

                //-- server error
                Crashlytics.log(android.util.Log.WARN, TAG, "Unable to load categories. Response " + result);
                // The server's own message is shown; when it has none, the toast text is empty.
                error(result.optString("message", ""), false);
            }
        } else {
            root.findViewById(R.id.pending).setVisibility(View.GONE);
            try {
                JSONArray categories = result.getJSONArray("categories");
                List<Category> cats = new ArrayList<>(categories.length());
                for (int i = 0; i < categories.length(); i++) {
                    cats.add(EntitiesFactory.category(categories.getJSONObject(i)));
                }
                adapter.add(cats);
                // A missing "more" counts as false, which turns off further loading.
                adapter.setDynamicLoading(result.optBoolean("more", false));
            } catch (JSONException e) {
                Log.w(TAG, "Unable to deserialize categories", e);
                // A malformed reply gets no retry button, the same as a server error.
                error(getString(R.string.alert_categories_load), false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Result> loader) { }

    // -- retry loading after a fatal error -- //

    public final void retry() {
        getLoaderManager().restartLoader(0, Bundle.EMPTY, this);
    }

    private void error(String message, boolean retry) {
        RenderUtil.show(root, R.id.pending, R.id.errors);
        // Set on every call, so a retry button shown after a local error is hidden again after a
        // later server or parsing error.
        root.findViewById(R.id.retry).setVisibility(retry ? View.VISIBLE : View.GONE);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        // Only the retry button uses this listener.
        switch (view.getId()) {
            case R.id.retry:
                retry();
                break;
        }
    }
}
