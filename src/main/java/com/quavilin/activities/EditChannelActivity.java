package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import com.quavilin.R;
import com.quavilin.adapters.EditChannelVideosAdapter;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.quavilin.fragments.ChannelCoverFragment;
import com.quavilin.fragments.ChannelInfoFragment;
import com.quavilin.fragments.dialog.DeleteChannelDialog;
import com.quavilin.migration.Result;
import com.quavilin.utils.EntitiesFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Edits a channel (EXTRA_CHANNEL with its videos in com.quavilin.channel_edit.VIDEOS) or, without
 * extras, creates one: title and description, the cover, and which of the user's videos belong
 * to it. Saving posts channel/save.json and returns the saved channel.
 */
public class EditChannelActivity extends QuavilinActivity {

    private Channel channel;
    private int originalFront;
    private ChannelInfoFragment infoFragment;
    private ChannelCoverFragment coverFragment;
    private EditChannelVideosAdapter videosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_channel);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            channel = getIntent().getParcelableExtra("EXTRA_CHANNEL");
            // A channel with id 0 is a new one.
            if (channel == null) {
                channel = new Channel();
            }
            originalFront = channel.getFront();
            ArrayList<Video> videos = getIntent().getParcelableArrayListExtra("com.quavilin.channel_edit.VIDEOS");
            final Bundle arguments = new Bundle();
            arguments.putParcelable("EXTRA_CHANNEL", channel);
            arguments.putParcelableArrayList("com.quavilin.channel_edit.VIDEOS", videos != null ? videos : new ArrayList<Video>());
            infoFragment = (ChannelInfoFragment) Fragment.instantiate(this, ChannelInfoFragment.class.getName(), arguments);
            coverFragment = (ChannelCoverFragment) Fragment.instantiate(this, ChannelCoverFragment.class.getName(), arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.channel_info, infoFragment)
                    .add(R.id.channel_cover, coverFragment)
                    .commit();
        } else {
            originalFront = savedInstanceState.getInt("com.quavilin.channel_edit.FRONT");
            infoFragment = (ChannelInfoFragment) getFragmentManager().findFragmentById(R.id.channel_info);
            coverFragment = (ChannelCoverFragment) getFragmentManager().findFragmentById(R.id.channel_cover);
            channel = coverFragment.getArguments().getParcelable("EXTRA_CHANNEL");
        }

        videosAdapter = new EditChannelVideosAdapter(this, channel);
        final GridView grid = (GridView) findViewById(R.id.videos);
        grid.setNumColumns(videosAdapter.getColumns());
        grid.setAdapter(videosAdapter);
        videosAdapter.loadMore();
        // Videos picked or dropped below show up at once among the cover choices.
        videosAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                coverFragment.updateVideos(toList(videosAdapter.getVideosToAdd()), toList(videosAdapter.getVideosToRemove()));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cover grid writes the chosen cover into this channel.
        coverFragment.setChannel(channel);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.quavilin.channel_edit.FRONT", originalFront);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_channel_menu, menu);
        menu.findItem(R.id.deleteMenuItem).setVisible(channel.getId() != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.saveMenuItem:
                save(item);
                return true;
            case R.id.deleteMenuItem:
                DeleteChannelDialog.show(getFragmentManager(), channel.getId());
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void save(final MenuItem item) {
        final SparseArray<Video> added = videosAdapter.getVideosToAdd();
        final SparseArray<Video> removed = videosAdapter.getVideosToRemove();
        final boolean modified = added.size() > 0 || removed.size() > 0 || channel.getFront() != originalFront;
        new SignedCall("channel/save.json", "POST") {
            @Override
            protected void onPreExecute() {
                item.setEnabled(false);
            }

            @Override
            protected void safeOnPostExecute(Result result) {
                item.setEnabled(true);
                if (result.isError()) {
                    Toast.makeText(EditChannelActivity.this, result.isLocalError()
                            ? getString(R.string.message_networkErrorText) : result.optString("message", ""), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("EXTRA_CHANNEL", EntitiesFactory.channel(result.getJSONObject("channel")))
                            .putExtra("com.quavilin.channel_edit.IS_MODIFIED", modified));
                    finish();
                } catch (JSONException je) {
                    Toast.makeText(EditChannelActivity.this, R.string.message_serverErrorText, Toast.LENGTH_LONG).show();
                }
            }
        }.executeInParallel("id", channel.getId() != 0 ? channel.getId() : null,
                "title", infoFragment.getTitle(),
                "description", infoFragment.getDescription(),
                "front", channel.getFront() != 0 ? channel.getFront() : null,
                "add", join(added), "remove", join(removed));
    }

    private static List<Video> toList(SparseArray<Video> videos) {
        final List<Video> list = new ArrayList<>(videos.size());
        for (int i = 0; i < videos.size(); i++) {
            list.add(videos.valueAt(i));
        }
        return list;
    }

    /**
     * Video ids separated by commas; null when there are none, so the parameter is left out.
     */
    private static String join(SparseArray<Video> videos) {
        final StringBuilder ids = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            ids.append(i > 0 ? "," : "").append(videos.keyAt(i));
        }
        return ids.length() > 0 ? ids.toString() : null;
    }
}
