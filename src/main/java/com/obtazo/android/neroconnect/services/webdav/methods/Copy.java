/*
 * Copies a file or directory tree on the local file system for the COPY method and for the batched
 * copy. httpMethod parses the headers and throws whatever copy returns, so success is also
 * delivered as a thrown ServiceStatusResponseException. copy hands directories to copyDirectory
 * and files to copyFile, and each returns a status object instead of throwing. The caller's status
 * is threaded through, so a 201 default becomes 204 when something is overwritten. Only stream
 * failures are thrown, as WebDAVSerializerException.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Executes a copy
 */
public class Copy {

	static final String mName = "COPY";

	public static void httpMethod(String name, String destination, String overwrite, String allowRename,
			String depthHeader) throws WebDAVSerializerException,
			ServiceStatusResponseException {

		boolean recursive = true;
		boolean ow = true;
		// Only "T" enables overwriting; any other value disables it, and a missing header is an
		// error.
		if (overwrite == null) {
			throw new WebDAVSerializerException("Missing value");
		} else if (overwrite.equals("T")) {
			ow = true;
		} else {
			ow = false;
		}

		// Null, empty or "infinity" keep recursion on; only "0" turns it off, and any other value
		// is rejected.
		if (depthHeader != null && !depthHeader.equals("")
				&& !depthHeader.equals("infinity")) {
			if (!depthHeader.equals("0")) {
				throw new WebDAVSerializerException("Unexpected value");
			}
			recursive = false;
		}

		// The thrown object is what copy returned: the 201 passed in, a 204 after overwriting, or
		// an error status.
		throw copy(new File(name), new File(destination), recursive, ow,
				new ServiceStatusResponseException(201, "Created",
						"The resource was successfully copied"));
	}

	/**
	 * Returns the passed status on plain success and a fresh status for each refusal, checked in
	 * this order: missing source (404), unreadable source (401), null destination (404), missing
	 * destination parent (409), unwritable parent (401).
	 */
	public static ServiceStatusResponseException copy(File source, File destination,
			boolean recursive, boolean ow, ServiceStatusResponseException status)
			throws ServiceStatusResponseException, WebDAVSerializerException {

		if (source == null || !source.exists()) {
			return new ServiceStatusResponseException(404, "Not found",
					"Source file not found");
		}
		if (!source.canRead()) {
			return new ServiceStatusResponseException(401, "Unauthorized",
					"You don't have permission to read the source file.");
		}
		if (destination == null) {
			return new ServiceStatusResponseException(404, "Not found",
					"Destination file not found");
		}

		File destinationParentDir = destination.getParentFile();
		if (!destinationParentDir.exists()) {
			return new ServiceStatusResponseException(409, "Conflict",
					"A resource cannot be created at the destination URI until one or more intermediate collections are created.");
		}
		if (!destinationParentDir.canWrite()) {
			return new ServiceStatusResponseException(401, "Unauthorized",
					"You don't have permission to write the target.");
		}

		// directories
		if (source.isDirectory()) {
			return copyDirectory(source, destination, ow, recursive, status);

		} else {
			// A file copied onto an existing directory lands inside it under its own name, after a
			// write check on that directory. For example, "a.txt" onto "/sdcard/backup" becomes
			// "/sdcard/backup/a.txt".
			if (destination.exists() && destination.isDirectory()) {
				// we always need a file.

				if (!destination.canWrite()) {
					return new ServiceStatusResponseException(401,
							"Unauthorized",
							"You don't have permission to write the target.");
				}
				destination = new File(destination.getPath() + "/"
						+ source.getName());
			}

			// Replacing an existing file requires ow, and doing so turns the outcome into 204
			// instead of the caller's status.
			if (destination.exists()) {
				if (!ow) {
					return new ServiceStatusResponseException(
							412,
							"Precondition Failed",
							"Either the Overwrite header is \"F\" and the state of the destination resource is not null, or the method was used in a Depth: 0 transaction.");
				}
				status = new ServiceStatusResponseException(204, "No Content",
						"The source resource was successfully copied to a pre-existing destination resource.");
			}

			String sourcePath = null;
			String destinationPath = null;
			try {
				sourcePath = source.getCanonicalPath();
				destinationPath = destination.getCanonicalPath();
			} catch (IOException e) {
				return new ServiceStatusResponseException(404, "Not found",
						"File not found");
			}
			if (sourcePath == null || destinationPath == null) {
				return new ServiceStatusResponseException(404, "Not found",
						"File not found");
			}
			// Canonical paths catch the same file reached through different spellings. Copying a
			// file onto itself would truncate it when the output stream opens, before anything is
			// read.
			if (sourcePath.equals(destinationPath)) {
				return new ServiceStatusResponseException(403, "Forbidden",
						"The source URI and the destination URI are the same.");
			}
			return copyFile(source, destination, ow, status);
		}
	}

	/**
	 * An existing destination directory turns the status into 204; otherwise the directory is
	 * created. Without recursion only this level is handled and no contents are copied. A child's
	 * status replaces the current one whenever they differ, and later children compare against the
	 * new value. For example, starting from 201, a child returning 204 makes it 204, and a later
	 * 412 makes it 412. A failing child does not stop the loop.
	 */
	public static ServiceStatusResponseException copyDirectory(File source,
			File destination, boolean ow, boolean recursive,
			ServiceStatusResponseException status)
			throws ServiceStatusResponseException, WebDAVSerializerException {

		if (source.isDirectory()) {
			if (destination.exists() && destination.isDirectory()) {
				status = new ServiceStatusResponseException(204, "No Content",
						"The source resource was successfully copied to a pre-existing destination resource.");
			} else {
				destination.mkdir();
			}

			if (recursive) {
				File[] files = source.listFiles();
				// listFiles gives null when the directory cannot be listed, which is reported as a
				// read permission failure.
				if (files == null) {
					return new ServiceStatusResponseException(401, "Unauthorized",
							"You don't have permission to read the source file.");
				}
				for (File source2 : files) {
					String item = source2.getName();
					File destination2 = new File(destination.getAbsolutePath()
							+ "/" + item);

					ServiceStatusResponseException rc = source2.isDirectory()
							? copyDirectory(source2, destination2, ow, recursive, status)
							: copyFile(source2, destination2, ow, status);
					if (rc.status != status.status) {
						status = rc;
					}
				}
			}
		}

		return status;
	}

	/**
	 * Repeats the existence, permission, overwrite and self-copy checks because copyDirectory
	 * calls it directly for each child file.
	 */
	public static ServiceStatusResponseException copyFile(File source,
			File destination, boolean ow, ServiceStatusResponseException status)
			throws ServiceStatusResponseException, WebDAVSerializerException {

		if (source == null || !source.exists()) {
			return new ServiceStatusResponseException(404, "Not found",
					"Source file not found");
		}

		if (destination == null) {
			return new ServiceStatusResponseException(404, "Not found",
					"Destination file not found");
		}

		if (!source.canRead()) {
			return new ServiceStatusResponseException(401, "Unauthorized",
					"You don't have permission to read the source file.");
		}

		if (destination.exists()) {
			if (!ow) {
				return new ServiceStatusResponseException(
						412,
						"Precondition Failed",
						"Either the Overwrite header is \"F\" and the state of the destination resource is not null, or the method was used in a Depth: 0 transaction.");
			}
			status = new ServiceStatusResponseException(204, "No Content",
					"The source resource was successfully copied to a pre-existing destination resource.");
		}

		String sourcePath = null;
		String destinationPath = null;
		try {
			sourcePath = source.getCanonicalPath();
			destinationPath = destination.getCanonicalPath();
		} catch (IOException e) {
			return new ServiceStatusResponseException(404, "Not found",
					"File not found");
		}
		if (sourcePath == null || destinationPath == null) {
			return new ServiceStatusResponseException(404, "Not found",
					"File not found");
		}
		if (sourcePath.equals(destinationPath)) {
			return new ServiceStatusResponseException(403, "Forbidden",
					"The source URI and the destination URI are the same.");
		}

		// If the output cannot be opened, the input already opened is closed before the failure is
		// thrown.
		BufferedInputStream in = null;
		BufferedOutputStream out;
		try {
			in = new BufferedInputStream(new FileInputStream(source));
			out = new BufferedOutputStream(new FileOutputStream(destination));
		} catch (FileNotFoundException e1) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			throw new WebDAVSerializerException(e1);
		}

		// Copies in 4096-byte chunks until read returns -1 at end of file. A read or write error
		// aborts with WebDAVSerializerException, and both streams are closed in finally either
		// way, with close errors ignored.
		byte[] buf = new byte[4096];
		try {
			while (true) {
				int n = in.read(buf);
				if (n == -1) {
					break;
				}

				out.write(buf, 0, n);
			}
			// write out the buffered rest
			out.flush();
		} catch (IOException e) {
			throw new WebDAVSerializerException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (IOException e) {
			}
		}

		return status;
	}
}
