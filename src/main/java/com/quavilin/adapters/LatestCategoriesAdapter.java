/*
 * Pages through the latest categories, showing each with its thumbnail, title, description and a
 * colored panel, and opens CategoryActivity with the category when a row is tapped. Further pages
 * load when the loading indicator row is drawn and no load is running.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.activities.CategoryActivity;
import com.quavilin.entities.Category;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LatestCategoriesAdapter extends BaseLoadingListAdapter<Category>
    implements View.OnClickListener {

  private static final int[] COLORS = {
      R.color.pastel_red,
      R.color.pastel_lime,
      R.color.pastel_green,
      R.color.pastel_mint,
      R.color.pastel_cyan,
      R.color.pastel_sky_blue,
      R.color.pastel_blue,
      R.color.pastel_violet,
      R.color.pastel_purple,
      R.color.pastel_magenta,
      R.color.flat_red,
      R.color.flat_lime,
      R.color.flat_green,
      R.color.flat_mint,
      R.color.flat_cyan,
      R.color.flat_sky_blue,
      R.color.flat_blue,
      R.color.flat_violet,
      R.color.flat_purple
  };

  private final ImageLoader imageLoader = ImageLoader.getInstance();

  public LatestCategoriesAdapter(Context context) {
    super(context);
    // Marks initial data as loaded and sets page to 1; while page stays 1, getParams sends p=2.
    initialDataLoaded = true;
    page = 1;
  }

  @Override
  protected final Object[] getParams() {
    return new Object[] {
        "category/latest", "GET",
        "p", page + 1
    };
  }

  @Override
  public int getCount() {
    // Reports no rows at all, whatever the base count adds, until at least one category is held.
    return data.size() == 0 ? 0 : super.getCount();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;

    if (isLoadingIndicator(position)) {
      // Starts a load only when none is running; the indicator is inflated fresh each time.
      if (!isDataLoading.get()) {
        loadMore();
      }
      view = inflater.inflate(R.layout.comment_loading_indicator_item, parent, false);
    } else {
      view = convertView;
      if (convertView == null) {
        view = inflater.inflate(R.layout.latest_category_item, parent, false);
      }
      Category item = getItem(position);
      imageLoader.displayImage(item.getThumbnail(),
          (ImageView) view.findViewById(R.id.grid_item_img),
          ThumbnailHelper.VIDEO_DISPLAY_WITH_MOCK);

      ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
      ((TextView) view.findViewById(R.id.subtitle)).setText(item.getDescription());

      // Colors run backwards, then forwards: with 19 colors, row 0 gets index 18, row 18 gets 0,
      // and row 19 gets |-1| = 1.
      int color = COLORS[Math.abs(COLORS.length - position - 1) % COLORS.length];
      view.findViewById(R.id.panel).setBackgroundColor(context.getResources().getColor(color));

      view.setOnClickListener(this);
      // The tag carries the category to onClick.
      view.setTag(R.id.tag_key_category, item);
    }

    return view;
  }

  @Override
  protected final String getResultSetListName() {
    return "categories";
  }

  @Override
  protected final List<Category> toList(JSONArray arr) {
    final List<Category> list = new ArrayList<Category>(arr.length());
    for (int i = 0; i < arr.length(); i++) {
      // An entry that fails to parse is logged and skipped, so the list can be shorter than the
      // array.
      try {
        list.add(EntitiesFactory.category(arr.getJSONObject(i)));
      } catch (JSONException e) {
        Log.w("LatestCategoriesAdapter", "Unable to deserialize category", e);
      }
    }
    return list;
  }

  @Override
  protected final boolean doApplyUpdates(JSONArray json) {
    return false;
  }

  @Override
  protected final Parcelable.Creator<Category> getCreator() {
    return Category.CREATOR;
  }

  @Override
  public void onClick(View v) {
    // Reads the category tagged in getView and passes it as the extra.
    Category category = ThumbnailHelper.getEntityFromView(v, R.id.tag_key_category);
    context.startActivity(new Intent(context, CategoryActivity.class)
        .putExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA", category));
  }
}
