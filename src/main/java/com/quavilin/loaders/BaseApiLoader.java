/*
 * Generic loader that makes a JSON API call in the background and parses the response into the
 * requested class, keeping the result for the base loader's restart logic.
 */
package com.quavilin.loaders;

import android.content.Context;

import com.quavilin.api.QuavilinApi;

import java.util.List;

import org.apache.http.NameValuePair;

public class BaseApiLoader<T> extends BaseAsyncLoader<T> {
    private final String mUrl;
    private final String mMethod;
    private final List<NameValuePair> mParams;
    private final Class<T> resClass;

    public BaseApiLoader(String url, String method, Class<T> resClass, List<NameValuePair> params, Context context) {
        super(context);
        mUrl = url;
        mMethod = method;
        mParams = params;
        this.resClass = resClass;
    }

    @Override
    public T loadInBackground() {
        // Assigning mRes here lets a later onStartLoading deliver the stored result instead of
        // calling the API again.
        return mRes = (QuavilinApi.callJSONUrl(QuavilinApi.getUrl(mUrl), mMethod, mParams, resClass, 5));
    }
}
