package com.quavilin.api;

import android.os.AsyncTask;

import com.quavilin.migration.Result;
import com.quavilin.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

/**
 * A base class for every async task that is supposed to call QuavilinApi. Contains the default
 * implementation of {@link #doInBackground(Object...)}, which calls url specified by first param in
 * QuavilinApi using method specified by second param and url params specified by rest of the
 * parameters. If your API call doesn't need to work that way, override doInBackground.
 * <p/>
 * Objects passed as params are Strings and pairs of strings for urls.
 */
public abstract class ApiTask extends AsyncTask<Object, Void, Result> {
	private final static String TAG = ApiTask.class.getSimpleName();
	/**
	 * Five threads shared by every task started through executeInParallel. Extra tasks wait in the
	 * queue.
	 */
	private final static Executor EXECUTOR = Executors.newFixedThreadPool(5);

	@Override
	protected void onPostExecute(final Result result) {
		super.onPostExecute(result);
		try {
			safeOnPostExecute(result);
		} catch (final Throwable t) {
			Log.w(TAG, "Error Running AsyncTask happened", t);
		}
	}

	/**
	 * Runs the task on a shared thread pool. Params should be first the url, then the method.
	 */
	public final void executeInParallel(final Object... params) {
		executeOnExecutor(EXECUTOR, params);
	}
	
	
	@Override
	protected Result doInBackground(final Object... params) {
		final String url = (String) params[0];
		final String method = (String) params[1];
		// Everything after the url and method becomes query params. For ("a.json", "POST", "k",
		// "v") that is one pair, k=v.
		final List<NameValuePair> extraParams = getQuery(params, 2);
		return QuavilinApi.callJSONUrl(QuavilinApi.getUrl(url), method, extraParams, Result.class, 0);
	}

	/**
	 * Use this method when you need to get extra params for an QuavilinApi call, which param you
	 * should pass is getQuery(param, firstItemNumber).
	 * 
	 * You can pass either List<NameValuePair> or a set of key-value pairs
	 */
	protected static List<NameValuePair> getQuery(final Object[] params, final int firstItemNumber) {
		// With no items past firstItemNumber this returns an empty list, never null.
		if (params.length <= firstItemNumber) {
			return new ArrayList<NameValuePair>();
		}
		// noinspection unchecked
		return params[firstItemNumber] instanceof List ? (List<NameValuePair>) params[firstItemNumber] : QuavilinApi
				.toNameValueList(firstItemNumber, params);
	}

	/**
	 * Handles the call's result; anything thrown here is logged.
	 */
	protected abstract void safeOnPostExecute(Result result);
}
