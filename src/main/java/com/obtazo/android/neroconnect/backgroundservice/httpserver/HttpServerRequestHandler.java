/*
 * Serves as the entry point for each HTTP request. It marks the request as an activity on the
 * registrar for as long as it runs, and rejects methods outside the set from
 * NeroConnectHttpRequestFactory. It then offers the request to four handlers in a fixed order; the
 * first one that returns true has filled in the response, and if none does the result is 404.
 * HttpResponseException from any handler becomes an error response through HttpUtils, while
 * MethodNotSupportedException and other exceptions propagate to the HTTP framework.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obtazo.android.common.HttpUtils;
import com.obtazo.android.webservice.ServiceActivityRegistrar;
import com.obtazo.android.webservice.ServiceManager;
import com.obtazo.android.webservice.ServiceResponseHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * HTTP request handler for Nero Connect service.
 * 
 */
public class HttpServerRequestHandler implements HttpRequestHandler {

	/**
	 * Every request uses this same key; each registration is paired with an unregistration in the
	 * finally block.
	 */
	private static final String ACTIVITY_KEY = HttpServerRequestHandler.class.getSimpleName();

	private final WeakReference<Context> mContext;
	private final ServiceActivityRegistrar mActivityRegistrar;
	protected WebResponseHandler mWebResponseHandler;
	protected FileResponseHandler mFileResponseHandler;
	protected ServiceResponseHandler mServiceResponseHandler;
	protected NeroConnectServiceHandler mNeroConnectHandler;

	public HttpServerRequestHandler(Context context, ServiceManager serviceManager,
			Handler uiHandler, ServiceActivityRegistrar activityRegistrar) {
		super();
		this.mContext = new WeakReference<Context>(context);
		this.mActivityRegistrar = activityRegistrar;
		this.mWebResponseHandler = new WebResponseHandler(context);
		this.mFileResponseHandler = new FileResponseHandler(context);
		this.mServiceResponseHandler = new ServiceResponseHandler(serviceManager,
				activityRegistrar);
		this.mNeroConnectHandler = new NeroConnectServiceHandler(context);
	}

	@Override
	public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context)
			throws HttpException, IOException {
		// Registering before the try means the finally block undoes exactly this registration,
		// including when an exception is thrown.
		mActivityRegistrar.registerActivity(ACTIVITY_KEY);
		try {
			final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			if (!NeroConnectHttpRequestFactory.isOneOf(NeroConnectHttpRequestFactory.getMethodNames(), method))
				throw new MethodNotSupportedException(method + " method not supported");

			String requestUri = request.getRequestLine().getUri();
			try {
				Log.i(HttpServer.class.getSimpleName(),
						String.format("Serving request URI %s", requestUri)
								);

				// Order matters: the service handler, then the ping, then web assets, then the
				// filesystem. A path claimed by an earlier handler never reaches a later one. The
				// branches are empty because each handler does its work inside the call.
				if (mServiceResponseHandler.response(request, response, context)) {
				} else if (mNeroConnectHandler.response(request, response, context)) {
				} else if (mWebResponseHandler.response(request, response, context)) {
				} else if (mFileResponseHandler.response(request, response, context)) {
				} else {
					throw new HttpResponseException(HttpStatus.SC_NOT_FOUND, "Not Found");
				}
			} catch (HttpResponseException e) {
				// The finally block still runs after this return, so the activity is unregistered.
				HttpUtils.sendErrorResponse(response, e.getStatusCode(), e.getMessage());
				return;
			}
		} finally {
			mActivityRegistrar.unregisterActivity(ACTIVITY_KEY);
		}
	}
}
