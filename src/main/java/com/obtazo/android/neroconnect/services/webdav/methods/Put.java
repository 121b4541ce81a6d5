package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.webservice.ServiceResponseHandler;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Put: store the request body as the file at path, replacing its content if it exists. Answers
 * 201 for a new file and 204 for a replaced one, the way Mkcol answers.
 */
public class Put {

	/**
	 * The Content-* headers whose meaning a plain store respects; any other one (such as
	 * Content-Range or Content-Encoding) would change what is to be stored, so it is refused.
	 */
	private static final String[] UNDERSTOOD_HEADERS = { "Content-Length", "Content-Type", "Content-Language" };

	public static void httpMethod(String path, InputStream body,
			ServiceResponseHandler.HeaderValue[] contentHeaders) throws ServiceException {

		if (contentHeaders != null) {
			for (ServiceResponseHandler.HeaderValue header : contentHeaders) {
				if (header != null && header.name != null && !isUnderstood(header.name)) {
					throw new ServiceStatusResponseException(501, "Not Implemented", "The header \""
							+ header.name + "\" is not supported by PUT.");
				}
			}
		}

		File file = new File(path);

		if (file.isDirectory()) {
			throw new ServiceStatusResponseException(405, "Method Not Allowed",
					"PUT cannot replace a collection.");
		}

		File parent = file.getParentFile();

		if (parent == null || !parent.isDirectory()) {
			throw new ServiceStatusResponseException(409, "Conflict",
					"A resource cannot be created at the destination URI until one or more intermediate collections are created.");
		}

		boolean existed = file.exists();

		OutputStream out = null;
		try {
			out = new FileOutputStream(file, false);
			if (body != null) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = body.read(buffer)) >= 0) {
					out.write(buffer, 0, len);
				}
			}
			out.close();
			out = null;
		} catch (IOException e) {
			throw new ServiceStatusResponseException(500, "Internal Server Error", "Could not write \"" + path
					+ "\": " + e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the write error is reported already
				}
			}
		}

		if (existed) {
			throw new ServiceStatusResponseException(204, "No Content", "The resource was replaced.");
		}
		throw new ServiceStatusResponseException(201, "Created", "The resource was created.");
	}

	private static boolean isUnderstood(String name) {
		for (String understood : UNDERSTOOD_HEADERS) {
			if (understood.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
