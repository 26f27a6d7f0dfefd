/*
 * Shows a user's profile in a ViewPager of UserProfileAdapter tabs and loads the full profile with
 * one ApiLoader. When a uuid is given the pager is set up at once; otherwise it is built from the
 * loaded user's uuid. onLoadFinished then refreshes the adapter, creates it, or, with no user and
 * no adapter, finishes the activity.
 */
package com.quavilin.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.quavilin.R;
import com.quavilin.adapters.UserProfileAdapter;
import com.quavilin.entities.User;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * A user's profile with its tabs. The user is known by uuid (com.quavilin.uuid) or, from a share
 * link, by id (com.quavilin.user_id). A partial User passed along is shown until the full profile
 * is loaded from user/get.json.
 */
public class UserActivity extends QuavilinActivity implements LoaderManager.LoaderCallbacks<Result> {

    private UserProfileAdapter adapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        pager = (ViewPager) findViewById(R.id.pager);
        final String uuid = getIntent().getStringExtra("com.quavilin.uuid");
        // Without a uuid the tabs cannot be built until the profile tells it.
        if (uuid != null) {
            setAdapter(uuid, getIntent().getParcelableExtra(User.class.getName()));
        }
        // Loader id 0 with empty args; on re-creation the LoaderManager reuses the existing loader
        // and delivers its result again rather than requesting a new one.
        getLoaderManager().initLoader(0, Bundle.EMPTY, this);
    }

    private void setAdapter(String uuid, User user) {
        adapter = new UserProfileAdapter(getFragmentManager(), this, uuid, user);
        pager.setAdapter(adapter);
    }

    @Override
    public Loader<Result> onCreateLoader(int id, Bundle args) {
        final List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
        final String uuid = getIntent().getStringExtra("com.quavilin.uuid");
        if (uuid != null) {
            parameters.add(new BasicNameValuePair("uuid", uuid));
        } else {
            // Without either extra the request carries user_id 0.
            parameters.add(new BasicNameValuePair("user_id", String.valueOf(getIntent().getIntExtra("com.quavilin.user_id", 0))));
        }
        if (UserUtil.getUUID() != null) {
            parameters.add(new BasicNameValuePair("current_uuid", UserUtil.getUUID()));
        }
        return new ApiLoader("user/get.json", "GET", parameters, this);
    }

    @Override
    public void onLoadFinished(Loader<Result> loader, Result result) {
        // user stays null on an error result or when the "user" object cannot be parsed, and both
        // cases take the failure branch below.
        User user = null;
        if (!result.isError()) {
            try {
                user = EntitiesFactory.user(result.getJSONObject("user"));
            } catch (JSONException je) {
                com.quavilin.utils.Log.w(UserActivity.class.getSimpleName(), "No user in " + result, je);
            }
        }
        if (user == null) {
            // isLocalError picks the network message; any other failure gets the server message.
            Toast.makeText(this, result.isLocalError() ? R.string.message_networkErrorText : R.string.message_serverErrorText,
                    Toast.LENGTH_SHORT).show();
            // With no adapter there is nothing to show, since no uuid was given, so the screen
            // closes; otherwise the pager stays and gets updateUserInfo(null, true).
            if (adapter == null) {
                finish();
            } else {
                adapter.updateUserInfo(null, true);
            }
            return;
        }
        if (adapter == null) {
            // The uuid comes from the loaded user when none was in the intent.
            setAdapter(user.getUuid(), user);
        } else {
            adapter.updateUserInfo(user, false);
        }
        // The menu opens the own profile for a result and takes the fresh user from it.
        setResult(RESULT_OK, new Intent().putExtra(User.class.getName(), user));
    }

    @Override
    public void onLoaderReset(Loader<Result> loader) {
    }
}
