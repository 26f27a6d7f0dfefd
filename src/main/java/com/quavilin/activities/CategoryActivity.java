/*
 * Dashboard screen that hosts a CategoryFragment.
 */
package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;

import com.quavilin.fragments.CategoryFragment;

public class CategoryActivity extends DashboardFragmentActivity {

    @Override
    protected final Fragment createFragment(Intent intent) {
        // The Intent's extras become the fragment's arguments without changes.
        return Fragment.instantiate(this, CategoryFragment.class.getName(), intent.getExtras());
    }

    @Override
    protected final Class<CategoryFragment> getFragmentClass() {
        return CategoryFragment.class;
    }
}
