/*
 * Lays out channel cards from a Parcelable list in the fragment arguments, reusing the category
 * card layout. The description is hidden and the title may wrap to three lines. Tapping a card
 * opens that channel through NavigateTo.channel.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Channel;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NChannelFragment extends QuavilinFragment implements View.OnClickListener {
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments must hold this list under the shared extra key; if it is missing, the loop
        // throws.
        List<Channel> channels = getArguments().getParcelableArrayList("com.quavilin.SimpleFragmentActivity.EXTRA_DATA");

        ViewGroup list = (ViewGroup) inflater.inflate(R.layout.column_layout, container, false);
        // Removes any children from column_layout so only channel cards are shown.
        list.removeAllViews();

        for (Channel channel : channels) {
            View view = inflater.inflate(R.layout.category_item, list, false);
            ImageView categoryThumb = (ImageView) view.findViewById(R.id.category_thumb);
            imageLoader.displayImage(channel.getThumbnail(), categoryThumb, ThumbnailHelper.VIDEO_DISPLAY_WITH_MOCK);

            TextView title = (TextView) view.findViewById(R.id.category_title);
            title.setText(channel.getTitle());
            // The category layout's title is made multi-line, capped at three lines, because the
            // description below it is hidden.
            title.setSingleLine(false);
            title.setMaxLines(3);

            view.findViewById(R.id.category_description).setVisibility(View.GONE);
            // Each card gets an equal share of the width, for example a quarter each with four
            // channels.
            view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            view.setOnClickListener(this);
            // onClick reads the channel back from this tag.
            view.setTag(R.id.entity, channel);

            list.addView(view);
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        Channel channel = ThumbnailHelper.getEntityFromView(v, R.id.entity);
        NavigateTo.channel(getActivity(), channel);
    }

}
