/*
 * Reports the result of an asynchronous config request back to its ConfigLoader and logs the time
 * elapsed since the loader's loadStartTime.
 */
package com.misavo.library.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misavo.library.dev.Debug;

import java.util.Date;

final class ConfigLoadCallback extends AsyncHttpResponseHandler {
	final ConfigLoader loader;

	ConfigLoadCallback(ConfigLoader configLoader)
	{
		loader = configLoader;
	}

	@Override
	public final void onFailure(Throwable throwable, String content)
	{
        // Elapsed time is now minus loadStartTime, so a load started at 1000 that fails at 1300
        // logs 300ms.
        Debug.w((new StringBuilder("Config load failed ")).append((new Date()).getTime() - loader.loadStartTime).append("ms").toString());
        loader.handleLoadFailure();
	}

	@Override
	public final void onStart()
	{
	}

	@Override
	public final void onSuccess(int statusCode, String content)
	{
        Debug.v((new StringBuilder("Config load completed in ")).append((new Date()).getTime() - loader.loadStartTime).append("ms").toString());
        // The body is passed on whatever statusCode is.
        loader.configLoaded(content);
	}
}
