/*
 * Stand-in for the resource class of a Sardine fork that no registry serves: one PROPFIND entry
 * with its standard properties and the other ones by local name.
 */
package com.googlecode.sardine;

import com.googlecode.sardine.util.SardineUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DavResource implements Comparable<DavResource> {

	private static final String DIRECTORY_TYPE = "httpd/unix-directory";

	private final String baseUrl;
	private final String name;
	private final Date creation;
	private final Date modified;
	private final String contentType;
	private final Long contentLength;
	private final boolean currentDirectory;
	private final Map<String, String> customProps;

	/**
	 * @param baseUrl the URL of the parent folder, ending with "/"
	 * @param name the last path segment, URL-encoded
	 * @param contentType "httpd/unix-directory" for a folder
	 */
	public DavResource(String baseUrl, String name, Date creation, Date modified, String contentType,
			Long contentLength, boolean currentDirectory, Map<String, String> customProps) {
		this.baseUrl = baseUrl;
		this.name = name;
		this.creation = creation;
		this.modified = modified;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.currentDirectory = currentDirectory;
		this.customProps = customProps != null ? customProps : new HashMap<String, String>();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getName() {
		return name;
	}

	public String getNameDecoded() {
		return name == null ? null : SardineUtil.decode(name);
	}

	public Date getCreation() {
		return creation;
	}

	public Date getModified() {
		return modified;
	}

	public String getContentType() {
		return contentType;
	}

	public Long getContentLength() {
		return contentLength;
	}

	public boolean isDirectory() {
		return DIRECTORY_TYPE.equals(contentType);
	}

	public boolean isCurrentDirectory() {
		return currentDirectory;
	}

	public String getAbsoluteUrl() {
		String url = baseUrl + (name == null ? "" : name);
		if (isDirectory() && !url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

	public Map<String, String> getCustomProps() {
		return customProps;
	}

	/** A property outside the standard ones, by its local name; null if the server sent none. */
	public String getAdditionalProperty(String localName) {
		return customProps.get(localName);
	}

	/** By decoded name. */
	@Override
	public int compareTo(DavResource other) {
		return compareNames(this, other);
	}

	private static int compareNames(DavResource a, DavResource b) {
		String na = a.getNameDecoded() == null ? "" : a.getNameDecoded();
		String nb = b.getNameDecoded() == null ? "" : b.getNameDecoded();
		int c = na.compareToIgnoreCase(nb);
		return c != 0 ? c : na.compareTo(nb);
	}

	@Override
	public String toString() {
		return getAbsoluteUrl();
	}

	/** Folders first, then by name. */
	public static class DirectoryTypeComparator implements Comparator<DavResource> {
		@Override
		public int compare(DavResource a, DavResource b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return compareNames(a, b);
		}
	}

	/** Newest first, then by name. */
	public static class DateComparator implements Comparator<DavResource> {
		@Override
		public int compare(DavResource a, DavResource b) {
			long ta = a.getModified() == null ? 0 : a.getModified().getTime();
			long tb = b.getModified() == null ? 0 : b.getModified().getTime();
			if (ta != tb) {
				return ta > tb ? -1 : 1;
			}
			return compareNames(a, b);
		}
	}
}
