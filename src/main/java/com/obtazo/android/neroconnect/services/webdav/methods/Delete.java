/*
 * Deletes a file or directory for the DELETE method, which the WebMethod annotation registers for
 * every name, and provides deleteFile to the batched delete. httpMethod checks that the resource
 * exists and that its parent exists and is writable. It then throws 204 when deleteFile returns
 * null, or else throws the failure that deleteFile returned.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;

/*
 * Executes the delete action.
 */
public class Delete {

	public final static String INFINITY = "infinity";

	@WebMethod(method = WebMethod.Method.DELETE, name = "*")
	public static void httpMethod(String name, String depth)
			throws ServiceException {

		File file = new File(name);

		if (!file.exists()) {
			throw new ServiceStatusResponseException(404, "Not Found",
					"The resource does not exist.");

		}

		File parent = file.getParentFile();
		if (parent == null || !parent.exists()) {
			throw new ServiceStatusResponseException(404, "Not Found",
					"No parent container found.");

		} else if (!parent.canWrite()) {
			throw new ServiceStatusResponseException(401, "Unauthorized",
					"You don't have permission to write the target.");
		}

		ServiceStatusResponseException rc = deleteFile(file, depth);
		if (rc == null) {
			throw new ServiceStatusResponseException(204, "No Content",
					"Standard success response.");
		}
		throw rc;
	}

	/**
	 * Returns null on success, else the first failure. A non-empty directory is emptied
	 * depth-first only when depth is exactly "infinity", otherwise it gets a 424. The walk stops
	 * at the first child that fails, leaving earlier children deleted, and files and empty
	 * directories go straight to delete.
	 */
	static ServiceStatusResponseException deleteFile(File file, String depth) {

		if (file.isDirectory()) {

			File[] children = file.listFiles();
			if (children != null && children.length > 0) {
				if (!depth.equals(INFINITY)) {
					return new ServiceStatusResponseException(424,
							"Failed dependancy",
							"Directory not empty.: " + file.getAbsolutePath());
				}
				if (!file.canWrite()) {
					return new ServiceStatusResponseException(401,
							"Unauthorized",
							"Privileges required: " + file.getAbsolutePath());
				}

				for (File child : children) {
					ServiceStatusResponseException childRc = deleteFile(child, depth);
					if (childRc != null) {
						return childRc;
					}
				}
			}
		}

		if (!file.delete()) {
			return new ServiceStatusResponseException(401,
					"Unauthorized",
					"Could not delete: " + file.getAbsolutePath());
		}
		return null;
	}
}
