/*
 * Stand-in for the WebDAV client interface of a Sardine fork that no registry serves. The served
 * com.googlecode.sardine:sardine:146 jar lacks these call forms; its SardineException and
 * SardineUtil are used as they are. Only the members the app calls.
 */
package com.googlecode.sardine;

import com.googlecode.sardine.util.SardineException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface Sardine {

	/**
	 * PROPFIND with depth 1: the folder itself first, then its members. The folder's ctag, if the
	 * server gives one, is put into ctag.
	 */
	List<DavResource> getResources(String url, StringBuffer ctag) throws SardineException;

	/**
	 * The resources below url (depth 1, or all levels for -1) changed since sinceOrCtag: an HTTP
	 * date keeps those modified after it; a ctag gives all resources when the folder's ctag is
	 * another one, none when it is the same. The folder's current ctag is put into newCtag.
	 */
	List<DavResource> getChangedResources(String url, String sinceOrCtag, int depth, StringBuffer newCtag) throws SardineException;

	InputStream getInputStream(String url) throws SardineException;

	/** GET from the given byte offset on. */
	InputStream getInputStream(String url, long start) throws SardineException;

	void put(String url, InputStream data, long length) throws SardineException;

	/**
	 * PROPPATCH: sets and removes properties in the namespace given as "PREFIX=uri".
	 */
	void setCustomProps(String url, String namespace, Map<String, String> setProps, List<String> removeProps) throws SardineException;

	void delete(String url) throws SardineException;

	void createDirectory(String url) throws SardineException;

	boolean exists(String url) throws SardineException;
}
