package com.misavo.library.network;

import com.b.a.a.f;
import com.misavo.library.dev.Debug;

import java.util.Date;

final class ConfigLoadCallback extends f {
	final ConfigLoader loader;

	ConfigLoadCallback(ConfigLoader configloader)
	{
		loader = configloader;
	}

	@Override
	public final void a(Throwable throwable, String s)
	{
        // Both log lines measure from loader.loadStartTime, so it must be set before the request
        // starts.
        Debug.w((new StringBuilder("Config load failed ")).append((new Date()).getTime() - loader.loadStartTime).append("ms").toString());
        loader.handleLoadFailure();
	}

	@Override
	public final void a()
	{
	}

	@Override
	public final void a$4f708078(String s)
	{
        Debug.v((new StringBuilder("Config load completed in ")).append((new Date()).getTime() - loader.loadStartTime).append("ms").toString());
        // The response string is passed on to the loader unchanged.
        ConfigLoader.access$5400(loader, s);
	}
}
