/*
 * Creates one directory for the MKCOL method, reporting every outcome, the 201 success included,
 * as a thrown ServiceStatusResponseException.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;

/**
 * Mkcol: Make a directory
 */
public class Mkcol {

	public static void httpMethod(
			@WebParam(name = "*", type = WebParam.Type.PATH) String name)
			throws ServiceStatusResponseException {

		File file = new File(name);

		// An existing path is refused with 405, whether it is a file or a directory.
		if (file.exists()) {
			throw new ServiceStatusResponseException(405,
					"Method Not Allowed",
					"The MKCOL method can only be performed on a deleted or non-existent resource.");

		}

		File parent = file.getParentFile();

		// Only a single level is created; a missing parent yields 409 rather than the intermediate
		// directories being made.
		if (parent == null || !parent.exists()) {
			throw new ServiceStatusResponseException(409, "Conflict",
					"A resource cannot be created at the destination URI until one or more intermediate collections are created..");

		} else if (!parent.canWrite()) {
			throw new ServiceStatusResponseException(401, "Access Denied",
					"Resource requires authorization or authorization was denied.");
		}

		// create the dir.
		if (!file.mkdir()) {
			throw new ServiceStatusResponseException(500, "Internal Server Error",
					"The collection could not be created.");
		}

		throw new ServiceStatusResponseException(201, "Created", "The collection was created.");
	}
}
