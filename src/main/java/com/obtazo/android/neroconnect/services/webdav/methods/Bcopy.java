/*
 * Runs a batched copy. The Overwrite and Depth headers and the shared destination directory are
 * checked once. Then every href of every target element is copied through Copy.copy, and only
 * outcomes that differ from the shared 201 result enter the multistatus. When nothing was
 * recorded, the 201 result itself is thrown, so success is also delivered as an exception.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.CopyXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.DestXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.HrefXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LocationXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.ResponseXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.StatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TargetXmlElement;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/*
 * Executes a batched copy
 */
public class Bcopy {

	public static MultistatusXmlElement httpMethod(CopyXmlElement copy,
			String name, String destination, String overwrite, String allowRename,
			String depthHeader) throws WebDAVSerializerException,
			ServiceStatusResponseException {

		// Only the exact value "T" enables overwriting; "F", a lowercase "t" or any other string
		// disables it, and a missing header aborts the whole batch.
		boolean ow = true;
		if (overwrite == null) {
			throw new WebDAVSerializerException("Missing value");
		} else if (overwrite.equals("T")) {
			ow = true;
		} else {
			ow = false;
		}

		boolean recursive = true;
		// Null, empty or "infinity" keep the copy recursive; only "0" turns recursion off, and any
		// other depth such as "1" is rejected.
		if (depthHeader != null && !depthHeader.equals("") && !depthHeader.equals("infinity")) {
			if (!depthHeader.equals("0")) {
				throw new WebDAVSerializerException("Unexpected value");
			}
			recursive = false;
		}

		File destinationDir = new File(destination);

		if (!destinationDir.exists()) {
			throw new ServiceStatusResponseException(409, "Conflict",
					"A resource cannot be created at the destination URI until one or more intermediate collections are created.");
		}
		if (!destinationDir.canWrite()) {
			throw new ServiceStatusResponseException(401, "Unauthorized",
					"You don't have permission to write the target.");
		}

		// Copy.copy hands this same object back when a copy succeeds without replacing anything,
		// which is what lets the status comparison below filter out plain successes.
		ServiceStatusResponseException result = new ServiceStatusResponseException(
				201, "Created", "The resource was successfully copied");

		MultistatusXmlElement multistatus = new MultistatusXmlElement();
		Vector<TargetXmlElement> targets = copy.getChilds(TargetXmlElement.class);
		for (TargetXmlElement target : targets) {

			// get href
			Vector<HrefXmlElement> hrefs = target
					.getChilds(HrefXmlElement.class);

			// get destination
			Vector<DestXmlElement> dests = target.getChilds(DestXmlElement.class);

			if (hrefs == null || hrefs.size() <= 0) {
				continue;
			}

			// An empty dest list falls back to the default location. Otherwise there must be at
			// least as many dests as hrefs, because dest p is paired with href p; surplus dests
			// are ignored.
			if (dests != null && dests.size() == 0) {
				dests = null;

			} else {
				if (hrefs.size() > dests.size()) {
					throw new WebDAVSerializerException(
							"Unsupported parameters.");
				}
			}

			int len = hrefs.size();
			for (int p = 0; p < len; p++) {
				String href = hrefs.get(p).getValue();

				String dest = null;
				if (dests != null) {
					dest = dests.get(p).getValue();
				}

				File hrefFile = new File(href);

				// For example, href "/sdcard/a.txt" with destination "/sdcard/backup" becomes
				// "/sdcard/backup/a.txt".
				if (dest == null) {
					dest = destinationDir.getAbsolutePath() + "/"
							+ hrefFile.getName();
				}
				File destFile = new File(dest);

				// create response and return
				ServiceStatusResponseException rc = null;
				HrefXmlElement hrefElement = new HrefXmlElement();
				hrefElement.set(href);
				LocationXmlElement locationElement = new LocationXmlElement();

				try {
					// Failing to resolve the canonical destination path skips the copy and reports
					// 404 for this href only, so the rest of the batch still runs.
					locationElement.set(destFile.getCanonicalPath());
					rc = Copy.copy(hrefFile, destFile, recursive, ow, result);
				} catch (IOException e) {
					rc = new ServiceStatusResponseException(404, "Not found",
							"Destination file not found");
				}

				// A 204 from overwriting an existing file, or any error, differs from 201 and gets
				// its own response entry; a plain 201 success adds nothing.
				if (result.status != rc.status) {
					StatusXmlElement status = new StatusXmlElement("HTTP/1.1 "
							+ rc.status + " " + rc.name);
					ResponseXmlElement response = new ResponseXmlElement();
					response.addChild(hrefElement);
					response.addChild(locationElement);
					response.addChild(status);
					multistatus.addChild(response);
				}
			}
		}

		if (multistatus.getChilds().size() == 0) {
			throw result;
		}

		return multistatus;
	}
}
