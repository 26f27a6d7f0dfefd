package com.misavo.library.network;

final class HttpRetryListener implements LoadListener {
	final HttpRequest request;

	HttpRetryListener(HttpRequest httprequest)
	{
		request = httprequest;
	}

	@Override
	public final void onFailure()
	{
		request.handleError();
	}

	/**
	 * Passes the message on to handleError, unlike the no-argument variant.
	 */
	@Override
	public final void onFailure(String s)
	{
		request.handleError(s);
	}
}
