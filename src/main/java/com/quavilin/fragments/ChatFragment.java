/*
 * Runs the chat tab: it shows a wait message until the user and their picture are loaded, then
 * wires the message list, reply and long-press menus, smiley picker and send controls. onResume
 * starts the chat, or shows the upload-photo button and listens for a profile-picture refresh
 * broadcast that starts it later. startChat asks the server for the default room, then starts
 * realtime sync, loads the room history and announces the join, strictly in that order. The room,
 * the adapter and the message field are shared by these callbacks. onDestroy stops sync and sends
 * a leave message.
 */
package com.quavilin.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.activities.SmileyPickerActivity;
import com.quavilin.adapters.AutocompleterAdapter;
import com.quavilin.adapters.ChatListAdapter;
import com.quavilin.api.ApiTask;
import com.quavilin.api.FlagChatMessageTask;
import com.quavilin.api.RealtimeSyncHelper;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.ChatMessage;
import com.quavilin.entities.ChatMessageType;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.SmileyHelper;
import com.quavilin.utils.UserUtil;
import com.quavilin.utils.polling.ChatMessagesListener;
import com.quavilin.utils.polling.ChatOnMessageRemovedListener;
import com.quavilin.utils.polling.RealtimeListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class ChatFragment extends QuavilinFragment {
	/**
	 * Taken once, when the class loads, from the device locale; it is sent as "lang" so the server
	 * can choose the default room.
	 */
	public static final String DEFAULT_LANGUAGE = Locale.getDefault().getLanguage();
	ChatMessagesListener incomingChatMessagesListener;
	ChatOnMessageRemovedListener messageRemovedListener;
	private AutocompleterAdapter autocompleterAdapter;
	private BroadcastReceiver profileImageChangedBroadcastReceiver;
	private long serverTime = 0;
	/**
	 * Null until the default-room response arrives, so any message sent before then goes out with
	 * a null room.
	 */
	private String room = null;
	private RealtimeSyncHelper realtime;
	ChatListAdapter chatAdapter;
	/**
	 * Taken from the inflated view in onCreateView; the upload button's listener reads it only
	 * when clicked, after it has been set.
	 */
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_tab, container, false /* attachToRoot */);
		view.findViewById(R.id.chat_button_upload_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { NavigateTo.editProfile(context); }
		});

		context = view.getContext();
		return view;
	}

	/**
	 * Set at the end of startChat after the views are wired, so onResume does not wire the chat
	 * twice; an early return from startChat leaves it false so a later call retries.
	 */
	private boolean initialized = false;

	/**
	 * Initializes the chat once the user and the user's picture are loaded.
	 */
	final void startChat() {
		// Both checks are needed: without the picture the chat stays hidden behind the wait
		// message and the upload-photo prompt.
		if ( !UserUtil.isUserLoaded() || UserUtil.getUserPicture() == null ) { return; }

		final View chatView = getView();
		chatView.findViewById(R.id.chatLayout).setVisibility(View.VISIBLE);
		chatView.findViewById(R.id.pleaseWaitMessage).setVisibility(View.GONE);

		final ListView chatList = (ListView) chatView.findViewById(R.id.chatList);
		autocompleterAdapter = new AutocompleterAdapter(getActivity());
		chatAdapter = new ChatListAdapter(context, autocompleterAdapter, onClickListener);

		chatList.setAdapter(chatAdapter);
		chatList.setDivider(null);
		chatList.setDividerHeight(0);
		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
				// Own messages and non-text messages get the delete dialog; only other users' text
				// messages get the profile and flag menu.
				final ChatMessage message = chatAdapter.getItem(position);
				final Context context = view.getContext();
				if (message.getType().equals(ChatMessageType.TEXT_MESSAGE) &&
						!UserUtil.getUUID().equals(message.getSender().getUuid())) {
					(new AlertDialog.Builder(context)).setTitle(R.string.chat_message_options_title)
						.setItems(R.array.chat_message_options, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
								// Item indexes follow the order of R.array.chat_message_options: 0
								// opens the sender's profile and 1 opens a second dialog to pick a
								// flag reason.
								switch (item) {
								case 0: // View profile
									NavigateTo.userProfile(context, message.getSender().getUuid());
									break;
								case 1: // Flag
									(new AlertDialog.Builder(context)).setTitle(R.string.flag_dialog_title)
										.setItems(R.array.flag_chat_message_reasons,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int item) {
													String[] items = getResources().getStringArray(R.array.flag_chat_message_reasons);
													// The chosen index is mapped back to the reason
													// string from the same array, and the string itself
													// is sent to the server.
													if (item < items.length) {
														new FlagChatMessageTask(getActivity()).execute("chat/flagMessage.json", 
																		"POST",
																		"flag_uuid", message
																				.getSender()
																				.getUuid(),
																		"messageId", message
																				.getId(),
																		"reason",
																		items[item],
																		"uuid",
																		UserUtil.getUUID());
														dialog.dismiss();
													}
												}
											}).create().show();
									break;
								default:
									Crashlytics.log(Log.ERROR, "ChatFragment", "Can't not handle event No " + item);
								}
							}
						}).create().show();
				} else {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int button) {
							switch (button){
							case DialogInterface.BUTTON_POSITIVE:
								// Deletion is asked of the server; the list is not changed here,
								// because the removal arrives later through the realtime listener.
								new SignedCall("chat/deleteMessage.json", "POST") {
									@Override
									protected void safeOnPostExecute(
											Result result) {
										if (result.isError()) {
											// Code 150 is shown to the user as the not-author
											// toast; any other error is only logged with the
											// server's message.
											switch (result.optInt("code", -1)) {
												case 150:
													Toast.makeText(ChatFragment.this.context, R.string.chat_cant_delete_message_if_you_are_not_an_author_toast_text, Toast.LENGTH_LONG).show();
													break;
												default:
													Crashlytics.log(Log.ERROR, "ChatFragment", "Can't delete chat message because of: " +  result.optString("message", ""));
											}
										}
										
									}
								}.executeInParallel("messageId",  message.getId());
								dialog.dismiss();
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								//Do nothing
								break;
							}
						}
					};
					new AlertDialog.Builder(context)
						.setMessage(getString(R.string.chat_message_delete_confirmation_dialog_text))
						.setPositiveButton(android.R.string.ok, dialogClickListener)
						.setNegativeButton(android.R.string.cancel, null)
						.create().show();
				}
				return true;
			}
		});
		chatView.findViewById(R.id.chat_default_insert_smiley).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onActivityResult hands every result, with this request code, to SmileyHelper
				// together with the message field.
				startActivityForResult(new Intent(getView().getContext(), SmileyPickerActivity.class), 3311);
			}
		});

		final AutoCompleteTextView editText = (AutoCompleteTextView)chatView.findViewById(R.id.chatMessage);
		editText.setAdapter(autocompleterAdapter);
		editText.setHint(R.string.chat_default_enter_your_message_here_hint);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		editText.setImeActionLabel(getString(R.string.chat_editText_search_label), EditorInfo.IME_ACTION_SEND);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Both the IME send action and a hardware Enter key send the text; the event is
				// consumed even when the text is empty, so the keyboard still closes.
				if ((actionId == EditorInfo.IME_ACTION_SEND) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					CharSequence message = v.getText();
					// Empty input is ignored. The field is cleared before the request is made, so
					// the text does not stay in the box while it is sent.
					if (message != null && message.length() > 0) {
						v.setText(null);
						sendChatMessage(message, ChatMessageType.TEXT_MESSAGE);
					}
					RenderUtil.hideKeyboard(v, getActivity());
					handled = true;
				}
				return handled;
			}
		});
		chatView.findViewById(R.id.chat_send_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence message = editText.getText();
				if (message != null && message.length() > 0) {
					editText.setText(null);
					sendChatMessage(message, ChatMessageType.TEXT_MESSAGE);
				}
				RenderUtil.hideKeyboard(editText, getActivity());
			}
		});

		// Initialize chat
		messageEditText = editText;
		// The first request gets the room; everything that needs the room runs inside its
		// callback. Any code other than 0 leaves the chat without sync, history or a join message.
		new ApiTask() {
			@Override
			protected void safeOnPostExecute(Result result) {
				switch (result.optInt("code", -1)) {
				case 0:
					room = result.optString("room", "");
					// subscribe for incoming messages and message removes
					incomingChatMessagesListener = new ChatMessagesListener(getActivity(), chatAdapter, room);
					messageRemovedListener = new ChatOnMessageRemovedListener(getActivity(), chatAdapter);
					// One realtime feed serves both listeners: each batch of updates goes to the
					// new-message listener first, then to the removal listener.
					realtime = new RealtimeSyncHelper(getActivity(), new RealtimeListener() {
						@Override
						public void onDataReceived(JSONArray updates) {
							incomingChatMessagesListener.onDataReceived(updates);
							messageRemovedListener.onDataReceived(updates);
						}

						@Override
						public void onError(Result result) {
						}
					}).addArgument("room", room);
					realtime.startSync();
					// retrieve history for the room
					new ApiTask() {
						@Override
						protected void safeOnPostExecute(Result result) {
							// Case 0 falls through to default, which only breaks.
							switch (result.optInt("code", -1)) {
							case 0:
								JSONArray messages = result.optJSONArray("chatHistory");
								// The server time from the history response goes to the adapter,
								// which gets it before any history message is added.
								chatAdapter.setServerTime(result.optLong("time", 0));
								if (messages != null)
									for ( int i = 0; i < messages.length(); i++ ) {
										// A malformed entry is logged with the whole response and
										// skipped, and the loop goes on with the next one.
										try {
											chatAdapter.addMessage(EntitiesFactory.chatMessage(messages.getJSONObject(i).optJSONObject("json_message")));
										} catch (JSONException e) {
											Crashlytics.log(Log.ERROR, "ChatFragment", "Error happened during JSON transformation " + result);
											Crashlytics.log(Log.ERROR, "ChatFragment", e.getMessage());
										}
								}
							default:
								break;
							}
							// The join message is sent once the history response has been handled,
							// whatever its code.
							sendChatMessage(null, ChatMessageType.USER_JOINED);
						}
					}.execute("chat/history.json", "POST", "uuid", UserUtil.getUUID(),
							"room", room);
					break;
				default:
					break;
				}
			}
		}.execute("chat/defaultRoom.json", "GET", "uuid",
				UserUtil.getUUID(), "lang", DEFAULT_LANGUAGE);
		initialized = true;
	}

	/**
	 * Assigned in startChat and read by the reply click listener; adapter views can only be
	 * clicked after startChat has set it.
	 */
	private EditText messageEditText;

	/**
	 * Sends a chat event to the current room. Message text may be null, as it is for the join and
	 * leave events.
	 */
	final void sendChatMessage(CharSequence message, ChatMessageType type) {
		// The local copy carries the current user's uuid, name and chat picture and the time it
		// was sent; it is shown only if the server accepts it.
		final ChatMessage chatMessage = new ChatMessage((message == null ? null : message.toString()), 
				new User(0, UserUtil.getUUID(), UserUtil.getUsername(), null, null, null, UserUtil.getUserChatPicture(), null, false, null, -1, "en"),
				new Date(), type, room);
		
		new SignedCall("chat/sendMessage.json", "POST") {
			
			@Override
			protected void safeOnPostExecute(Result result) {
				// Responses to join and leave events are ignored. Only a text message is added to
				// the list, and only once the server returns code 0 with its id.
				if (ChatMessageType.TEXT_MESSAGE.equals(type)) {
					switch (result.optInt("code", -1)) {
					case 0:
						chatMessage.setId(result.optLong("id", 0));
						chatAdapter.addMessage(chatMessage);
						break;
					case 106:
						Toast.makeText(context, R.string.chat_cant_send_message_as_chat_room_is_disbanded_toast_text, Toast.LENGTH_LONG).show();
						break;
					default:
						Crashlytics.log(Log.ERROR, "ChatFragment", "Cannot handle a response " + result);
					}
				}
			}
		}.executeInParallel("message", message, "type", type.getDescription(), "room", chatMessage.getRoom());
	}
	
	/**
	 * Tapping a message from another user adds a mention of that user to the message field, so the
	 * reply is addressed to them.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The adapter stores the sender uuid and the display name as view tags; taps on your
			// own messages do nothing.
			String senderUuid = (String) v.getTag(R.id.chat_message_view_tag_private);
			if (senderUuid != null && !senderUuid.equals(UserUtil.getUUID())) {
				String nameToReply = (String) v.getTag(R.id.chat_message_view_tag_publicly);
				String messageText = messageEditText.getText().toString();
				// The mention is added only if "@name" is not already in the text; for example,
				// "hi" with name bob becomes "hi @bob,", and a second tap leaves it as it is.
				if (!messageText.matches("(.)*@" + Pattern.quote(nameToReply) + "(.)*")) {
					messageText += " @" + nameToReply + ",";
					messageEditText.setText(messageText);
				}
				// The cursor goes to the end of the text, so typing continues after the mention.
				messageEditText.setSelection(messageEditText.getText().length());
				messageEditText.requestFocus();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Without a picture the chat cannot start, so the fragment waits for the refresh broadcast
		// while it is resumed. onPause removes the receiver again.
		if (UserUtil.getUserPicture() == null) {
			final IntentFilter intentFilter = new IntentFilter("com.quavilin.BROADCAST_REFRESH_PROFILE_PICTURE");
			profileImageChangedBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// The receiver removes itself before starting the chat, so a second broadcast
					// cannot start it again.
					if (UserUtil.getUserPicture() != null) {
						unregisterBroadcastReceiver();
						getView().findViewById(R.id.chat_button_upload_photo).setVisibility(View.GONE);
						startChat();
					}
				}
			};
			getActivity().registerReceiver(profileImageChangedBroadcastReceiver,
					intentFilter);
		}
		if (!initialized) {
			// If the user is not loaded yet, startChat returns at once and initialized stays
			// false, so the next resume retries. If the user is loaded but has no picture, the
			// upload button is shown instead.
			if (!UserUtil.isUserLoaded() || UserUtil.getUserPicture() != null) {
				getView().findViewById(R.id.chat_button_upload_photo).setVisibility(View.GONE);
				startChat();
			} else {
				getView().findViewById(R.id.chat_button_upload_photo).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterBroadcastReceiver();
	}

	final void unregisterBroadcastReceiver() {
		// Setting the field to null lets both onPause and the receiver call this, since
		// unregistering the same receiver twice would throw IllegalArgumentException.
		if (profileImageChangedBroadcastReceiver != null) {
			getActivity().unregisterReceiver(profileImageChangedBroadcastReceiver);
			profileImageChangedBroadcastReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// realtime is null when the default-room response never gave code 0.
		if (realtime != null) {
			realtime.stopSync();
		}
		// The leave message is sent even if the chat never started, using whatever room is set at
		// that point.
		sendChatMessage(null, ChatMessageType.USER_LEFT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SmileyHelper.handleSmileyActivityResult(requestCode, resultCode, data, (EditText)getView().findViewById(R.id.chatMessage));
	}
}
