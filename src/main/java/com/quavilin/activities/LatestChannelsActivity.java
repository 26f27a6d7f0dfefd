/*
 * Shows the channels passed in the launching intent in a ChannelGridFragment and adds a menu entry
 * for editing channels. The channels fill a LatestChannelGridAdapter, which is itself parcelled
 * into the fragment's arguments.
 */
package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quavilin.R;
import com.quavilin.adapters.LatestChannelGridAdapter;
import com.quavilin.fragments.ChannelGridFragment;

import java.util.Collections;
import java.util.List;

/** Displays the latest channels in a grid */
public class LatestChannelsActivity extends SimpleFragmentActivity {
    @Override
    protected final Class<ChannelGridFragment> getFragmentClass() {
        return ChannelGridFragment.class;
    }

    @Override
    protected final Fragment createFragment(Intent intent) {
        // A missing extra gives an empty list, so the grid opens empty instead of failing on null.
        final List channels = intent.hasExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA")
                ? intent.getParcelableArrayListExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA")
                : Collections.emptyList();

        LatestChannelGridAdapter channelGridAdapter = new LatestChannelGridAdapter(this);
        channelGridAdapter.add(channels);

        final Bundle arguments = new Bundle(1);
        // The adapter object is stored as a Parcelable under the grid fragment's adapter key, the
        // only entry in this Bundle.
        arguments.putParcelable("com.quavilin.grid_fragment.adapter", channelGridAdapter);

        return Fragment.instantiate(
                this,
                ChannelGridFragment.class.getName(),
                arguments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.latest_channels_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item opens EditChannelActivity. Every other item, including Up, goes to the
        // superclass.
        boolean result;
        switch (item.getItemId()) {
            case R.id.edit_channels:
                startActivity(new Intent(this, EditChannelActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
