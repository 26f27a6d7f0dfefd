/*
 * Guide step listing top users to follow. onCreate starts loader 0, which posts to user/top for
 * five users with stats for the current UUID. onLoadFinished fills the list from the users array,
 * or switches to an error view whose retry button restarts the same loader. onGuideNext moves on
 * to the profile editor in guide mode with the current user.
 */
package com.quavilin.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilin.R;
import com.quavilin.adapters.BaseListAdapter;
import com.quavilin.adapters.TopUsersAdapter;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.User;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserHelper;
import com.quavilin.utils.UserUtil;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class FollowTopUsersActivity extends QuavilinActivity
        implements LoaderManager.LoaderCallbacks<Result> {
    /**
     * Log tag
     */
    private static final String TAG = FollowTopUsersActivity.class.getSimpleName();

    /**
     * Top users adapter
     */
    private BaseListAdapter<User> topUsersAdapter;



    /**
     * Success hides loading_users, while both failure paths hide loading_indicator and show the
     * error view; a JSONException while reading the users leads to the same error view as a server
     * error, with a generic toast.
     */
    @Override
    public void onLoadFinished(Loader<Result> loader, Result result) {
        try {
            if (!result.isError()) {
                findViewById(R.id.loading_users).setVisibility(View.GONE);
                JSONArray items = result.getJSONArray("users");
                // The users are appended to the adapter rather than replacing rows already in it.
                topUsersAdapter.add(UserHelper.toAdapterList(items, Collections.<User>emptyList()));
            } else {
                Toast.makeText(this, R.string.error_failed_top_user_load, Toast.LENGTH_SHORT).show();
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                findViewById(R.id.follow_top_users_carousel_error).setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unable to add top users", e);
            Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show();
            findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            findViewById(R.id.follow_top_users_carousel_error).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_top_users);

        // Id 0 is shared with onRetry; the LoaderManager keeps a finished result across
        // configuration changes instead of repeating the request.
        getLoaderManager().initLoader(0, Bundle.EMPTY, this);

        topUsersAdapter = new TopUsersAdapter(this);

        ((ListView) findViewById(android.R.id.list)).setAdapter(topUsersAdapter);
    }

    @Override
    public Loader<Result> onCreateLoader(int id, Bundle args) {
        return new ApiLoader(
                "user/top",
                "POST",
                new QuavilinApi.ParamsBuilder()
                        .add("limit", 5)
                        .addFlag("stats")
                        .add("uuid", UserUtil.getUUID())
                        .list(),
                this);
    }

    @Override
    public void onLoaderReset(Loader<Result> loader) {
    }

    /**
     * Click handler for "Retry" button on error screen
     * @param v the view clicked (i.e. button)
     */
    public void onRetry(View v) {
        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        findViewById(R.id.follow_top_users_carousel_error).setVisibility(View.GONE);
        // restartLoader drops the previous result and runs a new request under the same id; the
        // indicator is shown first so progress is visible.
        getLoaderManager().restartLoader(0, Bundle.EMPTY, this);
    }

    /**
     * Passes the current user under USER, which EditProfileActivity requires, and finishes this
     * step so back does not return to it.
     */
    public void onGuideNext(View v) {
        finish();
        startActivity(new Intent(this, EditProfileActivity.class)
                .putExtra("com.quavilin.GUIDE", true)
                .putExtra(EditProfileActivity.USER, UserUtil.getUser()));
    }
}
