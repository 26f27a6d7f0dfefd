/*
 * Shows a video's thumbnail choices and keeps track of one selected thumbnail id, where 0 means
 * nothing is selected yet. add skips thumbnails already in data and, if nothing was selected,
 * selects the first item once something is added. Tapping a thumbnail selects it and redraws the
 * mark, and getSelected returns the matching thumbnail. The adapter ignores polling updates and
 * cannot be parceled.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavilin.R;
import com.quavilin.entities.Thumbnail;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collection;

import org.json.JSONArray;

final public class ThumbnailsAdapter extends BaseListAdapter<Thumbnail> implements View.OnClickListener {

	private final ImageLoader imageLoader;
	/**
	 * The id of the chosen thumbnail, not a position; a value of 0 is treated as no selection.
	 */
	private int selected;

	public ThumbnailsAdapter(Context context, int selected) {
		super(context);
		imageLoader = ImageLoader.getInstance();
        this.selected = selected;
	}
    
    @Override
    public final boolean add(Collection<Thumbnail> collection) {
        // EntitiesFactory.filterExisting is given the incoming thumbnails together with data, so
        // thumbnails already present are dropped before being added.
        boolean result = super.add(EntitiesFactory.filterExisting(collection, data));
        
        //select first thumbnail
        if (result && selected == 0 && data.size() > 0) {
            // Selects the first thumbnail only when the add succeeded and nothing was selected; an
            // existing selection from the constructor is kept.
            selected = data.get(0).getId();
        }
        
        return result;
    }

    @Override
	protected final boolean doApplyUpdates(JSONArray updateInfo) {
		return false;
	}

	@Override
	protected final Parcelable.Creator<Thumbnail> getCreator() {
		// Throws because this adapter has no Parcelable creator; code that parcels it will fail
		// here.
		throw new UnsupportedOperationException("This adapter can not be serialized");
	}

    @Override
	public final View getView(int position, View view, ViewGroup container) {
		if (view == null) {
			view = inflater.inflate(R.layout.video_thumbnail_item, container, false);
		}

		final Thumbnail thumbnail = getItem(position);
		view.setTag(R.id.model_object, thumbnail);
		view.setOnClickListener(this);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageThumbnail);

		// The mark shows only on the item whose id equals selected; every other row hides it, so
		// recycled views do not keep a stale mark.
		view.findViewById(R.id.selected_mark).setVisibility(selected == thumbnail.getId() ? View.VISIBLE : View.GONE);
		imageLoader.displayImage(thumbnail.getPath(), imageView);

		return view;
	}

	@Override
	final public void onClick(View view) {
		Thumbnail thumbnail = ThumbnailHelper.getEntityFromView(view, R.id.model_object);
		selected = thumbnail.getId();
        // Redraws every row so the mark moves from the old selection to the new one.
        notifyDataSetChanged();
	}

	/**
	 * Searches data linearly for the selected id and returns null when no item has that id, for
	 * example when selected is still 0.
	 */
	final public Thumbnail getSelected() {
		for (Thumbnail thumbnail : data) {
			if (thumbnail.getId() == selected) {
				return thumbnail;
			}
		}
		return null;
	}
}
