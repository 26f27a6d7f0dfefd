/*
 * A listener for JSON array updates that is also told of failed results.
 */
package com.quavilin.utils.polling;

import com.quavilin.migration.Result;

import org.json.JSONArray;

public interface RealtimeListener extends OnDataReceivedListener<JSONArray> {
	void onError(Result result);
}
