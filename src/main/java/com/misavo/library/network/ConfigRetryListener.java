/*
 * Sends both LoadListener failure callbacks to the same ConfigLoader.loadFailed() call, so the
 * variant with a message drops the message.
 */
package com.misavo.library.network;

final class ConfigRetryListener implements LoadListener {
	final ConfigLoader configLoader;

	ConfigRetryListener(ConfigLoader loader)
	{
		configLoader = loader;
	}

	@Override
	public final void onFailure()
	{
		configLoader.loadFailed();
	}

	@Override
	public final void onFailure(String message)
	{
		configLoader.loadFailed();
	}
}
