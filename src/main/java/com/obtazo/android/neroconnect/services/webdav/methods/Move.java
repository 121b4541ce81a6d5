/*
 * Performs a WebDAV MOVE on the local file system by renaming the source file to the destination.
 * httpMethod turns the Overwrite and Depth header strings into flags and passes two File objects
 * to move. move returns its outcome as a ServiceStatusResponseException instead of throwing it.
 * httpMethod then throws whatever move returned, so success and failure both leave as exceptions
 * carrying an HTTP status.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;
import java.io.IOException;

public class Move {
	public static void httpMethod(String startLoc, String destinationLoc, String overwrite, String allowRename, String depth) throws WebDAVSerializerException, ServiceStatusResponseException {
		// Only the exact value "T" turns overwriting on; "F", an empty string or any other text
		// leaves it off.
		boolean fOverwrite = overwrite.equals("T");
		boolean bInfinity;
		// An empty Depth counts as infinity and "0" as non-recursive. Any other value, such as
		// "1", is rejected before any file is touched.
		if (depth.equals("") || depth.equals("infinity")) {
			bInfinity = true;
		} else if (depth.equals("0")) {
			bInfinity = false;
		} else {
			throw new WebDAVSerializerException("Unexpected value");			
		}
		
		File sourceFile = new File(startLoc);
		File destinationFile = new File(destinationLoc);
		// The 201 Created status passed in is what move returns when the rename succeeds onto a
		// destination that did not exist yet.
		throw move(sourceFile, destinationFile, bInfinity, fOverwrite, new ServiceStatusResponseException(201, "Created", "The resource was successfully copied"));
		
	}
	
	/**
	 * The checks run in a fixed order, and the first one that fails decides the status: missing
	 * source 404, no destination 404, missing parent directory 409, unreadable source or
	 * unwritable parent 401, existing destination without overwrite 412, same canonical path 403,
	 * failed rename 500.
	 */
	public static ServiceStatusResponseException move(File sourceFile, File destinationFile, boolean fRecursive, boolean fOverwrite, ServiceStatusResponseException good) throws ServiceStatusResponseException, WebDAVSerializerException {
		if (sourceFile == null || !sourceFile.exists()) {
			return new ServiceStatusResponseException(404, "Not found", "Source file not found");
		}
		if (destinationFile == null) {
			return new ServiceStatusResponseException(404, "Not found", "Destination file not found");
		}
		File destinationDir = destinationFile.getParentFile();
		// A destination with no parent, such as the relative name "b.txt", gets the same 409 as
		// one whose parent directory does not exist.
		if (destinationDir == null || !destinationDir.exists()) {
			return new ServiceStatusResponseException(409, "Conflict", "A resource cannot be created at the destination URI until one or more intermediate collections are created.");
		}
		if (!sourceFile.canRead()) {
			return new ServiceStatusResponseException(401, "Unauthorized", "You don't have permission to read the source file.");
		}
		if (!destinationDir.canWrite()) {
			return new ServiceStatusResponseException(401, "Unauthorized", "You don't have permission to write the target.");
		}
        if (destinationFile.exists()) {
            if (!fOverwrite) {
                return new ServiceStatusResponseException(412, "Precondition Failed", "Either the Overwrite header is \"F\" and the state of the destination resource is not null, or the method was used in a Depth: 0 transaction.");
            } else {
            	// Replacing good means a successful rename onto an existing resource reports 204
            	// instead of the caller's status.
            	good = new ServiceStatusResponseException(204, "No Content", "The source resource was successfully copied to a pre-existing destination resource.");
            }
        }
    	/*
    	 * We have to check both locations to avoid trying a move when both
    	 * locations are in fact the same.
    	 */
        String sourcePath;
        String destinationPath;
        try {
			sourcePath = sourceFile.getCanonicalPath();
	        destinationPath = destinationFile.getCanonicalPath();
		} catch (IOException e) {
			return new ServiceStatusResponseException(404, "Not found", "File not found");
		}
        if(sourcePath == null || destinationPath == null) {
        	return new ServiceStatusResponseException(404, "Not found", "File not found");
        }
        if (sourcePath.equals(destinationPath)) {
        	return new ServiceStatusResponseException(403, "Forbidden", "The source URI and the destination URI are the same.");
        }
        if (!sourceFile.renameTo(destinationFile)) {
        	return new ServiceStatusResponseException(500, "Internal Server Error", "The resource could not be moved.");
        }
        return good;
	}
}
