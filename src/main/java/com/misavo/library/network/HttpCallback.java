package com.misavo.library.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misavo.library.dev.Debug;

import java.util.Date;

final class HttpCallback extends AsyncHttpResponseHandler {
	final HttpRequest request;

	HttpCallback(HttpRequest httpRequest)
	{
		request = httpRequest;
	}

	@Override
	public final void onFailure(Throwable throwable, String content)
	{
        // Needs request.owner to be non-null, since its name is appended here.
        Debug.e((new StringBuilder("(")).append(request.priority).append(") ~ HTTP failed ").append("start=").append(request.startLatency).append("ms total=").append((new Date()).getTime() - request.startTime).append("ms ").append(request.owner.name).append(" error=").append(throwable).toString());
        HttpRequest.notifyFailure(request);
	}

	@Override
	public final void onStart()
	{
		// time between creating the request and the HTTP start
		request.startLatency = (new Date()).getTime() - request.startTime;
	}

	@Override
	public final void onSuccess(int statusCode, String content)
	{
        // start= is the latency set in onStart(), and total= is the time since startTime. If
        // onStart() runs at 40ms and success comes at 250ms, this logs start=40ms total=250ms.
        Debug.i((new StringBuilder("(")).append(request.priority).append(") ~ HTTP success ").append("start=").append(request.startLatency).append("ms total=").append((new Date()).getTime() - request.startTime).append("ms ").append(request.url).toString());
        HttpRequest.notifyResponse(request, content);
	}
}
