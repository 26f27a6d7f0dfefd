package com.quavilin.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that expands its height to show all items.
 * 
 * Use it like common GridView:
 * 
 *   <com.quavilin.components.AutoExpandableGridView
 *       android:id="@+id/grid"
 *       android:layout_width="fill_parent"
 *       android:layout_height="wrap_content"
 *       android:numColumns="auto_fit"
 *       android:columnWidth="100dp" />
 */
public class AutoExpandableGridView extends GridView {

    public AutoExpandableGridView(Context context) {
        super(context);
    }

    public AutoExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // force heightMeasureSpec if layoutParams#height is "wrap_content" 
        int heightSpec = heightMeasureSpec;
        // Only wrap_content is overridden; fixed or match_parent heights keep the parent's spec.
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // A measure spec packs the mode into its top two bits, so the size must fit in the
            // remaining 30; shifting right by 2 gives the largest such value. AT_MOST with it lets
            // GridView measure every row.
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
    
}
