/*
 * Shows the videos of one category as rows with a thumbnail, title and description, loaded page by
 * page from the "video/category" endpoint. Opening a row's loading indicator fetches the next
 * page, and clicking a video row opens its info screen. The clicked video is found through the
 * view tag set when the row was bound.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Video;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.VideoHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;

public class CategoryVideosAdapter extends BaseLoadingListAdapter<Video> implements View.OnClickListener {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final int categoryId;

    public CategoryVideosAdapter(Context context, int categoryId) {
        super(context);
        this.categoryId = categoryId;
    }

    @Override
    protected final Object[] getParams() {
        // Path and method first, then alternating key and value pairs. "until" is null for the
        // first page.
        return new Object[]{"video/category", "GET", "until", getUntilValue(), "category_id", categoryId};
    }

    @Override
    public int getCount() {
        // With no data the count is 0, so getView never shows a loading row. The first load must
        // be started from outside, for example by reload.
        return data.size() == 0 ? 0 : super.getCount();
    }

    // ---------------- private part of work with views ----------------

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View rowView;
        if (isLoadingIndicator(position)) {
            // This row exists only while paging is active or nothing has loaded yet, so loading is
            // guarded just by the in-flight flag.
            if (!isDataLoading.get()) {
                loadMore();
            }

            rowView = inflater.inflate(R.layout.loading_more, parent, false);
        } else {

            // Reused views are always data rows, because the loading row has IGNORE_ITEM_VIEW_TYPE
            // and is not recycled.
            rowView = (convertView != null ? convertView : inflater.inflate(R.layout.grid_item_video, parent, false));

            Video video = getItem(position);

            imageLoader.displayImage(video.getThumbnail(), (ImageView) rowView.findViewById(R.id.grid_item_video_thumbnail), ThumbnailHelper.VIDEO_DISPLAY_WITH_MOCK);

            ((TextView) rowView.findViewById(R.id.grid_item_video_title)).setText(video.getTitle());
            ((TextView) rowView.findViewById(R.id.grid_item_video_description)).setText(video.getDescription());

            // onClick reads the video back with the same tag key.
            rowView.setTag(R.id.entity_id, video);
            rowView.setOnClickListener(this);
        }

        return rowView;
    }

    // ---------------------------- to be implemented by individual adapters -------------------------

    @Override
    protected final boolean doApplyUpdates(JSONArray updateInfo) {
        // Polled updates never change this list, so applyUpdates never redraws it.
        return false;
    }

    @Override
    protected final Creator<Video> getCreator() {
        return Video.CREATOR;
    }

    @Override
    protected final String getResultSetListName() {
        return "videos";
    }

    @Override
    protected final List<Video> toList(final JSONArray jsonArray) {
        // The current items are passed along with the new JSON.
        return VideoHelper.toAdapterList(jsonArray, data);
    }

    @Override
    public void onClick(View v) {
        Video video = ThumbnailHelper.getEntityFromView(v, R.id.entity_id);
        NavigateTo.videoInfo(context, video);
    }
}
