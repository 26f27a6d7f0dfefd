/*
 * Lays out category cards from a Parcelable list passed in the fragment arguments. Each card shows
 * a thumbnail, title and description and takes an equal share of the layout. Tapping a card opens
 * CategoryActivity with that card's category.
 */
package com.quavilin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.activities.CategoryActivity;
import com.quavilin.entities.Category;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NCategoryFragment extends QuavilinFragment implements View.OnClickListener {
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold this list; if it is missing, the loop below throws.
        List<Category> categories = getArguments().getParcelableArrayList("com.quavilin.SimpleFragmentActivity.EXTRA_DATA");

        ViewGroup list = (ViewGroup) inflater.inflate(R.layout.column_layout, container, false);
        // Clears any children declared in column_layout so that only the generated cards remain.
        list.removeAllViews();
        
        for (Category category : categories) {
            View categoryView = inflater.inflate(R.layout.category_item, list, false);
            ImageView categoryThumb = (ImageView) categoryView.findViewById(R.id.category_thumb);

            imageLoader.displayImage(category.getThumbnail(), categoryThumb, ThumbnailHelper.VIDEO_DISPLAY_WITH_MOCK);

            ((TextView) categoryView.findViewById(R.id.category_title)).setText(category.getTitle());
            ((TextView) categoryView.findViewById(R.id.category_description)).setText(category.getDescription());
            // Zero width with weight 1 splits the width evenly, so three categories each get a
            // third.
            categoryView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            categoryView.setOnClickListener(this);
            // The card carries its category, so onClick can recover it without index bookkeeping.
            categoryView.setTag(R.id.entity, category);

            list.addView(categoryView);
        }

        return list;
    }

    @Override
    public void onClick(View v) {
        // Reads the category back under the same R.id.entity key set in onCreateView.
        Category category = ThumbnailHelper.getEntityFromView(v, R.id.entity);
        startActivity(new Intent(getActivity(), CategoryActivity.class).putExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA", category));
    }
}
