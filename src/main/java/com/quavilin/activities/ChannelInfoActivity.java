/*
 * Shows one channel, taken from the EXTRA_CHANNEL extra, with an action-bar list that switches the
 * content view between a videos fragment and a subscribers grid. The channel field is shared
 * state: onCreate seeds it from the intent, the loader refreshes it from channel/get, the edit
 * screen's result replaces it, and the subscribe calls flip its subscribed flag. Each change is
 * passed to the videos fragment or followed by invalidateOptionsMenu, so the menu is rebuilt from
 * the current channel. The selected list position is saved across recreation so the fragment that
 * was showing is reused.
 */
package com.quavilin.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;
import com.quavilin.adapters.ChannelSubscribersAdapter;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.Channel;
import com.quavilin.fragments.ChannelInfoVideosFragment;
import com.quavilin.fragments.UserGridFragment;
import com.quavilin.fragments.dialog.DeleteChannelDialog;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.utils.ChannelHelper;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class ChannelInfoActivity extends QuavilinActivity
        implements ActionBar.OnNavigationListener, LoaderManager.LoaderCallbacks<Result> {

    private static final String TAG = ChannelInfoActivity.class.getSimpleName();

    private Channel channel;
    /**
     * Index into fragments and into the spinner list: 0 is videos, 1 is subscribers. It is saved
     * under "position" in onSaveInstanceState.
     */
    private int currentPosition = 0;
    private ChannelInfoVideosFragment videosFragment;
    private UserGridFragment subscribersFragment;
    private Fragment[] fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before any content is attached; it enables the progress spinner that
        // the subscribe and unsubscribe calls toggle.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        channel = getIntent().getParcelableExtra("EXTRA_CHANNEL");
        // A missing extra fails creation at once rather than later on a null channel.
        if (channel == null)
            throw new IllegalArgumentException("Channel should be set via extra EXTRA_CHANNEL");

        final ChooseSpinnerAdapter spinnerAdapter = new ChooseSpinnerAdapter(this, channel.getTitle());

        if (savedInstanceState != null) {
            // After recreation the fragment manager has restored whichever fragment was showing
            // under the tag "content", so that one is fetched and only the other is built fresh.
            currentPosition = savedInstanceState.getInt("position", -1);
            if (currentPosition == 0) {
                videosFragment = (ChannelInfoVideosFragment) getFragmentManager().findFragmentByTag("content");
                subscribersFragment = new UserGridFragment();
                // The subscribers grid gets a copy of the intent extras plus a parcelable adapter
                // that is built from this channel's id.
                Bundle bundle = new Bundle(getIntent().getExtras());
                bundle.putParcelable("com.quavilin.grid_fragment.adapter",
                        new ChannelSubscribersAdapter(this, channel.getId()));
                subscribersFragment.setArguments(bundle);
            } else if (currentPosition == 1) {
                subscribersFragment = (UserGridFragment) getFragmentManager().findFragmentByTag("content");
                videosFragment = new ChannelInfoVideosFragment();
                videosFragment.setArguments(getIntent().getExtras());
            }
        } else {
            videosFragment = new ChannelInfoVideosFragment();
            videosFragment.setArguments(getIntent().getExtras());
            subscribersFragment = new UserGridFragment();
            Bundle bundle = new Bundle(getIntent().getExtras());
            bundle.putParcelable("com.quavilin.grid_fragment.adapter",
                    new ChannelSubscribersAdapter(this, channel.getId()));
            subscribersFragment.setArguments(bundle);
        }

        // Each entry's plural form is chosen by its count, e.g. 1 video picks the singular video
        // string and 5 subscribers the plural subscriber string; the space and the count are
        // passed as format arguments.
        spinnerAdapter.setList(new String[]{
                getResources().getQuantityString(R.plurals.video, channel.getVideos(), " ", channel.getVideos()),
                getResources().getQuantityString(R.plurals.subscriber, channel.getSubscribers(), " ", channel.getSubscribers())
        });

        // The order must match the spinner list above, because onNavigationItemSelected uses the
        // selected position as the index.
        fragments = new Fragment[]{
                videosFragment,
                subscribersFragment
        };

        // Loader 0 fetches the current channel from the server; initLoader reuses an existing
        // loader with this id after recreation.
        getLoaderManager().initLoader(0, Bundle.EMPTY, this);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is cleared because the navigation list already shows the channel name.
        actionBar.setTitle("");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(spinnerAdapter, this);
        // Selecting the item calls onNavigationItemSelected, which places the matching fragment;
        // on a fresh start this is position 0, the videos.
        actionBar.setSelectedNavigationItem(currentPosition);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channel_info_menu, menu);
        // Sign-up is offered only while no user is loaded.
        menu.findItem(R.id.registerMenuItem).setVisible(!UserUtil.isUserLoaded());

        // Channels of other users get subscribe or unsubscribe depending on current state. For the
        // user's own channel, the group channel_owner_menu is shown and channel_not_owner_menu is
        // hidden.
        if (!channel.getUuid().equals(UserUtil.getUUID())) {
            menu.findItem(R.id.subscribeMenuItem).setVisible(!channel.isSubscribed());
            menu.findItem(R.id.unsubscribeMenuItem).setVisible(channel.isSubscribed());
        } else {
            menu.setGroupVisible(R.id.channel_owner_menu, true);
            menu.setGroupVisible(R.id.channel_not_owner_menu, false);
        }
        ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.shareMenuItem).getActionProvider();
        shareActionProvider.setShareIntent(ChannelHelper.getShareIntent(channel, this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.editMenuItem:
                // Request code 0 is the one onActivityResult handles; the editor receives the
                // channel and the videos currently held by the videos fragment.
                startActivityForResult(
                        new Intent(this, EditChannelActivity.class)
                                .putExtra("EXTRA_CHANNEL", channel)
                                .putParcelableArrayListExtra("com.quavilin.channel_edit.VIDEOS", videosFragment.getVideos()),
                        0);
                break;
            case R.id.deleteMenuItem:
                DeleteChannelDialog.show(getFragmentManager(), channel.getId());
                break;
            case R.id.registerMenuItem:
                UserUtil.signUp(ChannelInfoActivity.this);
                break;
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.putExtra("com.quavilin.uuid", channel.getUuid());
                NavUtils.navigateUpTo(this, upIntent);
                break;
            case R.id.subscribeMenuItem:
                // The item is disabled and the progress spinner shown until the request returns,
                // so a second tap cannot start a duplicate call; on success the channel is marked
                // subscribed and the rebuilt menu swaps subscribe for unsubscribe.
                new SignedCall("channel/subscribe.json", "POST") {
                    @Override
                    protected void onPreExecute() {
                        item.setEnabled(false);
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected void safeOnPostExecute(Result result) {
                        setProgressBarIndeterminateVisibility(false);
                        item.setEnabled(true);
                        if (!result.isError()) {
                            channel.setSubscribed(true);
                            invalidateOptionsMenu();
                        } else {
                            // On failure the server's message is shown, falling back to an empty
                            // string.
                            Toast.makeText(ChannelInfoActivity.this,
                                    result.optString("message", ""),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeInParallel("channel_id", channel.getId());
                break;
            case R.id.unsubscribeMenuItem:
                // Mirrors the subscribe call: on success the flag is cleared and the rebuilt menu
                // shows subscribe again.
                new SignedCall("channel/unsubscribe.json", "POST") {
                    @Override
                    protected void onPreExecute() {
                        item.setEnabled(false);
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected void safeOnPostExecute(Result result) {
                        item.setEnabled(true);
                        setProgressBarIndeterminateVisibility(false);
                        if (!result.isError()) {
                            channel.setSubscribed(false);
                            invalidateOptionsMenu();
                        } else {
                            Toast.makeText(ChannelInfoActivity.this,
                                    result.optString("message", ""),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeInParallel("channel_id", channel.getId());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", currentPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on; a cancelled edit leaves the screen unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        // When the editor reports a deletion this screen has nothing left to show,
                        // so it closes.
                        if (data.getBooleanExtra("com.quavilin.fragment_utils.EXTRA_DELETED", false))
                            finish();
                        else {
                            // The edited channel replaces the shared one; videos are reloaded only
                            // when the editor flags a modification.
                            channel = data.getParcelableExtra("EXTRA_CHANNEL");
                            videosFragment.setChannel(channel);
                            if (data.getBooleanExtra("com.quavilin.channel_edit.IS_MODIFIED", false))
                                videosFragment.reloadVideos();
                        }
                        break;
                    default:
                        // Any request code other than the edit screen's 0 fails loudly.
                        throw new IllegalStateException("Do not know how to handle result of " + requestCode);
                }
        }
    }

    @Override
    public Loader<Result> onCreateLoader(int id, Bundle args) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
        // The request carries the channel id and the current user's uuid.
        parameters.add(new BasicNameValuePair("id", String.valueOf(channel.getId())));
        parameters.add(new BasicNameValuePair("uuid", UserUtil.getUUID()));
        return new ApiLoader("channel/get", "GET", parameters, this);
    }

    @Override
    public void onLoadFinished(Loader<Result> resultLoader, Result result) {
        // A local (network) error keeps the screen open with a short notice; an error returned by
        // the server closes it.
        if (result.isError()) {
            if (result.isLocalError()) {
                Toast.makeText(this, R.string.message_networkErrorText, Toast.LENGTH_SHORT).show();
            } else finish();
        } else {
            try {
                // The server's channel replaces the intent's copy and is passed to the videos
                // fragment, and the menu is rebuilt so subscription and ownership follow the
                // server.
                channel = EntitiesFactory.channel(result.getJSONObject("channel"));
                videosFragment.setChannel(channel);
                invalidateOptionsMenu();
            } catch (JSONException je) {
                // A response without a parsable "channel" object is logged and reported, and the
                // previous channel stays in use.
                Crashlytics.log(Log.WARN, TAG, "Failed to retrieve result from channel/get response: " + result);
                Toast.makeText(this, R.string.message_serverErrorText, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Result> resultLoader) {
        //Nothing to do :/
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        currentPosition = position;
        // A fragment without a tag has not yet been placed here; it is swapped into the window
        // content under "content", the tag onCreate looks up after recreation.
        if (fragments[position].getTag() == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragments[position], "content")
                    .commit();
        return true;
    }

    /**
     * Navigation adapter whose collapsed view shows the channel name over the selected entry,
     * while the dropdown shows each entry alone. setList must be called before the adapter is
     * used, since getCount reads the array directly.
     */
    static final class ChooseSpinnerAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        private final String channelName;
        private String[] list;

        ChooseSpinnerAdapter(final Context context, final String channelName) {
            inflater = LayoutInflater.from(context);
            this.channelName = channelName;
        }

        public void setList(String[] list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public Object getItem(final int position) {
            return list[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getDropDownView(final int position, View view, final ViewGroup viewgroup) {
            // A passed-in view is reused; a new one is inflated only when none is given.
            if (view == null)
                view = inflater.inflate(
                        android.R.layout.simple_spinner_dropdown_item, viewgroup, false);

            ((TextView) view).setText(list[position]);
            return view;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewgroup) {
            if (view == null)
                view = inflater.inflate(
                        R.layout.list_item_two_lines, viewgroup, false);

            ((TextView) view.findViewById(R.id.first_line)).setText(channelName);
            ((TextView) view.findViewById(R.id.second_line)).setText(list[position]);
            return view;
        }
    }
}
