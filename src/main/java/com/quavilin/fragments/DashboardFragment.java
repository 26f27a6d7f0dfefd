/*
 * Builds a dashboard from seven API requests, each run by a loader whose id picks both its
 * endpoint and the section its reply fills: six horizontally paged sections of videos, categories
 * and channels, plus a carousel of promoted videos that advances on its own. onCreateView wires
 * the views and adapters and starts the loaders, and onLoadFinished hands each reply to its
 * adapter. Content appears only once every loader has reported and the carousel data exists. Local
 * failures are queued for a retry button. Polling messages from the hosting MainActivity restart
 * the latest or trending loader.
 */
package com.quavilin.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import com.quavilin.adapters.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;
import com.quavilin.activities.MainActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.Category;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Entity;
import com.quavilin.entities.Video;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.utils.ChannelHelper;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.VideoHelper;
import com.quavilin.utils.polling.OnDataReceivedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends QuavilinFragment implements LoaderManager.LoaderCallbacks<Result>,
        ViewPager.OnPageChangeListener, View.OnClickListener, OnDataReceivedListener {

    private static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Ids of loaders whose reply was a local error; clicking retry restarts each of them and then
     * empties the list.
     */
    private List<Integer> failedLoaders = new ArrayList<>(4);

    /**
     * The ids of the loaders that have finished; the dashboard is revealed when all 7 have.
     */
    private Set<Integer> finishedLoaders = new HashSet<>(8);

    // -- sliding adapters used to page through videos/channels/categories -- //

    private SlidingAdapter<Video, NVideoFragment> latestAdapter;

    private SlidingAdapter<Video, NVideoFragment> trendingAdapter;

    private SlidingAdapter<Video, NVideoFragment> featuredAdapter;

    private SlidingAdapter<Video, NVideoFragment> newsAdapter;

    private SlidingAdapter<Category, NCategoryFragment> categoriesAdapter;

    private SlidingAdapter<Channel, NChannelFragment> channelsAdapter;

    private CarouselAdapter carouselAdapter;

    // -- ui widgets -- //

    private View root;

    /**
     * Top carousel of promoted videos; this fragment is its page listener, so any page change
     * restarts the rotation delay.
     */
    private ViewPager carousel;

    // -- handler used to rotate the carousel -- //

    private Handler handler;

    // -- the root-level pager and associated adapter -- //

    private ViewPager rootPager;

    /**
     * Supplied through setRootAdapter and used by switchToDetails and by each sliding adapter's
     * last-page check, so it must be set before a 'more' button is clicked or a section's last
     * page is reached.
     */
    private MainFragment.RootAdapter rootAdapter;

    // -- stores the current set of promoted videos -- //

    private ArrayList<Video> promoted;

    // -- used to scroll a dashboard pager back to its first page shortly after switching to details -- //

    private Runnable delayedPagerScroll;

    /**
     * Advances the carousel one page, wrapping from the last page to the first (with four pages,
     * item 3 goes to 0), then re-posts itself so it fires every ten seconds until its callbacks
     * are removed.
     */
    private final Runnable carouselRotator = new Runnable() {
        @Override
        public final void run() {
            carousel.setCurrentItem(carousel.getCurrentItem() == carouselAdapter.getCount() - 1
                    ? 0 : carousel.getCurrentItem() + 1);
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * Pages through promoted videos, one ThumbnailFragment per video, each given its video and the
     * total page count as arguments.
     */
    public final class CarouselAdapter extends FragmentStatePagerAdapter {

        private final List<Video> videos = new LinkedList<>();

        private final Context context;

        public CarouselAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final Fragment getItem(int position) {
            Bundle arg = new Bundle();
            arg.putParcelable("com.quavilin.main.thumbnail_fragment.VIDEO", videos.get(position));
            arg.putInt("com.quavilin.main.thumbnail_fragment.COUNT", getCount());
            return Fragment.instantiate(context, ThumbnailFragment.class.getName(), arg);
        }

        @Override
        public final int getCount() {
            return videos.size();
        }

        /**
         * Appends rather than replaces, then tells the pager that the page count changed.
         */
        public final void addVideos(List<Video> videos) {
            this.videos.addAll(videos);
            notifyDataSetChanged();
        }
    }

    /**
     * Splits a list of entities into pages of rowLimit items, each shown by a new instance of
     * fragmentClass. It also listens to its own pager, so reaching the last page points the root
     * adapter's details page at this section.
     */
    public final class SlidingAdapter<T extends Entity, F extends Fragment> extends FragmentStatePagerAdapter
            implements ViewPager.OnPageChangeListener {
        private final ArrayList<T> entities = new ArrayList<>();

        private final Context context;

        private final Class<F> fragmentClass;

        /**
         * Items per page, read from the dashboard_row_count integer resource.
         */
        private final int rowLimit;

        // -- ids of widget to hide in case this component doesn't get to display any data -- //

        private final int[] views;

        /**
         * The details page this section opens, both from its last page and through getDetailsType.
         */
        private final MainFragment.DetailsType detailsType;

        public SlidingAdapter(FragmentManager fm, Context context, Class<F> fragmentClass,
                              MainFragment.DetailsType detailsType, int ... views) {
            super(fm);
            this.context = context;
            this.detailsType = detailsType;
            this.fragmentClass = fragmentClass;
            this.views = views;
            rowLimit = context.getResources().getInteger(R.integer.dashboard_row_count);
        }

        @Override
        @SuppressWarnings("deprecation")
        public final Fragment getItem(int position) {
            Bundle args = new Bundle();
            ArrayList<T> page = new ArrayList<>(rowLimit);
            // Copies the slice for this page, with min keeping i below the list size; with
            // rowLimit 3, position 1 copies indices 3, 4 and 5.
            for (int i = position*rowLimit, m = Math.min(rowLimit + (position*rowLimit), entities.size()); i < m; i++) {
                page.add(entities.get(i));
            }
            args.putParcelableArrayList("com.quavilin.SimpleFragmentActivity.EXTRA_DATA", page);
            return Fragment.instantiate(context, fragmentClass.getName(), args);
        }

        @Override
        public final int getCount() {
            // Fewer than rowLimit items still make one page, no items make zero, and otherwise the
            // size is divided by rowLimit: with rowLimit 3, two items give 1 page and nine give 3.
            return entities.size() > 0 && entities.size() < rowLimit
                    ? 1 : entities.size() == 0 ? 0 : entities.size()/rowLimit;
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so pages built from the old list don't stay on screen.
            return POSITION_NONE;
        }

        public final void setEntities(Collection<T> items) {
            // An empty collection only hides the views passed to the constructor and leaves the
            // current entities and pages as they were; otherwise the list is replaced and the
            // pages rebuilt.
            if (items.size() == 0) {
                RenderUtil.gone(root, views);
            } else {
                this.entities.clear();
                this.entities.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the live list, not a copy; onDataReceived scans it for video ids.
         */
        public final ArrayList<T> getEntities() {
            return entities;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public final void onPageSelected(int position) {
            // Fires when the user lands on the final page (or on the only page), pointing the root
            // adapter's details page at this section's type.
            if (position == getCount() - 1 || getCount() == 1) {
                rootAdapter.setDetailsFragment(detailsType);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) { }

        public final MainFragment.DetailsType getDetailsType() {
            return detailsType;
        }
    }

    // -- Android lifecycle -- //

    /**
     * Injects this into {@link MainActivity} for data polling.
     */
    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host activity to be a MainActivity.
        super.onAttach(activity);
        ((MainActivity) activity).addPollingListener(this);
    }

    /**
     * Detaches this from {@link MainActivity}.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).removePollingListener(this);
    }

    /**
     * Initializes part of the UI and fetches data. The rest of the UI is initialized in
     * {@link #onLoadFinished(android.content.Loader, Result)} as data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Created during view creation on the main thread, so the carousel rotation and the
        // delayed pager scrolls run on the UI thread.
        handler = new Handler();
        {   // -- kick off GETs
            LoaderManager manager = getLoaderManager();
            // Ids 0 to 6 must match the cases in onCreateLoader and onLoadFinished; initLoader
            // reuses an existing loader with the same id, which then delivers its last result
            // again instead of refetching.
            manager.initLoader(0, Bundle.EMPTY, this);
            manager.initLoader(1, Bundle.EMPTY, this);
            manager.initLoader(2, Bundle.EMPTY, this);
            manager.initLoader(3, Bundle.EMPTY, this);
            manager.initLoader(4, Bundle.EMPTY, this);
            manager.initLoader(5, Bundle.EMPTY, this);
            manager.initLoader(6, Bundle.EMPTY, this);
        }
        {   // -- set click listeners
            root.findViewById(R.id.dashboard_trending_more).setOnClickListener(this);
            root.findViewById(R.id.dashboard_featured_more).setOnClickListener(this);
            root.findViewById(R.id.dashboard_latest_more).setOnClickListener(this);
            root.findViewById(R.id.dashboard_categories_more).setOnClickListener(this);
            root.findViewById(R.id.dashboard_news_more).setOnClickListener(this);
            root.findViewById(R.id.dashboard_channels_more).setOnClickListener(this);
        }
        {   // -- init carousel and page-turn listener
            carousel = (ViewPager) root.findViewById(R.id.dashboard_carousel);
            carouselAdapter = new CarouselAdapter(getFragmentManager(), getActivity());
            carousel.setAdapter(carouselAdapter);
            carousel.setOnPageChangeListener(this);
        }
        {   // -- init sliding adapters
            // Each adapter gets its details type and the ids of its pager and 'more' button, which
            // setEntities hides when a reply has no items.
            latestAdapter = new SlidingAdapter<>(getFragmentManager(), getActivity(), NVideoFragment.class,
                    MainFragment.DetailsType.LATEST, R.id.dashboard_latest_list, R.id.dashboard_latest_more);
            trendingAdapter = new SlidingAdapter<>(getFragmentManager(), getActivity(), NVideoFragment.class,
                    MainFragment.DetailsType.TRENDING, R.id.dashboard_trending_list, R.id.dashboard_trending_more);
            featuredAdapter = new SlidingAdapter<>(getFragmentManager(), getActivity(), NVideoFragment.class,
                    MainFragment.DetailsType.FEATURED, R.id.dashboard_featured_list, R.id.dashboard_featured_more);
            categoriesAdapter = new SlidingAdapter<>(getFragmentManager(), getActivity(), NCategoryFragment.class,
                    MainFragment.DetailsType.CATEGORIES, R.id.dashboard_categories_list, R.id.dashboard_categories_more);
            newsAdapter = new SlidingAdapter<>(getFragmentManager(), getActivity(), NVideoFragment.class,
                    MainFragment.DetailsType.NEWS, R.id.dashboard_news_list, R.id.dashboard_news_more);
            channelsAdapter = new SlidingAdapter<>(getFragmentManager(), getActivity(), NChannelFragment.class,
                    MainFragment.DetailsType.CHANNELS, R.id.dashboard_channels_list, R.id.dashboard_channels_more);
        }
        // -- init pagers using configured pager adapters
        preparePager(R.id.dashboard_latest_list, latestAdapter);
        preparePager(R.id.dashboard_trending_list, trendingAdapter);
        preparePager(R.id.dashboard_featured_list, featuredAdapter);
        preparePager(R.id.dashboard_categories_list, categoriesAdapter);
        preparePager(R.id.dashboard_news_list, newsAdapter);
        preparePager(R.id.dashboard_channels_list, channelsAdapter);
        return root;
    }

    @Override
    public Loader<Result> onCreateLoader(int id, Bundle args) {
        ApiLoader loader;
        // Asks for three pages' worth of items: with a row count of 4 the limit is 12, which
        // SlidingAdapter.getCount turns into 3 pages.
        final int count = getResources().getInteger(R.integer.dashboard_row_count) * 3;
        // onLoadFinished sends id 0 to featured, 1 to categories, 2 to trending, 3 to latest, 4 to
        // the carousel, 5 to news and 6 to channels.
        switch (id) {
            case 0:
                loader = new ApiLoader("video/promoted.json", "GET",
                        new QuavilinApi.ParamsBuilder().add("limit", count).list(), getActivity());
                break;

            case 1:
                loader = new ApiLoader("category/random", "GET",
                        new QuavilinApi.ParamsBuilder().add("limit", count).list(), getActivity());
                break;

            case 2:
                loader = new ApiLoader("video/topviewed.json", "GET",
                        new QuavilinApi.ParamsBuilder().add("limit", count).list(), getActivity());
                break;

            case 3:
                loader = new ApiLoader("video/latest.json", "GET",
                        new QuavilinApi.ParamsBuilder().add("limit", count).list(), getActivity());
                break;

            case 4:
                // The carousel request is the only one sent without a limit parameter.
                loader = new ApiLoader("video/toppromoted.json", "GET",
                        new QuavilinApi.ParamsBuilder().list(), getActivity());
                break;

            case 5:
                loader = new ApiLoader("video/news", "GET",
                        new QuavilinApi.ParamsBuilder().add("limit", count).list(), getActivity());
                break;

            case 6:
                loader = new ApiLoader("channel/latest.json", "GET",
                        new QuavilinApi.ParamsBuilder().add("limit", count).list(), getActivity());
                break;

            default:
                // Any id outside 0 to 6 is a programming error.
                throw new IllegalArgumentException("Unknown loader id " + id);
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Result> loader) { }

    @Override
    public void onPause() {
        super.onPause();
        // Stops rotation while the fragment is paused; onResume schedules it again.
        handler.removeCallbacks(carouselRotator);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation resumes only once promoted videos have loaded and the list is non-empty.
        if (promoted != null && promoted.size() > 0) {
            // Removing before posting keeps this path from stacking a second pending rotation.
            handler.removeCallbacks(carouselRotator);
            handler.postDelayed(carouselRotator, 10000);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dashboard_trending_more:
                switchToDetails(MainFragment.DetailsType.TRENDING, R.id.dashboard_trending_list);
                break;

            case R.id.dashboard_featured_more:
                switchToDetails(MainFragment.DetailsType.FEATURED, R.id.dashboard_featured_list);
                break;

            case R.id.dashboard_latest_more:
                switchToDetails(MainFragment.DetailsType.LATEST, R.id.dashboard_latest_list);
                break;

            case R.id.dashboard_categories_more:
                switchToDetails(MainFragment.DetailsType.CATEGORIES, R.id.dashboard_categories_list);
                break;

            case R.id.dashboard_news_more:
                switchToDetails(MainFragment.DetailsType.NEWS, R.id.dashboard_news_list);
                break;

            case R.id.dashboard_channels_more:
                switchToDetails(MainFragment.DetailsType.CHANNELS, R.id.dashboard_channels_list);
                break;

            case R.id.retry:
                // Unlike initLoader, restartLoader discards the old loader and always fetches
                // again.
                for (Integer loaderId : failedLoaders) {
                    getLoaderManager().restartLoader(loaderId, Bundle.EMPTY, this);
                }
                failedLoaders.clear();
                // Content is shown again at once; a repeated local error hides it again in
                // onLoadFinished.
                root.findViewById(R.id.content).setVisibility(View.VISIBLE);
                root.findViewById(R.id.errors).setVisibility(View.GONE);
                break;

            default:
                // Only the six 'more' buttons and the retry button use this fragment as their
                // click listener.
                throw new IllegalArgumentException("Unknown view clicked " + view.getId());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Result> loader, Result result) {
        // A local error hides the whole dashboard behind the error panel. A server error shows a
        // toast, and its section is left empty, which hides it.
        if (result.isLocalError()) {

            //-- critical error cases
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Unable to proceed response for loader " + loader.getId() + " and data " + result);
            // Only local errors reach this list; a server error still counts as finished below.
            failedLoaders.add(loader.getId());  // -- enqueue for retry
            root.findViewById(R.id.content).setVisibility(View.GONE);
            root.findViewById(R.id.errors).setVisibility(View.VISIBLE);
            root.findViewById(R.id.retry).setOnClickListener(this);
        } else {
            if (result.isError()) {

                //-- non-critical error
                Toast.makeText(getActivity(), R.string.alert_data_load, Toast.LENGTH_SHORT).show();
                Crashlytics.log(android.util.Log.WARN, TAG, "Unable to proceed response for loader " + loader.getId() + " and data " + result);
            }
            try {
                switch (loader.getId()) {
                    case 0:
                        // Id 0, the promoted endpoint, feeds the featured section, not the
                        // carousel.
                        featuredAdapter.setEntities(VideoHelper.toAdapterList(
                                list(result, "videos")));
                        break;

                    case 1:
                        JSONArray categories = list(result, "categories");
                        List<Category> cats = new ArrayList<>(categories.length());
                        for (int i = 0; i < categories.length(); i++) {
                            cats.add(EntitiesFactory.category(categories.getJSONObject(i)));
                        }
                        categoriesAdapter.setEntities(cats);
                        break;

                    case 2:
                        trendingAdapter.setEntities(VideoHelper.toAdapterList(
                                list(result, "videos")));
                        break;

                    case 3:
                        latestAdapter.setEntities(VideoHelper.toAdapterList(
                                list(result, "videos")));
                        break;

                    case 4:
                        // Keeping this list lets onResume and onPageSelected tell whether the
                        // carousel has anything to rotate.
                        promoted = new ArrayList<>(VideoHelper.toAdapterList(
                                list(result, "videos")));
                        carouselAdapter.addVideos(promoted);
                        handler.postDelayed(carouselRotator, 10000); // -- kick the carousel
                        break;

                    case 5:
                        newsAdapter.setEntities(VideoHelper.toAdapterList(
                                list(result, "videos")));
                        break;

                    case 6:
                        channelsAdapter.setEntities(ChannelHelper.toAdapterList(
                                list(result, "channels")));
                        break;
                }
                // A set, so a loader restarted by polling or retry is counted once; a
                // JSONException above skips this, leaving that loader uncounted.
                finishedLoaders.add(loader.getId());
                // promoted becomes non-null once id 4 has run, even when its reply was empty, so
                // an empty carousel does not hold back the reveal.
                if (promoted != null && finishedLoaders.size() == 7) {
                    root.findViewById(R.id.pending).setVisibility(View.GONE);
                    root.findViewById(R.id.dashboard_scrollview).setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // Parsing failures are only logged; the section keeps whatever it showed before.
                Log.w(TAG, "Unable to proceed response for loader " + loader.getId() + " and data " + result , e);
            }
        }
    }

    /**
     * The list under the key; an empty one when the reply has none (a server error).
     */
    private static JSONArray list(Result result, String key) {
        // optJSONArray gives null both for a missing key and for a value that isn't an array;
        // either way callers get an empty array.
        final JSONArray list = result.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    // -- polling -- //

    @Override
    public final void onDataReceived(Object data) {
        // data must be a JSONObject, or this cast fails; a message without a type matches no case
        // and is ignored.
        JSONObject message = (JSONObject) data;
        switch (message.optString("type", "")) {

            case "newvideo":
                Crashlytics.log(android.util.Log.DEBUG, TAG, "Reloading latest list due to new videos present");
                // Id 3 is the latest-videos loader; restarting it refetches, and onLoadFinished
                // replaces that section.
                getLoaderManager().restartLoader(3, Bundle.EMPTY, this);
                break;

            case "dropvideo":
            case "updatevideo":
            case "unlist":
                // A message without videoId uses 0. Only the latest and trending sections are
                // scanned, and each break leaves only its own loop, so a video in both restarts
                // both loaders.
                int id = message.optInt("videoId", 0);
                for (Video v : latestAdapter.getEntities()) {
                    if (v.getId() == id) {
                        Crashlytics.log(android.util.Log.DEBUG, TAG, "Reloading latest list due to dropped video " + id);
                        getLoaderManager().restartLoader(3, Bundle.EMPTY, this);
                        break;
                    }
                }
                for (Video v : trendingAdapter.getEntities()) {
                    if (v.getId() == id) {
                        Crashlytics.log(android.util.Log.DEBUG, TAG, "Reloading trending list due to dropped video " + id);
                        getLoaderManager().restartLoader(2, Bundle.EMPTY, this);
                        break;
                    }
                }
                break;
        }
    }

    // -- horizontal pager stuff -- //

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public final void onPageSelected(int position) {
        handler.removeCallbacks(carouselRotator);   // -- restart the rotation delay after user interaction
        if (promoted != null && promoted.size() > 0)
            handler.postDelayed(carouselRotator, 10000);
    }

    @Override
    public final void onPageScrollStateChanged(int state) { }

    /**
     * Each section's adapter is also its pager's page listener, which is how reaching the last
     * page triggers the details switch.
     */
    private <T extends Entity, F extends Fragment> void preparePager(int pagerId, SlidingAdapter<T, F> adapter) {
        ViewPager pager = (ViewPager) root.findViewById(pagerId);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(adapter);
    }

    private void switchToDetails(MainFragment.DetailsType detailsType, int viewPagerId) {
        // Shows this section's details on the root pager's second page.
        rootAdapter.setDetailsFragment(detailsType);
        rootPager.setCurrentItem(1);
        final ViewPager pager = (ViewPager) root.findViewById(viewPagerId);
        // A scroll still pending from an earlier switch is cancelled and run at once, so that
        // section's pager returns to its first page before the new scroll is scheduled.
        if (delayedPagerScroll != null) {
            handler.removeCallbacks(delayedPagerScroll);
            delayedPagerScroll.run();
        }
        // Two seconds later, with no animation, returns this section's pager to its first page.
        delayedPagerScroll = new Runnable() {
            @Override
            public final void run() {
                pager.setCurrentItem(0, false);
            }
        };
        handler.postDelayed(delayedPagerScroll, 2000);
    }

    public final void setRootAdapter(MainFragment.RootAdapter rootAdapter) {
        this.rootAdapter = rootAdapter;
    }

    /**
     * rootPager is used only by switchToDetails, which moves it to item 1.
     */
    public final void setRootPager(ViewPager rootPager) {
        this.rootPager = rootPager;
    }
}
