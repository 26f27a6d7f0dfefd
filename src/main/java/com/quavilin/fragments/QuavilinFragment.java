/*
 * Base class for the app's fragments that adds one entry to saved state on older platforms.
 */
package com.quavilin.fragments;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

/**
 * Base <code>Fragment</code> used in the application.
 *
 */
public abstract class QuavilinFragment extends Fragment {

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Below JELLY_BEAN, a non-null state always gets a "fake" entry, so it is never empty.
        if (state != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            state.putBoolean("fake", true);
    }
}
