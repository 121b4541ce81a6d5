package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.filehelper.FileAccess;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;
import java.io.InputStream;

/**
 * Get: the content of a file, whole or the one byte range that a "Range: bytes=..." header asks
 * for. The range served is written to contentRange ("bytes first-last/size").
 */
public class Get {

	public static InputStream httpMethod(String path, String range, StringBuffer contentRange,
			AbstractBackgroundService backgroundService, FileAccess fileAccess) throws ServiceException {

		File file = new File(path);

		if (!file.isFile()) {
			throw new ServiceStatusResponseException(404, "Not Found", "The resource \"" + path
					+ "\" does not exist.");
		}

		long size = file.length();
		long offset = 0;
		long length = 0; // 0 reads up to the end of the file

		if (range != null && range.trim().length() > 0) {
			long[] bounds = parseRange(range.trim(), size);

			if (bounds != null) {
				offset = bounds[0];
				length = bounds[1] - bounds[0] + 1;
				contentRange.append("bytes ").append(bounds[0]).append('-').append(bounds[1]).append('/')
						.append(size);
			}
		}

		return fileAccess.read(file, offset, length);
	}

	/**
	 * @return first and last byte of the range, or null for a header that is not one byte range
	 *         (the whole file is then served)
	 * @throws ServiceStatusResponseException 416 if the range lies outside the file
	 */
	private static long[] parseRange(String range, long size) throws ServiceStatusResponseException {
		if (!range.startsWith("bytes=") || range.indexOf(',') >= 0) {
			return null;
		}

		String spec = range.substring("bytes=".length()).trim();
		int dash = spec.indexOf('-');
		if (dash < 0) {
			return null;
		}

		long first;
		long last;
		try {
			String from = spec.substring(0, dash).trim();
			String to = spec.substring(dash + 1).trim();
			if (from.length() == 0) {
				// suffix range: the last n bytes
				long suffix = Long.parseLong(to);
				if (suffix == 0) {
					return null;
				}
				first = Math.max(0, size - suffix);
				last = size - 1;
			} else {
				first = Long.parseLong(from);
				last = (to.length() == 0) ? Long.MAX_VALUE : Long.parseLong(to);
				if (last < first) {
					return null;
				}
				last = Math.min(last, size - 1);
			}
		} catch (NumberFormatException e) {
			return null;
		}

		if (first >= size) {
			throw new ServiceStatusResponseException(416, "Requested Range Not Satisfiable",
					"The range \"" + range + "\" lies outside the resource.");
		}

		return new long[] { first, last };
	}
}
