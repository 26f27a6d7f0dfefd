/*
 * Forwards LoadListener failures to the owning HttpRequest's handleError, and passes the message
 * along when one is given.
 */
package com.misavo.library.network;

final class HttpRetryListener implements LoadListener {
	final HttpRequest request;

	HttpRetryListener(HttpRequest httpRequest)
	{
		request = httpRequest;
	}

	@Override
	public final void onFailure()
	{
		request.handleError();
	}

	@Override
	public final void onFailure(String message)
	{
		request.handleError(message);
	}
}
