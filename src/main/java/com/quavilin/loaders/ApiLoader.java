/*
 * Runs an API request on a background loader thread and hands back the parsed JSON response as a
 * Result.
 */
package com.quavilin.loaders;

import android.content.Context;

import com.quavilin.migration.Result;

import java.util.List;

import org.apache.http.NameValuePair;

public final class ApiLoader extends BaseApiLoader<Result> {
    public ApiLoader(String url, String method, List<NameValuePair> params, Context context) {
        super(url, method, Result.class, params, context);
    }

    @Override
    protected final void onStartLoading() {
        // Unlike the base loader, a cached error result is not delivered again, so restarting
        // retries the request.
        if (mRes != null && !mRes.isError()) {
            deliverResult(mRes);
            return;
        }
        forceLoad();
    }
}
