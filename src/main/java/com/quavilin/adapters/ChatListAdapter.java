/*
 * Backs a chat list with a rolling window of at most 50 messages, oldest first, and takes a lock
 * on that list for every read and change of it. Adding a message also passes its sender's username
 * to the autocompleter. Text messages show avatar, name, body and a relative time. A tap on the
 * name goes to the listener given at construction, and a tap on the avatar opens the sender's
 * profile. Join and leave notices use the same row layout with the message part hidden.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.ChatMessage;
import com.quavilin.entities.ChatMessageType;
import com.quavilin.utils.SmileyHelper;
import com.quavilin.utils.UserUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class ChatListAdapter extends BaseAdapter {

  private static final DateFormat dateFormat = new SimpleDateFormat("HH:mm");

  private final List<ChatMessage> messages = new LinkedList<ChatMessage>();
  private LayoutInflater inflater;
  private AutocompleterAdapter autocompleterAdapter;
  private long serverTime = 0;
  private View.OnClickListener onClickListener;
  Context context;

  public ChatListAdapter(Context context, AutocompleterAdapter autocompleterAdapter,
      View.OnClickListener onClickListener) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.autocompleterAdapter = autocompleterAdapter;
    this.onClickListener = onClickListener;
    this.context = context;
  }

  public final void setServerTime(long serverTime) {
    this.serverTime = serverTime;
  }

  /**
   * Gives the time relative to the current device clock rather than as a fixed clock time.
   */
  private static String formatDate(Date date) {
    return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
  }

  /**
   * Trims and appends under the lock, then records the username and refreshes the list outside it;
   * with 50 messages held, the oldest is dropped first so the count stays at 50.
   */
  public final void addMessage(ChatMessage message) {
    synchronized (messages) {
      // keep at most 50 messages, dropping the oldest
      if (messages.size() >= 50) {
        messages.remove(0);
      }
      messages.add(message);
    }
    autocompleterAdapter.addUsername(message.getSender().getUsername());
    notifyDataSetChanged();
  }

  /**
   * Drops only the first message whose id matches, and refreshes the list only when one was found.
   */
  public final void removeMessage(long id) {
    boolean found = false;

    synchronized (messages) {
      for (int i = 0; i < messages.size(); i++) {
        final ChatMessage msg = messages.get(i);
        if (Long.valueOf(id).equals(msg.getId())) {
          messages.remove(i);
          found = true;
          break;
        }
      }
    }

    if (found) {
      notifyDataSetChanged();
    }
  }

  @Override
  public final int getCount() {
    synchronized (messages) {
      return messages.size();
    }
  }

  @Override
  public final ChatMessage getItem(final int position) {
    synchronized (messages) {
      return messages.get(position);
    }
  }

  /**
   * Ids are positions, so a message's id changes once an earlier message is trimmed or removed.
   */
  @Override
  public final long getItemId(final int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, final ViewGroup parent) {
    // The first switch only makes sure a row view exists for the three known types; the second
    // binds it, so one recycled row can serve any of them.
    final ChatMessage message = getItem(position);
    View view = convertView;

    switch (message.getType()) {
      case TEXT_MESSAGE:
      case USER_JOINED:
      case USER_LEFT:
        if (view == null) {
          view = inflater.inflate(R.layout.chat_list_item, parent, false);
        }
        break;
      default:
        Crashlytics.log(Log.ERROR, "ChatListAdapter",
            "Unknown chat message type: " + message.getType().getDescription());
        break;
    }

    switch (message.getType()) {
      case TEXT_MESSAGE:
        final TextView messageView = (TextView) view.findViewById(R.id.chat_item_message);
        SmileyHelper.setText(messageView, message.getMessage());

        final ImageView userImage = (ImageView) view.findViewById(R.id.chatListItemUserImage);
        UserUtil.loadUserProfilePicture(userImage, message.getSender().getChatPictureUrl());

        // Both containers are set on each bind because a recycled row may last have shown a
        // notice.
        view.findViewById(R.id.chatItemMessageContainer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.chatItemNotificationContainer).setVisibility(View.GONE);

        TextView username = (TextView) view.findViewById(R.id.chat_item_username);
        username.setText(message.getSender().getUsername());

        ((TextView) view.findViewById(R.id.chat_list_item_time))
            .setText(formatDate(message.getDate()));
        // The username and uuid are stored on the view as tags, next to the click listener passed
        // in at construction.
        username.setTag(R.id.chat_message_view_tag_publicly, message.getSender().getUsername());
        username.setTag(R.id.chat_message_view_tag_private, message.getSender().getUuid());
        username.setOnClickListener(onClickListener);

        // A new listener is set on each bind, so a recycled avatar always refers to the message
        // shown now.
        userImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Opens the profile only when the sender's uuid differs from UserUtil.getUUID(), so a
            // tap on an avatar carrying that uuid does nothing.
            if (message.getType().equals(ChatMessageType.TEXT_MESSAGE) &&
                !UserUtil.getUUID().equals(message.getSender().getUuid())) {
              NavigateTo.userProfile(context, message.getSender().getUuid());
            }
          }
        });
        break;

      case USER_JOINED:
      case USER_LEFT:
        // Notice rows hide the message part, so its avatar and username are left as they were and
        // not shown.
        view.findViewById(R.id.chatItemNotificationContainer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.chatItemMessageContainer).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.chatItemNotificationMessage))
            .setText(message.getMessage());

        ((TextView) view.findViewById(R.id.chat_list_item_time))
            .setText(formatDate(message.getDate()));
        break;
      default:
        Crashlytics.log(Log.ERROR, "ChatListAdapter",
            "Unknown chat message type: " + message.getType().getDescription());
        break;
    }

    return view;
  }
}
