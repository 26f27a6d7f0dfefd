/*
 * Feeds the activity ("loop") list. It requests pages of events from the server, parses each JSON
 * entry into a typed LoopItem, merges related events into groups, and renders each event type with
 * its own row layout. Each batch, whether appended by add or inserted by prepend, goes through
 * groupItems: ids already in indexedItems are dropped, the rest are keyed into groups, oversized
 * groups are cut into extra top-level items by split, and the result is sorted newest first. Rows
 * show an unread marker once and then flag the item read. Taps open screens, and long taps put an
 * @mention into the shared input field.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.api.ResultHandler;
import com.quavilin.entities.LoopItem;
import com.quavilin.entities.LoopItemChannel;
import com.quavilin.entities.LoopItemComment;
import com.quavilin.entities.LoopItemFollow;
import com.quavilin.entities.LoopItemFriendExists;
import com.quavilin.entities.LoopItemFriendRegistered;
import com.quavilin.entities.LoopItemLike;
import com.quavilin.entities.LoopItemMessage;
import com.quavilin.entities.LoopItemNewSubscriber;
import com.quavilin.entities.LoopItemNewVideo;
import com.quavilin.entities.LoopItemSubscriptionUpdate;
import com.quavilin.entities.LoopItemWithChannel;
import com.quavilin.entities.LoopUser;
import com.quavilin.migration.Result;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.SmileyHelper;
import com.quavilin.utils.StringsUtil;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserHelper;
import com.quavilin.utils.UserUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Used to display user's activity
 *
 */
public class MyLoopAdapter extends BaseLoadingListAdapter<LoopItem> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Log tag, also used for the Crashlytics breadcrumbs written in setReadMarker.
     */
    private static final String TAG = MyLoopAdapter.class.getSimpleName();
    /**
     * Header phrasings for a friend-registered event. getSocialIntegrationView picks one by
     * username length modulo the array size, so a given user always gets the same phrase; for
     * example, a 5-letter name gives 5 % 4 = 1, the second string.
     */
    public static final int[] RES_FRIEND_REGISTERED = new int[] {
            R.string.loop_friend_registered_1,
            R.string.loop_friend_registered_2,
            R.string.loop_friend_registered_3,
            R.string.loop_friend_registered_4
    };
    /**
     * Same scheme as RES_FRIEND_REGISTERED, used for friend-exists events.
     */
    public static final int[] RES_FRIEND_EXISTS = new int[] {
            R.string.loop_friend_exists_1,
            R.string.loop_friend_exists_2,
            R.string.loop_friend_exists_3,
            R.string.loop_friend_exists_4
    };
    /**
     * Uuid whose loop is requested. It also decides whether the viewer receives a NEWSUBSCRIBER
     * event, and whether a message was sent by the owner so the reply should mention the
     * recipient.
     */
    private final String ownerUuid;
    private final EditText input;
    /**
     * Group size cap read from resources. It applies to FOLLOW groups and to NEWSUBSCRIBER groups
     * the owner receives.
     */
    private final int followLimit;
    /**
     * Every item ever added, including members nested in groups, keyed by id. groupItems skips any
     * id found here, so the same event arriving again in a later page or a prepend is not shown
     * twice. Entries are never removed.
     */
    private SparseArray<LoopItem> indexedItems = new SparseArray<LoopItem>();

    /**
     * The follow limit is read once here, so a resource change needs a new adapter.
     */
    public MyLoopAdapter(Context context, EditText input, String ownerUuid) {
        super(context);
        this.ownerUuid = ownerUuid;
        followLimit = context.getResources().getInteger(R.integer.follow_group_limit);
        this.input = input;
    }

    /**
     * Orders items newest first. It compares the sign of the long difference instead of casting it
     * to int, so large gaps cannot be truncated into the wrong sign. For example, lhs time 100 and
     * rhs time 200 give diff 100, which returns 1 and places lhs after rhs.
     */
    private final Comparator<LoopItem> comparatorByTime = new Comparator<LoopItem>() {
        @Override
        public int compare(final LoopItem lhs, final LoopItem rhs) {
            final long diff = rhs.getTime() - lhs.getTime();
            if (diff > 0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            } else {
                return -1;
            }
        }
    };
    /**
     * Shared loader singleton, used for every thumbnail and avatar in the rows and in UserAdapter.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Path with the event-type filters, the HTTP method, and then key/value paging arguments: the
     * owner uuid, the paging cursor from getUntilValue, and a page size of 50.
     */
    @Override
    protected final Object[] getParams() {
        return new Object[]{
                "loop/myloop.json?filter[]=newvideo&filter[]=newcomment&filter[]=loopmessage&" +
                        "filter[]=follow&filter[]=newchannel&filter[]=subscriptionupdate&filter[]=newsubscriber&" +
                        "filter[]=friendregistered&filter[]=friendexists",
                "GET",
                "uuid", ownerUuid,
                "lastItemId", getUntilValue(),
                "limit", 50
        };
    }

    /**
     * Adds one trailing row for the loading indicator, but only once the first page has arrived
     * and dynamic loading is on.
     */
    @Override
    public int getCount() {
        return data.size() + (dynamicLoading && isInitialDataLoaded() ? 1 : 0);
    }

    /**
     * Name of the JSON array that holds the loop entries in a result.
     */
    @Override
    protected final String getResultSetListName() {
        return "loop";
    }

    /**
     * Items with an id up to lastReadId come out read. If the "loop" array is missing, the
     * JSONException is logged and nothing is added.
     */
    public final void add(final Result result, final int lastReadId) {
        try {
            add(toList(result.getJSONArray("loop")), lastReadId);
        } catch (final JSONException e) {
            Log.w(TAG, "Unable to add items to loop adapter", e);
        }
    }

    /**
     * Passing Integer.MAX_VALUE makes maxId >= id true for every int id, so everything added this
     * way is marked read.
     */
    @Override
    public final boolean add(final Collection<LoopItem> newData) {
        return add(newData, Integer.MAX_VALUE);
    }

    /**
     * The index is updated only when the base list reports a change. updateIndex also walks each
     * head's group, so grouped members count as seen too.
     */
    private boolean add(final Collection<LoopItem> newData, final int lastReadId) {
        final List<LoopItem> grouped = groupItems(newData, lastReadId);
        if (super.add(grouped)) {
            updateIndex(grouped);
            return true;
        }
        return false;
    }

    /**
     * Entries for which the factory returns null are skipped. A JSONException anywhere discards
     * the whole page, including entries already parsed, and returns an empty list.
     */
    @Override
    protected final List<LoopItem> toList(final JSONArray json) {
        List<LoopItem> res;
        try {
            final int l = json.length();
            res = new ArrayList<LoopItem>(l);
            for (int i = 0; i < l; i++) {
                final LoopItem item = EntitiesFactory.loopItem(json.getJSONObject(i));
                if (item != null) {
                    res.add(item);
                }
            }
        } catch (final JSONException e) {
            Log.w(TAG, "Unable to parse json for loop", e);
            res = Collections.emptyList();
        }
        return res;
    }

    @Override
    protected final boolean doApplyUpdates(final JSONArray json) {
        return false;
    }

    @Override
    protected final Parcelable.Creator<LoopItem> getCreator() {
        throw new UnsupportedOperationException("TODO add creator");
    }

    /**
     * Every branch below reuses convertView without checking its layout. This relies on
     * getItemViewType giving each type its own ordinal, so a recycled view always comes from a row
     * of the same type.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (isLoadingIndicator(position)) {
            // The isDataLoading flag keeps repeated binds of the loader row from starting a second
            // request while one is running.
            if (!isDataLoading.get()) {
                loadMore();
            }
            // The loader row is inflated fresh each time because its view type is ignored for
            // recycling.
            convertView = inflater.inflate(R.layout.item_loader, parent, false);
        } else {
            LoopItem item = data.get(position);
            switch (item.getType()) {
                case NEWVIDEO: {
                    convertView = getView((LoopItemNewVideo) item, convertView, parent, R.string.your_friend_started_video);
                } break;
                case NEWCOMMENT: {
                    final LoopItemComment comment = (LoopItemComment) item;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_loop_comment, parent, false);
                    }
                    convertView.setTag(R.id.tag_entity, comment);
                    setThumbnailTitle(convertView, comment.getVideo().getTitle());
                    prepareGenericHeaderView(comment, convertView, R.string.your_friend_commented);
                    SmileyHelper.setText((TextView)convertView.findViewById(R.id.body), comment.getComment().getBody());
                    imageLoader.displayImage(comment.getVideo().getThumbnail(), (ImageView) convertView.findViewById(R.id.thumbnail));
                    convertView.setOnClickListener(this);
                    convertView.setOnLongClickListener(this);
                } break;
                case NEWLIKE: {
                    convertView = getView((LoopItemLike) item, convertView, parent, R.string.your_friend_like_video);
                } break;
                // A prefix of -1 makes the header just the sender name, without a phrase around
                // it.
                case LOOPMESSAGE: {
                    final LoopItemMessage message = (LoopItemMessage) item;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_looploggedout, parent, false);
                    }
                    prepareGenericHeaderView(message, convertView, -1);
                    SmileyHelper.setText(
                            RenderUtil.getView(convertView, R.id.loop_message_text),
                            message.getMessage());
                    convertView.setTag(R.id.tag_entity, message);
                    convertView.setOnClickListener(this);
                    convertView.setOnLongClickListener(this);
                } break;
                case FOLLOW: {
                    final LoopItemFollow follow = (LoopItemFollow) item;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_loop_list, parent, false);
                    }
                    // The phrase depends on whether the current user sent the follow event or
                    // received it.
                    prepareGenericHeaderView(follow, convertView,
                            com.google.common.base.Objects.equal(follow.getSenderUuid(), UserUtil.getUUID())
                                    ? R.string.you_followed_users
                                    : R.string.you_are_followed_by_users);
                    final LinearLayout avatars = (LinearLayout) convertView.findViewById(R.id.avatars);
                    makeList(avatars, new UserAdapter(follow.getLoopUsers()));
                    convertView.setTag(R.id.tag_entity, follow);
                    convertView.setOnLongClickListener(this);
                } break;
                case NEWCHANNEL: {
                    final LoopItemChannel channel = (LoopItemChannel) item;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_loop_newchannel, parent, false);
                    }
                    prepareChannelView(channel, convertView, R.string.you_started_channel);
                } break;
                case SUBSCRIPTIONUPDATE: {
                    final LoopItemSubscriptionUpdate subUpdate = (LoopItemSubscriptionUpdate) item;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_channel_update, parent, false);
                    }
                    // Grouped updates are folded into the head's own video list on first bind. The
                    // group is then cleared, so a later bind of the same item has nothing left to
                    // copy in again.
                    if (subUpdate.isGroup()) {
                        for (final LoopItemSubscriptionUpdate update : subUpdate.getGroup()) {
                            subUpdate.getVideos().addAll(update.getVideos());
                        }
                        subUpdate.clearGroup();
                    }
                    // The video count picks the plural form and also fills the count placeholder.
                    prepareChannelHeaderView(subUpdate, convertView, R.plurals.channel_update, subUpdate.getVideos().size());
                    // prepareVideoList throws on an empty list, so an update with no videos keeps
                    // only its header.
                    if (subUpdate.getVideos().size() > 0) {
                        prepareVideoList(convertView.findViewById(R.id.channel_update_videos), subUpdate.getVideos());
                    }
                    convertView.setTag(R.id.tag_entity, subUpdate);
                    convertView.setOnClickListener(this);
                    convertView.setOnLongClickListener(this);
                } break;
                case NEWSUBSCRIBER: {
                    final LoopItemNewSubscriber newSub = (LoopItemNewSubscriber) item;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_channel_newsub, parent, false);
                    }
                    // Both branches set the visibility of avatars and entity_followed, because a
                    // recycled row may carry the opposite state from another subscriber event.
                    if (newSub.isReceiverOfEvent(ownerUuid)) {
                        RenderUtil.gone(convertView, R.id.entity_followed);
                        RenderUtil.show(convertView, R.id.avatars);
                        final List<LoopUser> subscribers = newSub.getSubscribers();
                        prepareChannelHeaderView(newSub, convertView, R.plurals.receiver_channel_new_subscribers, subscribers.size());
                        final LinearLayout avatars = RenderUtil.getView(convertView, R.id.avatars);
                        makeList(avatars, new UserAdapter(subscribers));
                        convertView.setOnClickListener(this);
                        convertView.setTag(R.id.tag_entity, newSub);
                    } else {
                        RenderUtil.gone(convertView, R.id.avatars);
                        RenderUtil.show(convertView, R.id.entity_followed);
                        prepareChannelView(newSub, convertView, R.string.person_started_following_channel);
                    }
                } break;
                case FRIENDREGISTERED: {
                    // Friend-registered and friend-exists events share one layout and click
                    // handling; only the phrase set differs.
                    convertView = getSocialIntegrationView((LoopItemFriendRegistered) item, convertView, parent, RES_FRIEND_REGISTERED);
                } break;
                case FRIENDEXISTS: {
                    convertView = getSocialIntegrationView((LoopItemFriendExists) item, convertView, parent, RES_FRIEND_EXISTS);
                } break;
                // A type missing from this switch fails the bind. A new LoopItem.Type needs a case
                // here and in groupItems.
                default: throw new RuntimeException("TODO add support for this type");
            }
        }
        return convertView;
    }

    @Override
    public int getItemViewType(final int position) {
        // Each type's ordinal is its view type, so rows are recycled only between items of the
        // same type.
        return isLoadingIndicator(position) ? IGNORE_ITEM_VIEW_TYPE : getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Matches the ordinal range 0..n-1 used by getItemViewType.
        return LoopItem.Type.values().length;
    }

    /**
     * Returns id of the latest item, or 0 if there are no items
     *
     * @return id of the latest item
     */
    public final int getLatestItemId() {
        // prepend calls this before inserting, so the current top item's id becomes the read
        // threshold for incoming events.
        return data.size() > 0 ? data.get(0).getId() : 0;
    }

    /**
     * @return true if initial load of data was completed
     */
    public final boolean isInitialDataLoaded() {
        return initialDataLoaded;
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the clicked view's id; each case reads the entity stored under
        // R.id.tag_entity by the bind code.
        switch (v.getId()) {
            // The three thumbnail ids are tagged by prepareVideoList with the video event they
            // show.
            case R.id.thumbnail:
            case R.id.thumbnail1:
            case R.id.thumbnail2:
            case R.id.loop_comment: {
                final LoopItemNewVideo item = ThumbnailHelper.getEntityFromView(v, R.id.tag_entity);
                NavigateTo.videoInfo(context, item);
            } break;
            // Friend rows open the sender's profile using the user object carried by the event.
            case R.id.loop_friend: {
                final LoopItemFriendRegistered event = ThumbnailHelper.getEntityFromView(v, R.id.tag_entity);
                NavigateTo.userProfile(context, event.getSenderUuid(), event.getUser());
            } break;
            case R.id.loop_message: {
                final LoopItemMessage message = ThumbnailHelper.getEntityFromView(v, R.id.tag_entity);
                String username = message.getUser().getUsername();
                // When the owner sent the message and it has a recipient, the reply mentions the
                // recipient rather than the owner.
                if (message.getSenderUuid().equals(ownerUuid) && message.getRecipient() != null) {
                    username = message.getRecipient().getUsername();
                }
                // The entity id used is the item id when it is non-zero, otherwise the loop
                // entry's own id.
                prependUsername(username, message.getItemId() != 0 ? message.getItemId() : message.getId());
            } break;
            case R.id.play1: {
                final LoopItemWithChannel channelItem = ThumbnailHelper.getEntityFromView(v, R.id.tag_entity);
                NavigateTo.channel(context, channelItem.getChannel());
            } break;
            // Any clickable view given this listener needs a case here, or the click throws.
            default: throw new IllegalArgumentException("Unknown view was clicked " + v);
        }
    }

    /**
     * Returning true consumes the long press, so no click is delivered after it.
     */
    @Override
    public boolean onLongClick(final View v) {
        final LoopItem item = ThumbnailHelper.getEntityFromView(v, R.id.tag_entity);
        prependUsername(item.getUser().getUsername(), item.getItemId() != 0 ? item.getItemId() : item.getId());
        return true;
    }

    /**
     * If the "loop" array is missing, the error is logged and the list is left unchanged.
     */
    public final void prepend(final Result result) {
        try {
            prepend(toList(result.getJSONArray("loop")));
        } catch (final JSONException e) {
            Log.w(TAG, "Unable to parse json during loop prepend", e);
        }
    }

    /**
     * The new items go to the front in their own sorted order; they are not merged into groups
     * already on screen. For example, with a top id of 120, an incoming 125 shows as unread, while
     * an incoming 118 is marked read and is skipped if it is already indexed.
     */
    public final void prepend(final Collection<LoopItem> newData) {
        final List<LoopItem> grouped = groupItems(newData, getLatestItemId()); // items up to the latest known id are marked read
        if (this.data.addAll(0, grouped)) {
            updateIndex(grouped);
            notifyDataSetChanged();
        }
    }

    /**
     * Searches items in the current list for an item with a given id
     *
     * @param itemId item id to find
     * @return position of the item or -1 if this id was not found in the list
     */
    public final int getItemPositionById(final int itemId) {
        // This is a linear scan over the entries of data only; members held inside a group are not
        // checked.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    //
    //::::::::::::::::::::::::::::::::::::::: Private helpers :::::::::::::::::::::::::::::::::::::::

    private View getView(final LoopItemNewVideo item, View convertView, final ViewGroup parent, final int prefixResId) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_loop, parent, false);
        }
        prepareGenericHeaderView(item, convertView, prefixResId);
        // The capacity leaves room for the group members plus the head itself.
        final List<LoopItemNewVideo> videos = new ArrayList<LoopItemNewVideo>(item.getGroup().size() + 1);
        videos.add(item); // add itself
        videos.addAll(item.getGroup()); // add the rest of the group
        prepareVideoList(convertView, videos);
        convertView.setTag(R.id.tag_entity, item);
        convertView.setOnLongClickListener(this);
        return convertView;
    }

    /**
     * The first video fills the large thumbnail. Up to two more fill thumbnail1 and thumbnail2,
     * and any beyond that are not shown. For example, 4 videos give others of size 3 and a limit
     * of 2, so thumbnail1 shows videos[1], thumbnail2 shows videos[2], and videos[3] is left out.
     */
    private void prepareVideoList(final View container, final List<LoopItemNewVideo> videos) {
        if (videos.size() == 0) throw new IllegalArgumentException("Video list should contain at least 1 video");

        final LoopItemNewVideo mainVideo = videos.get(0);
        // For subscription updates, the container is the channel_update_videos child view rather
        // than the whole row.
        final ImageView main = (ImageView) container.findViewById(R.id.thumbnail);
        imageLoader.displayImage(mainVideo.getVideo().getThumbnail(), main);
        main.setTag(R.id.tag_entity, mainVideo);
        main.setOnClickListener(this);
        setThumbnailTitle(container, mainVideo.getVideo().getTitle());

        // With a single video, the whole strip of small thumbnails is hidden.
        if (videos.size() <= 1) {
            container.findViewById(R.id.thumbnails).setVisibility(View.GONE);
        } else {
            final List<LoopItemNewVideo> others = videos.subList(1, videos.size());
            final int limit = Math.min(others.size(), 2);
            for (int i = 0; i < limit; i++) {
                final LoopItemNewVideo videoItem = others.get(i);
                // i % 2 maps index 0 to thumbnail1 and index 1 to thumbnail2.
                final ImageView thumb = (ImageView) container.findViewById(i % 2 == 0 ? R.id.thumbnail1 : R.id.thumbnail2);
                imageLoader.displayImage(videoItem.getVideo().getThumbnail(), thumb);
                thumb.setTag(R.id.tag_entity, videoItem);
                thumb.setOnClickListener(this);
            }
            // A recycled row may still hold an earlier item's second thumbnail.
            container.findViewById(R.id.thumbnail2).setVisibility(limit > 1 ? View.VISIBLE : View.INVISIBLE);
            // set visible signs that we want to show the rest of the videos
            container.findViewById(R.id.thumbnails).setVisibility(View.VISIBLE);
        }
    }

    /**
     * FRIENDEXISTS items come through the LoopItemFriendRegistered parameter as well.
     */
    private View getSocialIntegrationView(final LoopItemFriendRegistered item, View convertView, final ViewGroup parent,
                                          final int[] possiblePhrases) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_loop_fb, parent, false);
        }
        // The phrase index is the username length modulo the array length, so it is stable across
        // rebinds.
        prepareGenericHeaderView(item, convertView, possiblePhrases[item.getUser().getUsername().length() % possiblePhrases.length]);
        convertView.setTag(R.id.tag_entity, item);
        final ToggleButton followBtn = (ToggleButton) convertView.findViewById(R.id.follow_btn);

        // Each bind attaches a new listener holding this row and this item. A late result can then
        // tell from the row's tag whether the row still shows the item.
        followBtn.setOnClickListener(new FollowClickListener(convertView, item, context));
        // An already-followed user shows a checked, disabled button, so the follow cannot be sent
        // again.
        followBtn.setChecked(item.isFollowed());
        followBtn.setEnabled(!item.isFollowed());

        convertView.setOnClickListener(this);
        return convertView;
    }

    /**
     * Builds a channel event header. The plural form is chosen by count, and the string is
     * formatted with the channel name and the count; for example, with count 3 and a channel named
     * Cooking, the first occurrence of Cooking gets the date text style.
     */
    private void prepareChannelHeaderView(final LoopItemWithChannel item, final View convertView,
                                          final int pluralsResId, final int count) {
        setReadMarker(item, convertView);

        final TextView description = (TextView) convertView.findViewById(R.id.loop_header);
        final String channelName = item.getChannel().getTitle();
        final String descriptionStr = context.getResources().getQuantityString(pluralsResId, count, channelName, count);
        final SpannableString spannable = new SpannableString(descriptionStr);
        final int pos = descriptionStr.indexOf(channelName);
        spannable.setSpan(new TextAppearanceSpan(context, R.style.Chat_DateTextStyle),
                pos, pos + channelName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        description.setText(spannable);

        imageLoader.displayImage(item.getChannel().getThumbnail(), (ImageView) convertView.findViewById(R.id.avatar),
                ThumbnailHelper.USER_DISPLAY);

        // timeDiff is the base class's clock offset, and getTime applies it before the relative
        // timestamp is measured against the device clock.
        final long currentTime = System.currentTimeMillis();
        final long adjustedTime = item.getTime(timeDiff.get());
        final TextView time = (TextView) convertView.findViewById(R.id.time);
        time.setText(StringsUtil.getRelativeTimestamp(adjustedTime, currentTime, context));
    }

    /**
     * Events sent by the current user show the "you" string instead of a username. The first
     * occurrence of that name in the header is styled as a link, and the avatar is always the
     * event user's picture.
     */
    private void prepareGenericHeaderView(final LoopItem item, final View convertView, final int prefixResId) {
        setReadMarker(item, convertView);

        final String usernameStr;
        final TextView description = (TextView) convertView.findViewById(R.id.loop_header);
        if (com.google.common.base.Objects.equal(item.getSenderUuid(), UserUtil.getUUID())) {
            usernameStr = context.getString(R.string.you_caps);
        } else {
            usernameStr = item.getUser().getUsername();
        }
        // A prefixResId of -1 means no phrase, so the header is only the name.
        final String header = prefixResId == -1 ? usernameStr : context.getString(prefixResId, usernameStr);
        final SpannableString spannable = new SpannableString(header);
        final int pos = header.indexOf(usernameStr);
        spannable.setSpan(new TextAppearanceSpan(context, R.style.Chat_BlueLink),
                pos, pos + usernameStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        description.setText(spannable);

        imageLoader.displayImage(item.getUser().getPicture(), (ImageView) convertView.findViewById(R.id.avatar),
                ThumbnailHelper.USER_DISPLAY);

        final long currentTime = System.currentTimeMillis();
        final long adjustedTime = item.getTime(timeDiff.get());
        final TextView time = (TextView) convertView.findViewById(R.id.time);
        time.setText(StringsUtil.getRelativeTimestamp(adjustedTime, currentTime, context));
    }

    /**
     * Channel card used for new channels and for subscribers the owner does not receive. The body
     * line is hidden when the channel has no description, so a recycled row does not keep an old
     * description.
     */
    private void prepareChannelView(final LoopItemChannel channel, final View convertView, final int prefixResId) {
        prepareGenericHeaderView(channel, convertView, prefixResId);
        setThumbnailTitle(convertView, channel.getChannel().getTitle());
        final TextView description = (TextView) convertView.findViewById(R.id.body);
        if (!TextUtils.isEmpty(channel.getChannel().getDescription())) {
            description.setText(channel.getChannel().getDescription());
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }
        imageLoader.displayImage(channel.getChannel().getThumbnail(), (ImageView) convertView.findViewById(R.id.thumbnail));
        convertView.setTag(R.id.tag_entity, channel);
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(this);
    }

    /**
     * Marks the item read on its first bind. The pulse therefore plays only once per item, and
     * every later bind hides the marker, even for the same item. Each call also logs a Crashlytics
     * breadcrumb.
     */
    private void setReadMarker(LoopItem item, final View convertView) {
        final View marker = convertView.findViewById(R.id.readmarker);
        if (!item.isRead()) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Item " + item.getId() + " is unread, adding marker");
            item.setRead(true);
            marker.setVisibility(View.VISIBLE);
            marker.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulse));
        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Item " + item.getId() + " is read, hiding marker");
            marker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null or empty titles hide the title view instead of leaving an empty line.
     */
    private static void setThumbnailTitle(final View convertView, final String title) {
        final TextView thumbnailTitle = (TextView) convertView.findViewById(R.id.thumbnail_title);
        if (title != null && !title.equals("")) {
            thumbnailTitle.setText(title);
            thumbnailTitle.setVisibility(View.VISIBLE);
        } else {
            thumbnailTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Existing children are reused by index and then replaced in place, so a recycled row keeps
     * its slots; slots past the count are dropped. Each child gets equal weight and zero width,
     * which shares the row evenly.
     */
    private static void makeList(final LinearLayout listView, final BaseAdapter adapter) {
        final int l = adapter.getCount();
        for (int i = 0; i < l; i++) {
            final View origView = listView.getChildAt(i);
            // The adapter may return origView itself. Removing it and adding the result back at
            // index i keeps the children in order either way.
            final View userItem = adapter.getView(i, origView, listView);
            userItem.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (origView != null) {
                listView.removeView(origView);
            }
            listView.addView(userItem, i);
        }
        while (listView.getChildCount() > l) {
            listView.removeViewAt(l);
        }
    }

    /**
     * Group items in the list. This method adds individual items to a group of homogeneous item, if necessary.
     * This method should be used to produce list of everything what needs to be displayed.
     *
     * @param items items to group
     * @param maxId marks all items with maxId and smaller as read items
     * @return grouped items. Items from the input parameter may be part of this result if they are the first to appear
     */
    private List<LoopItem> groupItems(final Collection<LoopItem> items, final int maxId) {
        // Maps a group key to the first item seen with it. HashMap order is unspecified, which is
        // why the result is sorted before returning.
        final Map<String, LoopItem> map = new HashMap<String, LoopItem>();
        for (LoopItem item : items) {
            // The read flag is set before the duplicate check, so it is also set on items that are
            // then skipped. For example, with maxId 100, id 100 is read and id 101 is unread.
            item.setRead(maxId >= item.getId());
            // Ids already indexed, including ids nested inside an existing group, are skipped
            // entirely.
            if (indexedItems.indexOfKey(item.getId()) < 0) {   // the list doesn't contain this item
                String groupBy;
                // Likes, new videos and follows group by sender; subscription updates and
                // owner-received subscriber events group by channel; every other type is keyed by
                // its own id, so it never groups. The type-name prefix and colon keep these keys
                // apart from the plain numeric keys.
                switch (item.getType()) {
                    case NEWCHANNEL:
                    case FRIENDEXISTS: groupBy = String.valueOf(item.getId()); break;
                    case FOLLOW: groupBy = LoopItem.Type.FOLLOW.toString() + ":" + item.getSenderUuid(); break;
                    case FRIENDREGISTERED: groupBy = String.valueOf(item.getId()); break;
                    case LOOPMESSAGE: groupBy = String.valueOf(item.getId()); break;
                    case NEWCOMMENT: groupBy = String.valueOf(item.getId()); break;
                    case NEWLIKE: groupBy = LoopItem.Type.NEWLIKE.toString() + ":" + item.getSenderUuid(); break;
                    case NEWVIDEO: groupBy = LoopItem.Type.NEWVIDEO.toString() + ":" + item.getSenderUuid(); break;
                    case NEWSUBSCRIBER: {
                        final LoopItemNewSubscriber subscriber = (LoopItemNewSubscriber) item;
                        if (subscriber.isReceiverOfEvent(ownerUuid)) {
                            groupBy = LoopItem.Type.NEWSUBSCRIBER.toString() + ":" + subscriber.getChannel().getId();
                        } else {
                            groupBy = String.valueOf(item.getId());
                        }
                    } break;
                    case SUBSCRIPTIONUPDATE: {
                        groupBy = LoopItem.Type.SUBSCRIPTIONUPDATE.toString() + ":" + ((LoopItemSubscriptionUpdate)item).getChannel().getId();
                    } break;
                    default: throw new IllegalArgumentException("Unknown type " + item.getType());
                }
                // The first item seen for a key becomes the head, whatever its time. Later items
                // with the same key join its group.
                if (!map.containsKey(groupBy)) {
                    map.put(groupBy, item);
                } else {
                    map.get(groupBy).addToGroup(item);
                }
            }
        }

        // The result starts with one entry per group key; split then appends extra top-level items
        // cut from oversized groups.
        final List<LoopItem> res = new ArrayList<LoopItem>(map.values());
        for (Map.Entry<String, LoopItem> entry : map.entrySet()) {
            LoopItem head = entry.getValue();

            // The cap is 1 for single-event types (their groups stay empty), 3 for likes, videos
            // and subscription updates, and followLimit for follows and owner-received
            // subscribers.
            int limit;
            switch (entry.getValue().getType()) {
                case FRIENDREGISTERED: case LOOPMESSAGE: case NEWCHANNEL: case NEWCOMMENT: case FRIENDEXISTS: {
                    limit = 1;
                } break;
                case FOLLOW: limit = followLimit; break;
                case NEWLIKE: case NEWVIDEO: case SUBSCRIPTIONUPDATE: {
                    limit = 3;
                } break;
                case NEWSUBSCRIBER: {
                    final LoopItemNewSubscriber subscriber = (LoopItemNewSubscriber) entry.getValue();
                    limit = subscriber.isReceiverOfEvent(ownerUuid) ? followLimit : 1;
                } break;
                default:
                    throw new UnsupportedOperationException("TODO");
            }
            split(head.getGroup(), limit, res);
        }

        // sort all the items (top level) according to their latest update time
        Collections.sort(res, comparatorByTime);

        return res;
    }

    /**
     * Splits items in the group if they exceed the limit
     *
     * @param group group of items that might be partially extracted into a separate top level item
     * @param limit limit that determines how big group can be
     * @param res store for new group-less top-level items
     * @param <T> parameterized type
     */
    private static <T extends LoopItem> void split(final List<T> group, final int limit, final List<LoopItem> res) {
        // Runs only when the head plus its members exceed the limit. The head keeps its first
        // `limit` members, and the rest are removed through the sub-list view and chunked into new
        // heads. For example, with limit 3 and members g0 to g7, the head keeps g0 to g2, g3
        // becomes a new head, and g4 to g7 join it. When its group reaches size 4 (more than 3),
        // it goes to res. The new heads themselves are not split again.
        if (group.size() + 1 > limit) {
            LoopItem currentGroup = null;
            for (final Iterator<T> iter = group.subList(limit, group.size()).iterator();iter.hasNext();) {
                final LoopItem current = iter.next();
                iter.remove();
                if (currentGroup == null) {
                    currentGroup = current;
                } else {
                    currentGroup.addToGroup(current);
                }
                if (currentGroup.getGroup().size() > limit) {
                    res.add(currentGroup);
                    currentGroup = null;
                }
            }
            // A partly filled trailing chunk is still emitted as its own item.
            if (currentGroup != null) res.add(currentGroup);
        }
    }

    /**
     * Recursively adds all the elements in the data list (and all grouped elements)
     * to the internal index, so that can be queried by id
     */
    private void updateIndex(final Collection<? extends LoopItem> data) {
        // Items that split moved under new heads are indexed through those heads, since the heads
        // are in the same list.
        for (final LoopItem item : data) {
            indexedItems.put(item.getId(), item);
            if (item.isGroup()) {
                updateIndex(item.getGroup());
            }
        }
    }
    
    private void prependUsername(final String username, final int entityId) {
        input.setTag(R.id.tag_id, entityId);
        final String mention = "@" + username;
        if (!input.getText().toString().contains(mention)) {
            input.getText().insert(0, mention + " ");
        }
        input.requestFocus();
    }

    /**
     * Fills the avatar strip through makeList rather than through a ListView. It is an inner class
     * so it can use the outer inflater, image loader and context.
     */
    private final class UserAdapter extends BaseAdapter implements View.OnClickListener {
        private final List<LoopUser> data;

        private UserAdapter(final List<LoopUser> data) {
            this.data = data;
        }

        @Override
        public final Object getItem(final int position) {
            return data.get(position);
        }

        @Override
        public final int getCount() {
            return data.size();
        }

        @Override
        public final long getItemId(final int position) {
            // The position doubles as the id; the data has no stable ids here.
            return position;
        }

        @Override
        public final View getView(final int position, View itemView, final ViewGroup parent) {
            final LoopUser item = data.get(position);
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_avatar, parent, false);
            }
            itemView.setTag(R.id.tag_entity, item);
            final ImageView avatar = (ImageView) itemView.findViewById(R.id.avatar);
            imageLoader.displayImage(item.getPicture(), avatar, ThumbnailHelper.USER_DISPLAY);
            // The listener sits on the avatar image, so the click case below matches R.id.avatar.
            avatar.setOnClickListener(this);
            return itemView;
        }

        @Override
        public final void onClick(final View v) {
            switch (v.getId()) {
                case R.id.avatar: {
                    final LoopUser user = ThumbnailHelper.getEntityFromView(v, R.id.tag_entity);
                    NavigateTo.userProfile(context, user.getUuid(), user);
                } break;
                // Only the avatar is wired to this listener; any other view reaching it throws.
                default: throw new UnsupportedOperationException("Unknown view " + v);
            }
        }
    }

    /**
     * Drives the follow button on social rows. A click starts the request, onResult or onError
     * updates the same row afterwards, and the item's followed flag carries the outcome into later
     * binds.
     */
    private static final class FollowClickListener implements View.OnClickListener, ResultHandler {
        private final View itemView;
        private final LoopItemFriendRegistered item;
        private final Context context;

        protected FollowClickListener(final View itemView, final LoopItemFriendRegistered item, final Context context) {
            this.itemView = itemView;
            this.item = item;
            this.context = context;
        }

        @Override
        public final void onClick(final View view) {
            // The button stays disabled from here on after a success; only onError turns it back
            // on.
            view.setEnabled(false); // disable it so user won't click a few times
            itemView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
            UserHelper.follow(item.getSenderUuid(), this);
        }

        @Override
        public final void onResult(final Result result) {
            itemView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
            // Setting the followed flag makes later binds show the button checked and disabled.
            item.setFollowed(true);
            Toast.makeText(context, context.getResources().getString(R.string.json_you_are_now_following, item.getUser().getUsername()), Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onError(final Result result) {
            // The toast text tells a local failure apart from a server-reported one. It is shown
            // even if the row now displays another item.
            Toast.makeText(context, result.isLocalError() ? R.string.local_error : R.string.json_failed_to_follow, Toast.LENGTH_LONG).show();
            if (itemView.getTag(R.id.tag_entity) != item) {
                return; // the row was recycled for another item
            }
            itemView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
            final ToggleButton followBtn = (ToggleButton) itemView.findViewById(R.id.follow_btn);
            // Unchecking and re-enabling the button lets the user try the follow again.
            followBtn.setChecked(false);
            followBtn.setEnabled(true);
        }
    }
}
