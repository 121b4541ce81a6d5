/*
 * Serves files bundled in the app's assets for a path equal to /web or under /web/. The leading
 * slash is removed to form the asset name, so /web/index.html opens the asset web/index.html.
 * Other paths return false for the next handler. A malformed URI gives 400, and any failure
 * opening the asset gives 404.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

public class WebResponseHandler {

	WeakReference<Context> mContext;

	public WebResponseHandler(Context context) {
		this.mContext = new WeakReference<Context>(context);
	}

	public boolean response(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpResponseException {
		String path;
		try {
			URI requestUri = new URI(request.getRequestLine().getUri());
			path = requestUri.getPath();
			// "/website" does not match, because the prefix check includes the trailing slash.
			if (path.equals("/web") || path.startsWith("/web/")) {
				;
			} else {
				return false;
			}
			InputStream stream = mContext.get().getAssets()
					.open(path.substring(1));

			// As in FileResponseHandler, the length is unknown (-1) and the content type comes
			// from the path's file extension.
			InputStreamEntity entity = new InputStreamEntity(stream, -1);
			entity.setContentType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(path)));

			response.setStatusCode(HttpStatus.SC_OK);
			response.setEntity(entity);

			return true;
		} catch (URISyntaxException e) {
			throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST, "Bad Request");
		} catch (IOException e) {
			throw new HttpResponseException(HttpStatus.SC_NOT_FOUND, "Not Found");
		}
	}

}
