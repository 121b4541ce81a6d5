/*
 * Rejects the NOTIFY request: it logs the source location together with the subscription id, then
 * throws a 501 Not implemented status.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

public class Notify {
	public static void httpMethod(String sourceLoc, String subscriptionId) throws ServiceStatusResponseException {
		WebDAVService.log.info("Unhandled NOTIFY method (" + subscriptionId + ") called for " + sourceLoc);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}
}
