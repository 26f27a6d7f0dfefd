/*
 * Walks a received JSON array in order and passes each object that the subclass's matchObject
 * accepts to callback. Because the raw listener type lets data be any Object, data that isn't a
 * JSONArray throws ClassCastException.
 */
package com.quavilin.utils.polling;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OnDataReceivedCallback implements OnDataReceivedListener {
	protected static boolean isOfType(JSONObject data, String type) {
		return type.equals(data.optString("type", ""));
	}

	public abstract boolean matchObject(JSONObject data);

	public abstract void callback(JSONObject data);

	@Override
	public final void onDataReceived(Object data) {
		JSONArray arr = (JSONArray) data;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject msg = arr.optJSONObject(i);
			if (matchObject(msg)) {
				callback(msg);
			}
		}
	}
}
