package com.quavilin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilin.R;
import com.quavilin.adapters.BaseLoadingListAdapter;
import com.quavilin.adapters.MyLoopAdapter;
import com.quavilin.api.ApiTask;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.LoopItem;
import com.quavilin.migration.Result;
import com.quavilin.utils.UserUtil;

/**
 * The user's activity feed, with a box to leave a message or answer an item. While the screen is
 * shown, pushed feed events and finished uploads refresh it instead of posting a notification.
 */
public class MyLoopActivity extends QuavilinActivity implements BaseLoadingListAdapter.AdapterCallbacks {

    /**
     * The same feed the adapter pages through; the newer items are asked for with firstItemId.
     */
    private static final String LOOP_PATH = "loop/myloop.json?filter[]=newvideo&filter[]=newcomment&filter[]=loopmessage&" +
            "filter[]=follow&filter[]=newchannel&filter[]=subscriptionupdate&filter[]=newsubscriber&" +
            "filter[]=friendregistered&filter[]=friendexists";

    private MyLoopAdapter adapter;
    private EditText input;
    private ListView list;
    /**
     * The item a notification opened this screen for; it is scrolled to once loaded.
     */
    private LoopItem item;

    private final BroadcastReceiver loopEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is the one GCMProcessorService (or the upload) checks after this synchronous
            // broadcast.
            intent.putExtra("com.quavilin.myloop_activity.CANCEL", true);
            loadNewer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myloop);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        item = getIntent().getParcelableExtra("com.quavilin.myloop_activity.ITEM");
        input = (EditText) findViewById(R.id.loop_input);
        list = (ListView) findViewById(R.id.loop_list);
        adapter = new MyLoopAdapter(this, input, UserUtil.getUUID());
        adapter.setCallbacks(this);
        list.setAdapter(adapter);
        // The adapter shows no loading row before its first page, so the first page is asked for
        // here.
        adapter.loadMore();

        if (savedInstanceState == null && getIntent().getBooleanExtra("com.quavilin.GUIDE", false)) {
            Toast.makeText(this, R.string.myloop_guide, Toast.LENGTH_LONG).show();
            // the guide goes on: follow top users, then edit the profile, then record
            startActivity(new Intent(this, FollowTopUsersActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter("com.quavilin.myloop_activity.LOOP_EVENT_RECEIVED");
        // the loop shows one's own finished upload, so its notification is spared as well
        filter.addAction("com.quavilin.BROADCAST_UPLOAD_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(loopEventReceiver, filter);
        if (adapter.isInitialDataLoaded()) {
            loadNewer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loopEventReceiver);
    }

    /**
     * Sends the text of the box; a reply carries the id of the answered item.
     */
    public void onSendClick(final View view) {
        final String message = input.getText().toString().trim();
        if (message.length() == 0) {
            return;
        }
        view.setEnabled(false);
        new SignedCall("loop/sendMessage.json", "POST") {
            @Override
            protected void safeOnPostExecute(Result result) {
                view.setEnabled(true);
                if (result.isError()) {
                    Toast.makeText(MyLoopActivity.this, result.isLocalError()
                            ? getString(R.string.local_error) : result.optString("message", ""), Toast.LENGTH_LONG).show();
                } else {
                    input.setText(null);
                    input.setTag(R.id.tag_id, null);
                    loadNewer();
                }
            }
        }.executeInParallel("message", message, "item_id", input.getTag(R.id.tag_id));
    }

    /**
     * Puts the items newer than the latest shown above them.
     */
    private void loadNewer() {
        new ApiTask() {
            @Override
            protected void safeOnPostExecute(Result result) {
                if (!result.isError() && !isFinishing()) {
                    adapter.prepend(result);
                }
            }
        }.executeInParallel(LOOP_PATH, "GET", "uuid", UserUtil.getUUID(), "firstItemId", adapter.getLatestItemId());
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadError() {
        Toast.makeText(this, R.string.message_networkErrorText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadComplete() {
        if (item != null) {
            final int position = adapter.getItemPositionById(item.getId());
            if (position >= 0) {
                list.setSelection(position);
            }
            item = null;
        }
    }
}
