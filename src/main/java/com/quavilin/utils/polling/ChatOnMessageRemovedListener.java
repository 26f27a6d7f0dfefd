/*
 * On a "dropchatmessage" event, removes the chat message with that id from the adapter on the UI
 * thread; a missing messageId is passed as 0.
 */
package com.quavilin.utils.polling;

import android.app.Activity;

import com.quavilin.adapters.ChatListAdapter;

import org.json.JSONObject;

public final class ChatOnMessageRemovedListener extends OnDataReceivedListenerUIItemProcessor {
	private ChatListAdapter chatListAdapter;

	public ChatOnMessageRemovedListener(Activity activity, ChatListAdapter adapter) {
		super(activity);
		chatListAdapter = adapter;
	}

	@Override
	public boolean matchObject(JSONObject data) {
		return isOfType(data, "dropchatmessage");
	}

	@Override
	public void processItem(JSONObject msg) {
		chatListAdapter.removeMessage(msg.optLong("messageId", 0));
	}
}
