// Stand-in for CWAC MergeAdapter (com.commonsware.cwac.merge.MergeAdapter), which no registry
// serves: one list adapter showing its pieces (adapters, and single views as one row each, not
// enabled and not recycled) one after the other. View types are summed across the pieces and the
// pieces' data changes are passed on to the list.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private final List<ListAdapter> pieces = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void addView(final View view) {
        pieces.add(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return view;
            }

            @Override
            public int getItemViewType(int position) {
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });
        notifyDataSetChanged();
    }

    /** The piece holding the given position; the position is turned into one within that piece. */
    private ListAdapter pieceAt(int[] position) {
        for (ListAdapter piece : pieces) {
            final int count = piece.getCount();
            if (position[0] < count) {
                return piece;
            }
            position[0] -= count;
        }
        // A position past the end throws here, in getItem, getItemId, getView and isEnabled alike,
        // whereas the CWAC MergeAdapter returns null, -1, null or false for it.
        throw new IndexOutOfBoundsException("No item at " + position[0]);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        final int[] p = { position };
        return pieceAt(p).getItem(p[0]);
    }

    @Override
    public long getItemId(int position) {
        final int[] p = { position };
        return pieceAt(p).getItemId(p[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int[] p = { position };
        return pieceAt(p).getView(p[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        int p = position;
        for (ListAdapter piece : pieces) {
            final int count = piece.getCount();
            if (p < count) {
                final int type = piece.getItemViewType(p);
                return type < 0 ? type : offset + type;
            }
            p -= count;
            offset += piece.getViewTypeCount();
        }
        throw new IndexOutOfBoundsException("No item at " + position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter piece : pieces) {
            if (!piece.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        final int[] p = { position };
        return pieceAt(p).isEnabled(p[0]);
    }
}
