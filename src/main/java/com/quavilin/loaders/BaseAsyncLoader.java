/*
 * Base AsyncTaskLoader that keeps the last loaded value in mRes, delivers it again on start, and
 * drops it on reset or cancellation.
 */
package com.quavilin.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class BaseAsyncLoader<T> extends AsyncTaskLoader<T> {
    protected T mRes;

    public BaseAsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mRes != null) {
            deliverResult(mRes);
            return;
        }
        forceLoad();
    }

    @Override
    public void deliverResult(T res) {
        // Delivery is skipped while the loader is stopped, and onStartLoading delivers the stored
        // mRes once the loader is started again.
        if (isStarted()) {
            super.deliverResult(res);
        }
    }

    @Override
    protected void onReset() {
        mRes = null;
    }

    @Override
    public void onCanceled(T res) {
        mRes = null;
    }
}
