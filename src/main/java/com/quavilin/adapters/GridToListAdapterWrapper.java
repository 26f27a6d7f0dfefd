/*
 * Shows a flat adapter as a list of rows, each row holding up to the given number of that
 * adapter's views side by side. Change and invalidation notices from the wrapped adapter are
 * passed on, so the rows follow its data.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.quavilin.entities.Entity;

public final class GridToListAdapterWrapper<T extends Entity> extends BaseAdapter {

  private final BaseListAdapter<T> wrappedAdapter;
  private final Context context;
  private final int columns;

  public GridToListAdapterWrapper(BaseListAdapter<T> wrappedAdapter, int columns) {
    this.wrappedAdapter = wrappedAdapter;
    this.context = wrappedAdapter.context;
    this.columns = columns;

    wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public final void onChanged() {
        notifyDataSetChanged();
      }

      @Override
      public final void onInvalidated() {
        notifyDataSetInvalidated();
      }
    });
  }

  @Override
  public final Object getItem(int position) {
    int dataSize = wrappedAdapter.getCount();
    int firstItem = columns * position;
    // Returns the row's entities; with 7 items and 3 columns, row 2 starts at 6 and holds min(3,
    // 1) = 1 item, placed at index 6 % 3 = 0.
    Entity[] result = new Entity[Math.min(columns, Math.abs(dataSize - columns * position))];
    int lastItem = firstItem + result.length;
    for (int i = firstItem; i < lastItem; i++) {
      result[i % columns] = wrappedAdapter.getItem(i);
    }
    return result;
  }

  @Override
  public final int getCount() {
    // Rounds up so a partial last row counts: 7 items in 3 columns give 3 rows.
    return Double.valueOf(Math.ceil((double) wrappedAdapter.getCount() / columns)).intValue();
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    LinearLayout container = (LinearLayout) convertView;

    if (container == null) {
      container = new LinearLayout(context);
      container.setOrientation(LinearLayout.HORIZONTAL);
      container.setLayoutParams(new AbsListView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Recycled rows are emptied and refilled, since the wrapped views are built fresh with no
    // convertView.
    container.removeAllViews();

    int firstItem = columns * position;
    int lastItem = Math.min(wrappedAdapter.getCount(), firstItem + columns);
    View next;

    for (int i = firstItem; i < lastItem; i++) {
      next = wrappedAdapter.getView(i, null, container);
      // Zero width with weight 1 splits the row evenly among its children, so a last row with
      // fewer items stretches them wider.
      next.setLayoutParams(new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      container.addView(next);
    }

    return container;
  }
}
