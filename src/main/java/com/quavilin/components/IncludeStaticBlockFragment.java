package com.quavilin.components;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.activities.Contentable;

/**
 * Static content fragment.
 */
public class IncludeStaticBlockFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement Contentable, or this cast throws. The framework adds the
        // inflated view to the container itself, so it is not attached here.
        return inflater.inflate(((Contentable) getActivity()).getContentLayoutId(), container, false);
    }

}
