/*
 * Serves GET and POST requests under /filesystem/ by mapping the rest of the URL path to an
 * absolute path on the device. GET streams that file as the response body, and POST overwrites an
 * existing file with the request body. response returns false for other paths so the caller can
 * try another handler, and it turns failures into HttpResponseException with a status code. The
 * static read and write helpers raise ServiceException, which response maps to 404.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obtazo.android.webservice.exception.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class FileResponseHandler {

	WeakReference<Context> mContext;
	private static final String HANDLER_PATH = "/filesystem/";

	public FileResponseHandler(Context context) {
		this.mContext = new WeakReference<Context>(context);
	}

	public boolean response(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpResponseException, MethodNotSupportedException {
		String filePath;

		try {
			URI requestUri = new URI(request.getRequestLine().getUri());
			String path = requestUri.getPath();
			// Example: "/filesystem/sdcard/a.txt" becomes "sdcard/a.txt" and then "/sdcard/a.txt",
			// while "/filesystem//x" keeps its own leading slash as "/x". A bare "/filesystem"
			// does not match the prefix.
			if (path.startsWith(HANDLER_PATH)) {
				filePath = path.substring(HANDLER_PATH.length());
				if (!filePath.startsWith("/")) {
					filePath = "/" + filePath;
				}
			} else {
				return false;
			}

			// Upper-casing with the English locale keeps the comparison independent of the device
			// locale's case rules.
			String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

			if (method.equals("GET")) {
				InputStream stream = read(filePath);
				InputStreamEntity entity;
				// A length of -1 marks the content length as unknown. The content type is looked
				// up from the file extension of the path.
				entity = new InputStreamEntity(stream, -1);

				entity.setContentType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(filePath)));

				response.setStatusCode(HttpStatus.SC_OK);
				response.setEntity(entity);

				return true;
			} else if (method.equals("POST")) {
				HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
				try {
					// getContent may throw IllegalStateException or IOException, and the copy
					// itself may fail with ServiceException. The first two become 409 Conflict; a
					// ServiceException reaches the outer catch and becomes 404.
					write(filePath, false, enclosingRequest.getEntity().getContent());
				} catch (IllegalStateException e) {
					e.printStackTrace();
					throw new HttpResponseException(HttpStatus.SC_CONFLICT, "Conflict");
				} catch (IOException e) {
					e.printStackTrace();
					throw new HttpResponseException(HttpStatus.SC_CONFLICT, "Conflict");
				}

				// The StringEntity constructor can throw UnsupportedEncodingException, which is
				// mapped to 500 below.
				StringEntity body = new StringEntity("");
				response.setStatusCode(HttpStatus.SC_OK);
				body.setContentType("text/html; charset=UTF-8");
				response.setEntity(body);

				Log.i(HttpServer.class.getSimpleName(), String.format("Send respond for requestUri %s", requestUri.toString()));
				return true;
			} else {
				throw new MethodNotSupportedException(method + " method not supported");
			}
		} catch (URISyntaxException e) {
			throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST, "Bad Request");
		} catch (ServiceException e) {
			throw new HttpResponseException(HttpStatus.SC_NOT_FOUND, "Not Found");
		} catch (UnsupportedEncodingException e) {
			throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
		}
	}

	/**
	 * Checks existence first so that a missing file gets its own message. Open failures are
	 * wrapped with their cause. The returned stream is handed to the response entity.
	 */
	private static InputStream read(String filePath) throws ServiceException {
		File file = new File(filePath);
		if (!file.exists())
			throw new ServiceException(String.format("Could not read \"%s\". File does not exist.", filePath), null);

		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ServiceException(String.format("Could not read \"%s\":\n%s", filePath, e.getMessage()), e);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ServiceException(String.format("Could not read \"%s\":\n%s", filePath, e.getMessage()), e);
		}
	}

	/**
	 * Requires the file to exist already, so POST never creates files. With append false, the file
	 * is truncated before copying. Data is copied in chunks until read returns 0 or -1. The output
	 * stream is closed in the finally block once opened, and a close failure is printed but
	 * swallowed. The input stream is not closed here.
	 */
	private static void write(String filePath, boolean append, InputStream is) throws ServiceException {
		File file = new File(filePath);
		if (!file.exists())
			throw new ServiceException(String.format("Could not write \"%s\". File does not exist.", filePath), null);
		if (is == null)
			throw new ServiceException(String.format("Could not write \"%s\". No input data.", filePath), null);

		FileOutputStream os;
		try {
			os = new FileOutputStream(file, append);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ServiceException(String.format("Could not write \"%s\":\n%s", filePath, e.getMessage()), e);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ServiceException(String.format("Could not write \"%s\":\n%s", filePath, e.getMessage()), e);
		}

		byte[] buffer = new byte[4068];
		try {
			int count;
			while ((count = is.read(buffer)) > 0)
				os.write(buffer, 0, count);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceException(String.format("Could not write \"%s\":\n%s", filePath, e.getMessage()), e);
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
