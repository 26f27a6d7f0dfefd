/*
 * Pages through the tabs of a user profile, one per UserTabs constant in declaration order. Each
 * getItem builds a new fragment of the tab's class through UserTabs.getFragment. That fragment
 * gets a Bundle with the uuid, the current User, the failed flag and any arguments specific to its
 * tab. updateUserInfo stores a newer User and failed flag and notifies the pager; getItemPosition
 * then rebuilds only ProfileFragment pages, and every other tab keeps its fragment.
 */
package com.quavilin.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.quavilin.R;
import com.quavilin.entities.User;
import com.quavilin.fragments.ChannelGridFragment;
import com.quavilin.fragments.ProfileFragment;
import com.quavilin.fragments.UserGridFragment;
import com.quavilin.fragments.VideoGridFragment;

public final class UserProfileAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final String uuid;
    /**
     * Stays null until user info is supplied; while null, every tab title uses its "unknown"
     * variant.
     */
    private User userInfo;
    private boolean failed;

    public UserProfileAdapter(FragmentManager fragmentManager, Context context, String uuid, User user) {
        super(fragmentManager);

        this.context = context;
        this.uuid = uuid;
        this.userInfo = user;
    }

    @Override
    public Fragment getItem(int position) {

        // position indexes UserTabs.values(), so it must be below getCount(), which is seven.
        return UserTabs.values()[position].getFragment(context, uuid, userInfo, failed);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles are computed from the current userInfo on each call, so they show counts once a
        // User has been set.
        return UserTabs.values()[position].getTitle(context, userInfo);
    }

    @Override
    public int getCount() {
        return UserTabs.values().length;
    }

    public void updateUserInfo(User user, boolean failed) {

        // Only fragments created after this call see the new user and flag, which is why
        // getItemPosition forces the profile page to be recreated.
        this.userInfo = user;
        this.failed = failed;
        notifyDataSetChanged();
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate the profile page after
        // notifyDataSetChanged, so it receives the user and failed flag current at that moment.
        // POSITION_UNCHANGED keeps every other page.
        return object instanceof ProfileFragment ? POSITION_NONE : POSITION_UNCHANGED;
    }

    /**
     * Contains information about all tabs in user profile page.
     * The order of the constants is the order of the tabs.
     */
    public enum UserTabs {

        USER(ProfileFragment.class) {

            @Override
            public String getTitle(Context context, User user) {

                return context.getString(R.string.profile);

            }
        },

        VIDEOS(VideoGridFragment.class) {

            @Override
            public String getTitle(Context context, User user) {

                // Three cases: no user yet gives the unknown title, zero videos the plain title,
                // and any other count the plural form with a space and the count as format
                // arguments. For 3 videos that is getQuantityString(tab_videos, 3, " ", 3); the
                // other tabs follow the same pattern with their own counts.
                if (user == null)
                    return context.getString(R.string.tab_videos_unknown);
                else if (user.getVideos() == 0)
                    return context.getString(R.string.tab_videos);
                else
                    return context.getResources().getQuantityString(R.plurals.tab_videos, user.getVideos(), " ", user.getVideos());
            }

            protected void addFragmentArguments(Context context, Bundle arguments) {

                arguments.putBoolean("com.quavilin.video_fragment.show_record", true);
                // The uuid is read back from arguments, which works only because getFragment
                // stores it before it calls addFragmentArguments.
                arguments.putParcelable("com.quavilin.grid_fragment.adapter", new UserVideoGridAdapter(context, "video/uuid.json", arguments.getString("com.quavilin.profile_adapter.uuid")));
            }
        },

        CHANNELS(ChannelGridFragment.class) {

            @Override
            public String getTitle(Context context, User user) {

                if (user == null)
                    return context.getString(R.string.tab_channels_unknown);
                else if (user.getChannels() == 0)
                    return context.getString(R.string.tab_channels);
                else
                    return context.getResources().getQuantityString(R.plurals.tab_channels, user.getChannels(), " ", user.getChannels());
            }


            @Override
            protected void addFragmentArguments(Context context, Bundle arguments) {

                // The channels tab gets a ready-made UserChannelGridAdapter for the
                // channel/uuid.json endpoint and the profile's uuid.
                arguments.putParcelable("com.quavilin.grid_fragment.adapter", new UserChannelGridAdapter(context, "channel/uuid.json", arguments.getString("com.quavilin.profile_adapter.uuid")));
            }
        },

        FOLLOWERS(UserGridFragment.class) {

            @Override
            public String getTitle(Context context, User user) {

                if (user == null) {
                    return context.getString(R.string.tab_followers_unknown);
                }
                else if (user.getFollowers() == 0) {
                    return context.getString(R.string.tab_followers);
                }
                else {
                    return context.getResources().getQuantityString(R.plurals.tab_followers, user.getFollowers(), " ", user.getFollowers());
                }
            }

            @Override
            protected void addFragmentArguments(Context context, Bundle arguments) {

                // The followers and follows tabs pass only an endpoint string, not an adapter; the
                // two differ only in this endpoint.
                arguments.putString("com.quavilin.profile_adapter.endpoint", "user/userFollowers.json");
            }
        },

        FOLLOWS(UserGridFragment.class) {

            @Override
            public String getTitle(Context context, User user) {

                if (user == null) {
                    return context.getString(R.string.tab_follows_unknown);
                }
                else if (user.getFollows() == 0) {
                    return context.getString(R.string.tab_follows);
                }
                else {
                    return context.getResources().getQuantityString(R.plurals.tab_follows, user.getFollows(), " ", user.getFollows());
                }
            }

            @Override
            protected void addFragmentArguments(Context context, Bundle arguments) {

                arguments.putString("com.quavilin.profile_adapter.endpoint", "user/userFollowing.json");
            }
        },

        LOOPED(VideoGridFragment.class) {

            @Override
            public String getTitle(Context context, User user) {

                if (user == null) {
                    return context.getString(R.string.tab_liked_unknown);
                }
                else if (user.getLikes() == 0) {
                    return context.getString(R.string.tab_liked);
                }
                else {
                    return context.getResources().getQuantityString(R.plurals.tab_liked, user.getLikes(), " ", user.getLikes());
                }
            }

            protected void addFragmentArguments(Context context, Bundle arguments) {

                // Same adapter class as the videos tab, but pointed at the liked endpoint and
                // without the show_record flag.
                arguments.putParcelable("com.quavilin.grid_fragment.adapter", new UserVideoGridAdapter(context, "video/liked.json", arguments.getString("com.quavilin.profile_adapter.uuid")));
            }
        },

        SUBSCRIPTIONS(ChannelGridFragment.class) {

            @Override
            public String getTitle(Context context, User user) {

                if (user == null) {
                    return context.getString(R.string.tab_subscriptions_unknown);
                }
                else if (user.getSubscriptions() == 0) {
                    return context.getString(R.string.tab_subscriptions);
                }
                else {
                    return context.getResources().getQuantityString(R.plurals.tab_subscriptions, user.getSubscriptions(), " ", user.getSubscriptions());
                }
            }

            @Override
            protected void addFragmentArguments(Context context, Bundle arguments) {

                // Subscriptions are built from the uuid alone, through SubscriptionsAdapter.
                arguments.putParcelable("com.quavilin.grid_fragment.adapter", new SubscriptionsAdapter(context, arguments.getString("com.quavilin.profile_adapter.uuid")));
            }
        };

        private final Class<? extends Fragment> fragmentClass;

        private UserTabs(Class<? extends  Fragment> fragmentClass) {

            this.fragmentClass = fragmentClass;
        }

        public abstract String getTitle(Context context, User user);

        /**
         * Builds the common arguments under fixed keys, lets the constant add its own, then
         * instantiates fragmentClass by name with that Bundle.
         */
        public final Fragment getFragment(Context context, String uuid, User user, boolean failed) {

            Bundle arguments = new Bundle();
            arguments.putString("com.quavilin.profile_adapter.uuid", uuid);
            arguments.putParcelable("com.quavilin.profile_adapter.user", user);
            arguments.putBoolean("com.quavilin.profile_adapter.failed", failed);
            addFragmentArguments(context, arguments);
            return Fragment.instantiate(context, fragmentClass.getName(), arguments);
        }

        /**
         * The default adds nothing; USER relies on it, so the profile fragment gets only the
         * common arguments.
         */
        protected void addFragmentArguments(Context context, Bundle arguments) {


        }

    }
}
