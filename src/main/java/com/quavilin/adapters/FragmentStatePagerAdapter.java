/*
 * instantiateItem and destroyItem only queue adds and removes in one shared transaction, and
 * finishUpdate commits and executes it. fragments holds the live page per position and savedStates
 * the state of removed pages; saveState and restoreState carry both across re-creation.
 * setPrimaryItem keeps menu and user-visible hints on the current page alone.
 */
package com.quavilin.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pager adapter over framework fragments. Pages that leave the pager are removed and only their
 * saved state is kept, so it comes back when the page is shown again. Each page is added under
 * the tag that {@link #getTag(int)} gives, so it can be found in the FragmentManager.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Null between updates; created lazily by the first instantiateItem or destroyItem of an
     * update.
     */
    private FragmentTransaction transaction;
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Saved state of removed pages, by the tag they were added with (or their position when they
     * have none), so a page replaced by another type never receives the old page's state.
     */
    private final Map<String, Fragment.SavedState> savedStates = new HashMap<String, Fragment.SavedState>();
    private Fragment primaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * The tag a page is added with. Null adds it without a tag.
     */
    public String getTag(int position) {
        return null;
    }

    private static String stateKey(String tag, int position) {
        // Tag-less pages are keyed by "#" plus position, e.g. position 3 gives "#3".
        return tag != null ? tag : "#" + position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        final Fragment fragment = getItem(position);
        final String tag = getTag(position);
        final Fragment.SavedState state = savedStates.remove(stateKey(tag, position));
        // setInitialSavedState is only allowed on a fragment that is not yet added.
        if (state != null && !fragment.isAdded()) {
            fragment.setInitialSavedState(state);
        }
        // New pages start hidden; setPrimaryItem turns menu and hint on for the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        // Pads with nulls until the list reaches the position; e.g. size 1 and position 3 add
        // three nulls, then index 3 is set.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment, tag);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // saveFragmentInstanceState needs an added fragment; the key uses the fragment's own tag,
        // matching the key instantiateItem builds from getTag for that position.
        if (fragment.isAdded()) {
            savedStates.put(stateKey(fragment.getTag(), position), fragmentManager.saveFragmentInstanceState(fragment));
        }
        // Clears the slot only if it still holds this fragment, so a newer page at that position
        // is kept.
        if (position < fragments.size() && fragments.get(position) == fragment) {
            fragments.set(position, null);
        }
        transaction.remove(fragment);
        if (primaryItem == fragment) {
            primaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state, when a plain commit would throw.
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the queued adds at once so each page's view exists when the pager matches it
            // through isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        final Bundle state = new Bundle();
        // Keys and states go in as two lists in the same order; restoreState pairs them back by
        // index.
        final ArrayList<String> keys = new ArrayList<String>(savedStates.keySet());
        final ArrayList<Fragment.SavedState> states = new ArrayList<Fragment.SavedState>(keys.size());
        for (String key : keys) {
            states.add(savedStates.get(key));
        }
        state.putStringArrayList("keys", keys);
        state.putParcelableArrayList("states", states);
        for (int i = 0; i < fragments.size(); i++) {
            final Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                // Each live page is stored under "f" plus its position, e.g. "f2", through the
                // FragmentManager so it can be found again after re-creation.
                fragmentManager.putFragment(state, "f" + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
        if (parcelable == null) {
            return;
        }
        final Bundle state = (Bundle) parcelable;
        state.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        final ArrayList<String> keys = state.getStringArrayList("keys");
        final ArrayList<Parcelable> states = state.getParcelableArrayList("states");
        if (keys != null && states != null) {
            for (int i = 0; i < keys.size(); i++) {
                savedStates.put(keys.get(i), (Fragment.SavedState) states.get(i));
            }
        }
        for (String key : state.keySet()) {
            // Only the "f" entries name pages; "f2" parses to index 2 and the list is padded up to
            // it.
            if (key.startsWith("f")) {
                final int index = Integer.parseInt(key.substring(1));
                final Fragment fragment = fragmentManager.getFragment(state, key);
                if (fragment != null) {
                    while (fragments.size() <= index) {
                        fragments.add(null);
                    }
                    fragment.setMenuVisibility(false);
                    // Restored pages get their menu hidden until setPrimaryItem picks the current
                    // one.
                    fragments.set(index, fragment);
                }
            }
        }
    }
}
