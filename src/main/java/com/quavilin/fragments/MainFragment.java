/*
 * Shows a two-page ViewPager whose first page is a dashboard and whose second page is one of six
 * detail fragments picked by a DetailsType. onCreateView builds the six detail fragments, each
 * with a title argument and, for five of them, a grid adapter. It then installs one RootAdapter as
 * both the pager adapter and the page-change listener. The dashboard gets that adapter and the
 * pager through initDashboardFragment. setDetailsFragment records a type and calls
 * notifyDataSetChanged, which rebuilds page 1 because getItemPosition keeps only the dashboard.
 * Selecting a page switches the action bar and drawer between dashboard mode and detail mode.
 */
package com.quavilin.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.R;
import com.quavilin.activities.MainActivity;
import com.quavilin.adapters.FeaturedVideosGridAdapter;
import com.quavilin.adapters.FragmentStatePagerAdapter;
import com.quavilin.adapters.LatestChannelGridAdapter;
import com.quavilin.adapters.LatestVideosGridAdapter;
import com.quavilin.adapters.NewsVideosGridAdapter;
import com.quavilin.adapters.TopVideoGridAdapter;

public class MainFragment extends QuavilinFragment {

    /**
     * Assigned in onCreateView, so onOptionsItemSelected and handleBackPressed must not run before
     * the view exists.
     */
    private ViewPager pager;
    /**
     * The six detail fragments are recreated on every onCreateView, and getDetailsFragment hands
     * out the one that matches the current type.
     */
    private Fragment latestFragment;
    private Fragment trendingFragment;
    private Fragment featuredFragment;
    private Fragment categoriesFragment;
    private Fragment newsFragment;
    private Fragment channelsFragment;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home on page 1 returns to the dashboard and consumes the event; on page 0, or for any
        // other item, false leaves the event to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (pager.getCurrentItem() == 1) {
                    pager.setCurrentItem(0);
                } else {
                    return false;
                }
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onPageSelected later casts getActivity() to MainActivity, so any other host is rejected
        // here rather than failing there.
        if (!(getActivity() instanceof MainActivity)) {
            throw new IllegalArgumentException("This fragment requires parent activity to be MainActivity, otherwise rewise code");
        }

        {
            // The capacity 2 matches the two entries. The title stored under this key is read back
            // by onPageSelected for the action bar title.
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavilin.grid_fragment.adapter", new LatestVideosGridAdapter(getActivity()));
            args.putString("com.quavilin.grid_fragment.TITLE", getString(R.string.latest));
            latestFragment = Fragment.instantiate(getActivity(), VideoGridFragment.class.getName(), args);
        }

        {
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavilin.grid_fragment.adapter", new TopVideoGridAdapter(getActivity()));
            args.putString("com.quavilin.grid_fragment.TITLE", getString(R.string.trending));
            trendingFragment = Fragment.instantiate(getActivity(), VideoGridFragment.class.getName(), args);
        }

        {
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavilin.grid_fragment.adapter", new FeaturedVideosGridAdapter(getActivity()));
            args.putString("com.quavilin.grid_fragment.TITLE", getString(R.string.editors_picks));
            featuredFragment = Fragment.instantiate(getActivity(), VideoGridFragment.class.getName(), args);
        }

        {
            // Categories gets only a title and no adapter, hence capacity 1.
            Bundle args = new Bundle(1);
            args.putString("com.quavilin.grid_fragment.TITLE", getString(R.string.categories));
            categoriesFragment = Fragment.instantiate(getActivity(), LatestCategoriesFragment.class.getName(), args);
        }

        {
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavilin.grid_fragment.adapter", new NewsVideosGridAdapter(getActivity()));
            args.putString("com.quavilin.grid_fragment.TITLE", getString(R.string.news));
            newsFragment = Fragment.instantiate(getActivity(), VideoGridFragment.class.getName(), args);
        }

        {
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavilin.grid_fragment.adapter", new LatestChannelGridAdapter(getActivity()));
            args.putString("com.quavilin.grid_fragment.TITLE", getString(R.string.channels));
            // Channels uses ChannelGridFragment, while the other adapter-backed pages use
            // VideoGridFragment.
            channelsFragment = Fragment.instantiate(getActivity(), ChannelGridFragment.class.getName(), args);
        }

        View rootView = inflater.inflate(R.layout.main_fragment, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.root_pager);
        RootAdapter adapter = new RootAdapter(getFragmentManager(), getActivity());
        pager.setAdapter(adapter);
        // The same object listens for page changes so it can switch the action bar using its own
        // currentDetails.
        pager.setOnPageChangeListener(adapter);
        return rootView;
    }

    /**
     * Same rule as the home button: returns true only when page 1 was showing and the pager moved
     * to page 0; false means the press was not consumed.
     */
    public final boolean handleBackPressed() {
        if (pager.getCurrentItem() == 1) {
            pager.setCurrentItem(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Always serves two pages: position 0 is the dashboard and position 1 is the chosen detail
     * fragment or a placeholder.
     */
    public final class RootAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private final Context context;
        /**
         * Null means no detail is chosen, so page 1 shows a DummyFragment tagged "mock".
         */
        private DetailsType currentDetails;

        public RootAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            // After recreation the fragment manager may still hold fragments under the strings
            // getTag produces. The dashboard is rewired, and currentDetails is restored from the
            // first DetailsType whose name is found as a tag.
            DashboardFragment dashboard = (DashboardFragment) fm.findFragmentByTag("dashboard");
            if (dashboard != null) {
                initDashboardFragment(dashboard);
            }
            for (DetailsType value: DetailsType.values()) {
                if (fm.findFragmentByTag(value.toString()) != null) {
                    this.currentDetails = value;
                    break;
                }
            }
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment;
            // A new dashboard is created whenever page 0 is requested, and it must be wired to
            // this adapter and the pager each time.
            if (position == 0) {
                fragment = Fragment.instantiate(context, DashboardFragment.class.getName(), Bundle.EMPTY);
                initDashboardFragment((DashboardFragment) fragment);
            } else if (currentDetails != null) {
                fragment = getDetailsFragment();
            } else {
                // Placeholder for page 1 while no detail type is set.
                Bundle bundle = new Bundle(1);
                bundle.putInt("position", 1);
                fragment = Fragment.instantiate(context, DummyFragment.class.getName(), bundle);
            }
            return fragment;
        }

        private void initDashboardFragment(DashboardFragment dashboard) {
            dashboard.setRootAdapter(this);
            dashboard.setRootPager(pager);
        }

        @Override
        public final String getTag(int position) {
            // For example, page 0 gives "dashboard", page 1 with TRENDING gives "TRENDING", and
            // page 1 with no type gives "mock".
            return position == 0 ? "dashboard" : (currentDetails != null ? currentDetails.toString() : "mock");
        }

        @Override
        public final int getItemPosition(Object o) {
            // POSITION_NONE makes notifyDataSetChanged drop page 1 and call getItem(1) again with
            // the new type, while the dashboard stays in place.
            return o instanceof DashboardFragment ? FragmentStatePagerAdapter.POSITION_UNCHANGED : FragmentStatePagerAdapter.POSITION_NONE;
        }

        @Override
        public final int getCount() {
            return 2;
        }

        /**
         * Only swaps the page-1 content; moving the pager to page 1 is left to the caller.
         */
        public final void setDetailsFragment(DetailsType details) {
            this.currentDetails = details;
            notifyDataSetChanged();
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public final void onPageSelected(int position) {
            // Relies on the MainActivity check made in onCreateView.
            MainActivity mainActivity = (MainActivity) getActivity();
            ActionBar actionBar = mainActivity.getActionBar();
            // Dashboard mode: no title, no up arrow, drawer indicator shown and drawer unlocked.
            // Clearing currentDetails makes the next getItem(1) and getTag(1) fall back to the
            // placeholder.
            if (position == 0) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                if (mainActivity.getDrawerToggle() != null) {
                    mainActivity.getDrawerToggle().setDrawerIndicatorEnabled(true);
                }
                mainActivity.unlockDrawer();
                currentDetails = null;
            } else if (currentDetails != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (mainActivity.getDrawerToggle() != null) {
                    mainActivity.getDrawerToggle().setDrawerIndicatorEnabled(false);
                }
                mainActivity.lockDrawer();

                // Uses the TITLE argument put into the bundle in onCreateView.
                actionBar.setTitle(getDetailsFragment().getArguments().getString("com.quavilin.grid_fragment.TITLE"));
            }
        }

        private Fragment getDetailsFragment() {
            Fragment fragment;
            // A switch on a null enum throws, so callers check currentDetails for null first, as
            // getItem and onPageSelected do.
            switch (currentDetails) {
                case FEATURED:
                    fragment = featuredFragment;
                    break;
                case TRENDING:
                    fragment = trendingFragment;
                    break;
                case LATEST:
                    fragment = latestFragment;
                    break;
                case CATEGORIES:
                    fragment = categoriesFragment;
                    break;
                case NEWS:
                    fragment = newsFragment;
                    break;
                case CHANNELS:
                    fragment = channelsFragment;
                    break;
                // Reached only if a constant is added to DetailsType without a matching case here.
                default:
                    throw new IllegalArgumentException("Unknown details fragment");
            }
            return fragment;
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }


    }

    /**
     * Each constant's name is used as the page-1 fragment tag, so renaming a constant changes
     * which saved fragment the RootAdapter constructor finds.
     */
    public enum DetailsType {
        TRENDING,
        FEATURED,
        LATEST,
        CATEGORIES,
        NEWS,
        CHANNELS
    }

}
