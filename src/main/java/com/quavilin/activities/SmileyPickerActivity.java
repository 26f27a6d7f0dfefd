/*
 * Fills a grid with one image cell per SmileyHelper.Smiley constant, in declaration order, and
 * finishes with the tapped constant as the result.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quavilin.R;
import com.quavilin.utils.SmileyHelper;

/**
 * Grid of all smileys. The tapped one is returned with RESULT_OK in the "smiley" extra.
 */
public class SmileyPickerActivity extends QuavilinActivity implements AdapterView.OnItemClickListener {
    /**
     * Kept once because values() returns a new array on each call; the adapter and the click
     * handler both index into this one, so grid position equals array index.
     */
    private final SmileyHelper.Smiley[] smileys = SmileyHelper.Smiley.values();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smiley_picker);

        GridView grid = (GridView) findViewById(R.id.smiley_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return smileys.length;
            }

            @Override
            public Object getItem(int position) {
                return smileys[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused and only its drawable swapped; a new one is inflated
                // from smiley_cell, whose root must be an ImageView for the cast.
                ImageView image = (ImageView) (convertView == null
                        ? getLayoutInflater().inflate(R.layout.smiley_cell, parent, false)
                        : convertView);
                image.setImageResource(smileys[position].getDrawable());
                return image;
            }
        });
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The enum constant goes in as a Serializable extra; finish hands the result to the
        // caller.
        setResult(RESULT_OK, new Intent().putExtra("smiley", smileys[position]));
        finish();
    }
}
