package com.quavilin.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public final class ThumbnailHelper {

    /**
     * RGB_565 has no alpha and uses 2 bytes per pixel instead of 4. A 320x180 thumbnail then takes
     * 115,200 bytes rather than 230,400.
     */
    public static final DisplayImageOptions DEFAULT_DISPLAY = new DisplayImageOptions.Builder()
        .cacheOnDisk(true).cacheInMemory(true).considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .resetViewBeforeLoading(true).build();

    /**
     * Same as DEFAULT_DISPLAY, but a failed load shows the default profile image.
     */
    public static final DisplayImageOptions USER_DISPLAY = new DisplayImageOptions.Builder()
        .cloneFrom(DEFAULT_DISPLAY).showImageForEmptyUri(R.drawable.default_user_profile)
        .showImageOnFail(R.drawable.default_user_profile)
        .build();

    /**
     * Same as DEFAULT_DISPLAY, but a failed load shows the default video thumbnail.
     */
    public static final DisplayImageOptions VIDEO_DISPLAY_WITH_MOCK = new DisplayImageOptions.Builder()
        .cloneFrom(ThumbnailHelper.DEFAULT_DISPLAY).showImageForEmptyUri((Drawable) null)
        .showImageOnLoading(R.drawable.default_youtube_thumbnail).showImageOnFail(R.drawable.default_youtube_thumbnail).build();

    /**
     * Any field stays null when the layout has no view with that id, so each use checks for null.
     * The exception is thumbnail in initChannelItemView.
     */
    public static final class VideoViewHolder {
        public ImageView thumbnail;
        public TextView duration, author, views, title, geotag;
        public View edit, delete;
    }

    /**
     * Set textview's text. If text is empty the textView will be hidden.
     *
     * @param textView textView to be initialized
     * @param text     text to be shown
     */
    private static void setTextIfNotEmpty(TextView textView, CharSequence text) {
        if (textView != null) {
            if (TextUtils.isEmpty(text)) {
                // Visibility is set in both branches, so a reused view that was hidden is shown
                // again once it has text.
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inspects view to extract access points to all of its elements
     * @param view view to be inspected
     * @return VideoViewHolder which has access to view elements
     */
    private static VideoViewHolder retrieveVideoViewHolder(View view) {
        // Lookups run only once per view. Later calls reuse the holder stored under R.id.holder,
        // which must hold a VideoViewHolder.
        VideoViewHolder holder = (VideoViewHolder) view.getTag(R.id.holder);

        if (holder == null) {
            holder = new VideoViewHolder();
            holder.geotag = (TextView) view.findViewById(R.id.geotag);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.author = (TextView) view.findViewById(R.id.author);
            holder.views = (TextView) view.findViewById(R.id.views);
            holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.edit = view.findViewById(R.id.edit);
            holder.delete = view.findViewById(R.id.delete);
            view.setTag(R.id.holder, holder);
        }
        return holder;
    }


    /**
     * Initializes view with given video data.
     *
     * @param view  View to be initialized
     * @param video Video that provides data
     * @return holder extracted from view
     */
    public static VideoViewHolder initVideoItemView(View view, Video video) {
        VideoViewHolder holder = retrieveVideoViewHolder(view);
        // The tag is set even when video is null, so getEntityFromView stops finding the video
        // previously bound to this reused view.
        view.setTag(R.id.video_data, video);

        if (video != null) {
            ImageLoader
                    .getInstance()
                    .displayImage(String.valueOf(video.getThumbnail()), new ImageViewAware(holder.thumbnail),
                            null, null);
            setTextIfNotEmpty(holder.duration, video.getDuration());
            setTextIfNotEmpty(holder.author, video.getAuthor());
            // String.valueOf never returns an empty string, so the views field is never hidden
            // here.
            setTextIfNotEmpty(holder.views, String.valueOf(video.getViews()));
            // Unlike the other fields, the title is shown even when empty.
            if (holder.title != null) {
                holder.title.setText(video.getTitle());
                holder.title.setVisibility(View.VISIBLE);
            }

            if (holder.geotag != null) {
                // The geotag's visibility is left unchanged.
                holder.geotag.setText(video.getGeotag());
            }
        }

        return holder;
    }

    public static VideoViewHolder initChannelItemView(View view, final Channel channel) {
        final VideoViewHolder holder = retrieveVideoViewHolder(view);
        view.setTag(R.id.channel_data, channel);

        if (channel != null) {

            // The load runs later through the thumbnail's post queue instead of inline. The layout
            // must contain R.id.thumbnail, since holder.thumbnail is used without a null check.
            holder.thumbnail.post(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance().displayImage(channel.getThumbnail(), holder.thumbnail);
                }
            });

            // Replacing a missing title with a space keeps the title view visible, because a space
            // is not empty. This changes the Channel object itself.
            if(channel.getTitle() == null || channel.getTitle().length() <= 0)
                channel.setTitle(" ");

            setTextIfNotEmpty(holder.author, channel.getAuthor());
            setTextIfNotEmpty(holder.title, channel.getTitle());

        }

        return holder;
    }

    /**
     * Go through hierarchy of views and find an entity which is bound to given id.
     * @param view view to be searched for entity
     * @param id to which the entity should be bound
     * @param <T> type of entity
     * @return found entity or null if there was no entity bound
     */
    @SuppressWarnings("unchecked")
    public static <T> T getEntityFromView(View view, int id) {
        T entity = null;

        View currentView = view;
        // Walks up from view through its parents and returns the first non-null tag under id, or
        // null at the top. The cast is unchecked, so a tag of another type fails only at the
        // caller.
        while (entity == null) {
            entity = (T) currentView.getTag(id);
            // An attached top view's parent is the view root, which is not a View.
            if (currentView.getParent() instanceof View) {
                currentView = (View) currentView.getParent();
            } else {
                break;
            }
        }

        return entity;
    }

    public static void displayUserPicture(final View baseView, String url, final String uuid) {
        ImageView picture = (ImageView) baseView.findViewById(R.id.profile_thumbnail);

        // An empty URL or the literal text "null" is treated like a missing URL.
        if (url == null || "".equals(url) || "null".equals(url)) {
            url = null;
        }

        UserUtil.loadUserProfilePicture(picture, url);

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigateTo.userProfile(baseView.getContext(), uuid);
            }
        });
    }
}
