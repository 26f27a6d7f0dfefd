/*
 * Builds the side menu as a ListFragment whose rows are MenuItem objects. Each row knows its own
 * layout, how to draw itself and what a tap does. onActivityCreated assembles a fixed list from
 * string-array resources and inline subclasses, wraps it in MenuItemAdapter and registers the
 * fragment as the click listener. onItemClick only forwards the tap to the row's performAction.
 * The adapter maps getMenuItemType to a view type, so a recycled row view is reused only for a row
 * of the same kind.
 */
package com.quavilin.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.Quavilin;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.activities.ChatActivity;
import com.quavilin.activities.ChooseContactTypeActivity;
import com.quavilin.activities.EditChannelActivity;
import com.quavilin.activities.SettingsActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.List;

public class MenuFragment extends ListFragment implements AdapterView.OnItemClickListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The indices used below reach 21 in the menu array and 13 in the about array, so the
        // arrays need at least 22 and 14 entries.
        final String[] menuItems = getResources().getStringArray(R.array.menu);
        final String[] aboutArray = getResources().getStringArray(R.array.about);
        // Arrays.asList gives a fixed-size list, and its order is the order the rows appear.
        List<MenuItem> items = Arrays.asList(
                new AvatarItem(menuItems[1], UserActivity.class, getActivity()),
                new ProfileItem(menuItems[2], R.drawable.upload_content, Void.class, getActivity()) {
                    @Override
                    public void performAction() {
                        // Void.class is never navigated to because this row overrides
                        // performAction.
                        NavigateTo.selectVideo(currActivity);
                    }
                },
                new ProfileItem(getString(R.string.edit_main_feed), R.drawable.edit_main_feed, EditChannelActivity.class, getActivity()),
                new ProfileItem(menuItems[8], R.drawable.choose_company, ChooseContactTypeActivity.class, getActivity()),
                new ProfileItem(menuItems[9], R.drawable.chat_menu, ChatActivity.class, getActivity()),
                new ProfileItem(menuItems[11], R.drawable.profile_login, Void.class, getActivity()) {
                    @Override
                    public CharSequence getTitle() {
                        // Shows the sign-in string instead of the resource title while no user is
                        // loaded; the title is re-evaluated each time the row is drawn.
                        return UserUtil.isUserLoaded() ? super.getTitle() : getResources().getString(R.string.sign_in);
                    }

                    @Override
                    public void performAction() {
                        UserUtil.logout(getActivity(), null);
                    }
                },
                new TitleItem(menuItems[12], getActivity()),
                new ProfileItem(getString(R.string.settings), R.drawable.settings_menu, SettingsActivity.class, getActivity()),
                new AboutItem(menuItems[13], getActivity(), aboutArray[13]),
                new ProfileItem(menuItems[21], R.drawable.rate_menu, null, getActivity()) {
                    @Override
                    public void performAction() {
                        // Records a USER/RATE analytics event with label "true" and value 0 before
                        // opening the store page.
                        EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(Quavilin.TrackingEventCategory.USER.name(), Quavilin.TrackingEventAction.RATE.name(), "true", 0L).build());
                        try {
                            // The market URI is built from this app's own package name.
                            startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No app handles market links, so the row opens nothing.
                        }
                    }
                }
        );
        setListAdapter(new MenuItemAdapter(getActivity(), items));
        // A transparent cache colour hint stops the list from painting a solid colour behind the
        // rows while it scrolls.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_fragment, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Title rows have an empty performAction, so tapping them does nothing.
        MenuItem item = (MenuItem) getListAdapter().getItem(position);
        item.performAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // keeps the saved state non-empty on older Android versions
            outState.putBoolean("fake", true);
        }
    }

    /**
     * The resource id 0 passed to the super constructor is never inflated, because getView lets
     * each item inflate its own layout.
     */
    private static final class MenuItemAdapter extends ArrayAdapter<MenuItem> {

        private final LayoutInflater inflater;

        public MenuItemAdapter(Context context, List<MenuItem> items) {
            super(context, 0, items);
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemViewType(int position) {
            MenuItem item = getItem(position);
            // Types run from 1 to 4 while view types must run from 0 to count - 1. For example,
            // AVATAR 4 becomes 3, which stays below getViewTypeCount 4.
            return item.getMenuItemType() - 1;
        }

        @Override
        public int getViewTypeCount() {
            return MenuItemType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = getItem(position);
            // Recycled views come only from rows of the same view type, so an existing view
            // already has this item's layout; onDraw rebinds it every time.
            if (convertView == null) {
                convertView = item.inflate(inflater, parent);
            }
            item.onDraw(convertView);
            return convertView;
        }

    }

    /**
     * Passes drawable 0, which is safe only because onDraw is overridden and never loads the icon.
     */
    private static final class AvatarItem extends ProfileItem {
        private AvatarItem(CharSequence title, Class clazz, Activity activity) {
            super(title, 0, clazz, activity);
        }

        @Override
        public int getMenuItemType() {
            return MenuItemType.AVATAR;
        }

        @Override
        public View inflate(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.menu_avatar_item, parent, false);
        }

        @Override
        public void onDraw(View item) {
            ((TextView) item.findViewById(R.id.title)).setText(getTitle());
            // The avatar loads asynchronously into the recycled ImageView with the USER_DISPLAY
            // options.
            ImageLoader.getInstance().displayImage(UserUtil.getUserPicture(), (ImageView) item.findViewById(R.id.user_avatar_view), ThumbnailHelper.USER_DISPLAY);
        }

        @Override
        public CharSequence getTitle() {
            return UserUtil.isUserLoaded() ? UserUtil.getUsername() : super.getTitle();
        }

        @Override
        public void performAction() {
            // The profile result returns to currActivity's onActivityResult with request code 1.
            currActivity.startActivityForResult(NavigateTo.userProfileIntent(currActivity, UserUtil.getUser()), 1);
        }
    }

    /**
     * Row kinds are int constants starting at 1; getItemViewType subtracts 1 to turn them into
     * adapter view types.
     */
    private static final class MenuItemType {

        public final static int ABOUT = 1;
        public final static int TITLE = 2;
        public final static int PROFILE = 3;
        public final static int AVATAR = 4;

        private final static int[] VALUES = new int[]{
                ABOUT,
                TITLE,
                PROFILE,
                AVATAR,
        };

        public static int[] values() {
            // Returns a copy, so callers cannot change VALUES and with it getViewTypeCount.
            return VALUES.clone();
        }

        protected MenuItemType() {
        }

    }

    /**
     * A section header with no icon and no action; it uses its own layout and onDraw, so drawable
     * 0 is never loaded.
     */
    private static final class TitleItem extends MenuItem {
        private TitleItem(CharSequence title, Activity activity) {
            super(title, 0, activity);
        }

        @Override
        public int getMenuItemType() {
            return MenuItemType.TITLE;
        }

        @Override
        public void performAction() {

        }

        @Override
        public View inflate(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.menu_title_item, parent, false);
        }

        @Override
        public void onDraw(View item) {
            ((TextView) item.findViewById(R.id.menu_title_text)).setText(getTitle());
        }
    }

    /**
     * Opens activityClass through NavigateTo.activity; subclasses that override performAction pass
     * Void.class or null instead.
     */
    static class ProfileItem extends MenuItem {

        private final Class activityClass;

        private ProfileItem(CharSequence title, int drawable, Class clazz, Activity activity) {
            super(title, drawable, activity);
            this.activityClass = clazz;
        }

        @Override
        public int getMenuItemType() {
            return MenuItemType.PROFILE;
        }

        @Override
        public void performAction() {
            NavigateTo.activity(currActivity, activityClass);
        }

    }

    private static final class AboutItem extends MenuItem {

        final String url;

        private AboutItem(CharSequence title, Activity activity, String url) {
            super(title, R.drawable.about_us, activity);
            this.url = url;
        }

        @Override
        public int getMenuItemType() {
            return MenuItemType.ABOUT;
        }

        @Override
        public void performAction() {
            NavigateTo.about(currActivity);
        }
    }

    /**
     * Base row: holds the title, the icon resource id and the activity used for resources and
     * navigation.
     */
    private static abstract class MenuItem {

        protected final int drawable;
        protected final CharSequence title;
        protected final Activity currActivity;

        public MenuItem(CharSequence title, int drawable, Activity activity) {
            this.title = title;
            this.drawable = drawable;
            currActivity = activity;
        }

        public View inflate(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.menu_item, parent, false);
        }

        public void onDraw(View item) {
            ((TextView) item.findViewById(R.id.title)).setText(getTitle());
            ((ImageView) item.findViewById(R.id.drawable)).setImageDrawable(currActivity.getResources().getDrawable(drawable));
        }

        @Override
        public String toString() {
            // Goes through getTitle, so overridden titles such as the user name appear here as
            // well.
            return getTitle().toString();
        }

        public abstract void performAction();

        public abstract int getMenuItemType();

        public CharSequence getTitle() {
            return title;
        }

    }

}
