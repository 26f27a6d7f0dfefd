/*
 * Reads metadata from a media Uri on a background loader thread and returns it in a Bundle. The
 * Bundle always carries the Uri. Location, duration and a frame are added one by one and stop at
 * the first runtime failure, so a partial Bundle is still returned. The retriever is released on
 * every path through the finally block.
 */
package com.quavilin.loaders;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.quavilin.utils.Log;

import java.io.IOException;

public final class AsyncMediaMetadataRetriever extends BaseAsyncLoader {
    private final static String TAG = AsyncMediaMetadataRetriever.class.getSimpleName();

    private final Uri uri;

    public AsyncMediaMetadataRetriever(Uri uri, Context context) {
        super(context);
        this.uri = uri;
    }

    @Override
    public final Object loadInBackground() {
        return loadMetadata();
    }

    private Bundle loadMetadata() {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final Bundle bundle = new Bundle();
        // The Uri goes in before the try so the result names its source even when extraction below
        // fails.
        bundle.putParcelable("com.quavilin.media_data.URI", uri);
        try {
            retriever.setDataSource(getContext(), uri);
            // The location key exists only from this API level, so older devices get no location
            // entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                bundle.putString("com.quavilin.media_data.LOCATION",
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
            }
            // A missing or non-numeric duration makes Long.valueOf throw NumberFormatException, a
            // RuntimeException, so the catch then leaves out both the duration and the frame.
            bundle.putLong("com.quavilin.media_data.DURATION",
                    Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            bundle.putParcelable("com.quavilin.media_data.FRAME", retriever.getFrameAtTime());
        } catch (RuntimeException e) {
            Log.i(TAG, "Unable to get video info", e);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.i(TAG, "Unable to release retriever", e);
            }
        }
        return bundle;
    }
}
