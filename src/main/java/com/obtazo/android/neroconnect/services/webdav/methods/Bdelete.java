/*
 * Runs a batched delete under one base collection. Each href of each target element is appended to
 * the base path, canonicalized, confined to the base by isWithin and removed through
 * Delete.deleteFile. Only failures become multistatus responses, and when none was recorded the
 * 204 result is thrown instead.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.DeleteXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.HrefXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LocationXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.ResponseXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.StatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TargetXmlElement;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/*
 * Executes a batched delete: body: {@code XmlElement} the delete.
 */
public class Bdelete {

	public static MultistatusXmlElement httpMethod(
			DeleteXmlElement delete, String name, String depth)
			throws ServiceException {

		File file = new File(name);

		if (!file.exists()) {
			throw new ServiceStatusResponseException(404, "Not Found",
					"The resource does not exist.");

		} else if (!file.canWrite()) {
			throw new ServiceStatusResponseException(401, "Unauthorized",
					"You don't have permission to write the target.");
		}

		ServiceStatusResponseException result = new ServiceStatusResponseException(
				204, "No Content", "Standard success response.");

		MultistatusXmlElement multistatus = new MultistatusXmlElement();
		Vector<TargetXmlElement> targets = delete.getChilds(TargetXmlElement.class);

		for (TargetXmlElement target : targets) {

			// get href
			Vector<HrefXmlElement> hrefs = target
					.getChilds(HrefXmlElement.class);

			// walk through the list
			for (HrefXmlElement currentHref : hrefs) {

				// create response and return
				ServiceStatusResponseException rc = null;
				HrefXmlElement href = new HrefXmlElement();
				String hrefValue = currentHref.getValue();
				href.set(hrefValue);
				LocationXmlElement locationElement = new LocationXmlElement();

				try {
					// The href is joined to the base by plain concatenation, and canonicalization
					// resolves ".." before the containment check. For example, base "/data/docs"
					// with href "/a.txt" gives "/data/docs/a.txt", while "/../etc" gives
					// "/data/etc" and earns a 403.
					File currentFile = new File(file.getAbsolutePath()
							+ hrefValue);
					String currentPath = currentFile.getCanonicalPath();
					locationElement.set(currentPath);

					if (!isWithin(file, currentPath)) {
						rc = new ServiceStatusResponseException(403,
								"Forbidden",
								"The resource is outside of the target collection.");
					} else if (currentFile.exists()) {

						// deleteFile returns null on success, so a deleted entry adds no response;
						// a non-null result is the first failure met inside it.
						rc = Delete.deleteFile(currentFile, depth);
						if (rc == null) {
							continue;
						}
					} else {
						// A resource that does not exist is skipped without any response.
						continue;
					}

				} catch (IOException e) {
					// Unlike a single failed href, an I/O error while resolving paths aborts the
					// whole batch.
					throw new ServiceException(e);
				}

				StatusXmlElement status = new StatusXmlElement("HTTP/1.1 "
						+ rc.status + " " + rc.name);
				ResponseXmlElement response = new ResponseXmlElement();
				response.addChild(href);
				response.addChild(locationElement);
				response.addChild(status);

				multistatus.addChild(response);
			}
		}

		if (multistatus.getChilds().size() == 0) {
			throw result;
		}

		return multistatus;
	}

	/**
	 * Works on canonical paths, and the base itself counts as inside. Appending the separator to
	 * the prefix stops a sibling such as "/data/docsold" from passing as inside "/data/docs".
	 */
	private static boolean isWithin(File base, String path) throws IOException {
		String basePath = base.getCanonicalPath();
		if (path.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return path.startsWith(prefix);
	}
}
