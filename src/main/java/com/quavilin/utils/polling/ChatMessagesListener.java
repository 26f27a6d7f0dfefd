/*
 * Adds polled chat messages from one room, sent by other users, to a chat list adapter. Matching
 * runs on the delivering thread, and the base class then runs processItem on the UI thread, where
 * the message is parsed again and added.
 */
package com.quavilin.utils.polling;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Objects;
import com.quavilin.R;
import com.quavilin.adapters.ChatListAdapter;
import com.quavilin.entities.ChatMessage;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.UserUtil;

import org.json.JSONObject;

public final class ChatMessagesListener extends OnDataReceivedListenerUIItemProcessor {
	private ChatListAdapter chatListAdapter;
	private String room;

	public ChatMessagesListener(Activity activity, ChatListAdapter adapter, String room) {
		super(activity);
		chatListAdapter = adapter;
		this.room = room;
	}

	@Override
	public boolean matchObject(JSONObject data) {
		if (isOfType(data, "chatmessage")) {
			ChatMessage message = EntitiesFactory.chatMessage(data.optJSONObject("chatmessage"));
			// Messages sent under the local user's UUID are dropped, and Objects.equal makes a
			// null room match only a null room.
			return !UserUtil.getUUID().equals(message.getSender().getUuid()) && Objects.equal(message.getRoom(), room);
		}
		return false;
	}

	@Override
	public void processItem(JSONObject msg) {
		try {
			ChatMessage message = EntitiesFactory.chatMessage(msg.optJSONObject("chatmessage"));
			switch (message.getType()) {
				case USER_JOINED:
					// Join and leave events get their text replaced with a localized line that
					// names the sender.
					message.setMessage(context.getString(R.string.message_user_joined, message.getSender().getUsername()));
					chatListAdapter.addMessage(message);
					break;
				case USER_LEFT:
					message.setMessage(context.getString(R.string.message_user_quit, message.getSender().getUsername()));
					chatListAdapter.addMessage(message);
					break;
				case TEXT_MESSAGE:
					chatListAdapter.addMessage(message);
					break;
				default:
					Crashlytics.log(Log.ERROR, "ChatMessagesListener", "Unknown chat message type: " + message.getType().getDescription());
					break;
			}
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "ChatMessagesListener", e.getMessage());
		}
	}
}
