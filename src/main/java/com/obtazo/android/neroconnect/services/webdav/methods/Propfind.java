/*
 * Answers a WebDAV PROPFIND by walking the local file tree and building a multistatus reply.
 * httpMethod starts propfind at root with an empty path. propfind reads the requested property
 * names and target hrefs from the body. getResponses then visits the resource and, depending on
 * depth, its descendants, adding one response per file. getFailedResponses appends a 404 response
 * for each target name the walk did not find. The two steps share the targets vector: getResponses
 * removes every name it matches, so it must run first.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import android.webkit.MimeTypeMap;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.CollectionXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.HrefXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.Properties;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropfindXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropnameXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropstatXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.ResponseXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.StatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TargetXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.UnspecifiedXmlElement;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.io.File;
import java.util.Vector;

public class Propfind {
	public static MultistatusXmlElement httpMethod(PropfindXmlElement prop, String serverUrl, String root, String depth, String translate) throws ServiceException {
		// The empty path makes root alone name the requested resource, and fSingle false means a
		// body with target elements is refused.
		return propfind(prop, serverUrl, root, "", depth, translate, false);
	}
	
	public static MultistatusXmlElement propfind(PropfindXmlElement prop, String serverUrl, String root, String path, String depth, String translate, boolean fSingle) throws ServiceException {
		Vector<PropnameXmlElement> propNames = null;
		Vector<PropXmlElement> props = null;
		Vector<TargetXmlElement> vTargets = null;
		boolean fFileOnly = false;
		// fNoRoot is true for any depth text containing "noroot", but getIntDepth maps only
		// "1,noroot" to 1. So "infinity,noroot" becomes depth 0, and the root is still reported.
		boolean fNoRoot = depth != null && depth.contains("noroot");
		int iDepth = getIntDepth(depth);
		// Only the lowercase "t" sets fFileOnly. fFileOnly drops the propstat of missing files and
		// suppresses the 404 responses for unfound targets.
		if (translate != null && translate.equals("t")) {
			fFileOnly = true;
		}
		propNames = new Vector<PropnameXmlElement>();
		props = new Vector<PropXmlElement>();
		vTargets = new Vector<TargetXmlElement>();
		
		if (prop != null) {
			propNames = prop.getChilds(PropnameXmlElement.class);
		}
		
		if (prop != null) {
			props = prop.getChilds(PropXmlElement.class);
		}
		
		if (prop != null) {
			vTargets = prop.getChilds(TargetXmlElement.class);
		}
		
		if (vTargets != null && vTargets.size() > 0) {
			if (!fSingle) {
				throw new WebDAVSerializerException("Unexpected target values.");
			}
		} else {
			if (fSingle) {
				throw new WebDAVSerializerException("Missing target values.");				
			}
		}

		Vector<String> targets = null;
		if (vTargets != null && vTargets.size() > 0) {
			targets = new Vector<String>();
			for (TargetXmlElement target : vTargets) {
				for (HrefXmlElement href : target.getChilds(HrefXmlElement.class)) {
					targets.add(href.getValue());
				}
			}
		}
		
		Vector<String> names = null;
		// Names come from the children of prop elements when there are any, and otherwise from
		// propname values. If neither is present, names stays null and every property is reported.
		if (props != null && props.size() > 0) {
			names = new Vector<String>();
			for (PropXmlElement prop2 : props) {
				for (WebDAVXmlElement child : prop2.getChilds()) {
					names.add(child.getName());
				}
			}
		} else if (propNames != null && propNames.size() > 0) {
			names = new Vector<String>();
			for (PropnameXmlElement propName : propNames) {
				names.add(propName.getValue());
			}
		}
				
		MultistatusXmlElement outgoing = new MultistatusXmlElement();
		Vector<ResponseXmlElement> responses = null;
		Vector<ResponseXmlElement> failedResponses = null;
		
		// getFailedResponses appends to the vector it is given, so failedResponses holds every
		// walk response followed by any 404 entries.
		responses = getResponses(serverUrl, root, path, responses, names, targets, fFileOnly, iDepth, fNoRoot);
		failedResponses = getFailedResponses(serverUrl, root, path, responses, targets, fFileOnly);
		outgoing.addChilds(failedResponses);
		
		return outgoing;
	}

	/**
	 * Maps the depth text to a level: "0" gives 0, "1" and "1,noroot" give 1, "infinity" gives -1,
	 * null gives -11, and anything else gives 0. getResponses never decrements a negative level,
	 * so both -1 and -11 walk the whole tree.
	 */
	public static int getIntDepth(String depth) {
		return depth == null ? -11 : (depth.equals("0") ? 0 : ((depth.equals("1") || depth.equals("1,noroot")) ? 1 : (depth.equals("infinity") ? -1 : 0)));
	}
	
	/**
	 * Builds the property list for one file in a fixed order: name, parentname when there is a
	 * parent, href, content type for files only, content language, length, display name and
	 * resource type.
	 */
	static Vector<WebDAVXmlElement> getPropValues(File curFile, String serverUrl, String root, String path, HrefXmlElement href) throws WebDAVSerializerException {
		boolean fDirectory = curFile.isDirectory();
		Vector<WebDAVXmlElement> properties = new Vector<WebDAVXmlElement>();
		String fileName = root + path;
		String rawFileName = fileName;
		// A trailing slash is stripped and only the last segment is kept. For root "/sdcard" and
		// path "/music/" the name becomes "music", while a bare "/" stays as it is.
		if (!fileName.equals("/")) {
			if (fileName.endsWith("/")) {
				fileName = fileName.substring(0, fileName.length() - 1);
				rawFileName = fileName;
			}
			int idx = fileName.lastIndexOf("/");
			if (idx != -1) {
				fileName = fileName.substring(idx + 1, fileName.length());
			}
		}

		properties.add(new UnspecifiedXmlElement("DAV:", "name", fileName));
		String parentName = curFile.getParent();
		if (parentName != null) {
			properties.add(new UnspecifiedXmlElement("DAV:", "parentname", parentName));
		}
		properties.add(href);
		Properties.GetcontenttypeXmlElement propGetcontenttype = new Properties.GetcontenttypeXmlElement();
		if (!fDirectory) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String ext = mime.getFileExtensionFromUrl(rawFileName);
			if (ext != null) {
				ext = ext.toLowerCase();
			}
			String type = mime.getMimeTypeFromExtension(ext);
			propGetcontenttype.set(type);
			properties.add(propGetcontenttype);
		}
		properties.add(new Properties.GetcontentlanguageXmlElement());
		Properties.GetcontentlengthXmlElement propGetcontentlength = new Properties.GetcontentlengthXmlElement();
		propGetcontentlength.set("" + curFile.length());
		properties.add(propGetcontentlength);
		Properties.DisplaynameXmlElement propDisplayname = new Properties.DisplaynameXmlElement();
		propDisplayname.set(fileName);
		properties.add(propDisplayname);
	    Properties.ResourcetypeXmlElement propResourcetype = new Properties.ResourcetypeXmlElement();
	    if (fDirectory) {
	    	propResourcetype.append(new CollectionXmlElement());
	    }
	    properties.add(propResourcetype);
	    return properties;
	}

	/**
	 * Returns a prop element that holds the properties named in filter, in the filter's order,
	 * taking only the first property matching each name. Names with no match are skipped. A null
	 * filter copies every property, and any null property or null name raises
	 * WebDAVSerializerException.
	 */
	static PropXmlElement getProp(Vector<WebDAVXmlElement> properties, Vector<String> filter) throws WebDAVSerializerException, ServiceStatusResponseException {
		for (WebDAVXmlElement value : properties) {
			if (value == null) {
				throw new WebDAVSerializerException("Invalid value.");
			}
		}
		PropXmlElement prop = new PropXmlElement();
		if (filter != null) {
			try {
				for (String filName: filter) {
					for (WebDAVXmlElement value : properties) {
						if (value == null) {
							throw new WebDAVSerializerException("Invalid value.");
						}
						String propName = value.getName();
						if (propName == null || filName == null) {
							throw new WebDAVSerializerException("Invalid value.");
						}
						if (propName.equals(filName)) {
							prop.append(value);
							break;
						}
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				throw new WebDAVSerializerException(e);
			}
		} else {
			for (WebDAVXmlElement value : properties) {
				if (value == null) {
					throw new WebDAVSerializerException("Invalid value.");
				}
				prop.append(value);
			}
		}
		return prop;
	}
	
	/**
	 * A missing file yields a 404 status without properties, or null when fFileOnly is set; in
	 * that case getResponse leaves the response with only its href.
	 */
	private static PropstatXmlElement getPropstat(File curFile, String serverUrl, String root, String path, Vector<String> filter, boolean fFileOnly, HrefXmlElement href) throws WebDAVSerializerException, ServiceStatusResponseException {
		PropstatXmlElement propstat = new PropstatXmlElement();
		if (!curFile.exists()) {
			if (fFileOnly) {
				return null;
			} else {
				propstat.add(new StatusXmlElement("HTTP/1.1 404 Not Found"));
			}
		} else {
			propstat.add(getProp(getPropValues(curFile, serverUrl, root, path, href), filter));
		    propstat.add(new StatusXmlElement("HTTP/1.1 200 OK"));			
		}
		return propstat;
	}

	static HrefXmlElement setupHref(String serverUrl, String root, String path) throws WebDAVSerializerException {
		HrefXmlElement href = new HrefXmlElement();
		// The href text is WebDAVService.mUrlPrefix, root and path joined without separators, so
		// path has to bring its own leading slash.
		href.set(new StringBuffer(WebDAVService.mUrlPrefix).append(root).append(path).toString());
		return href;
	}
	
	private static ResponseXmlElement getResponse(File curFile, String serverUrl, String root, String path, Vector<String> filter, boolean fFileOnly, int iDepth) throws WebDAVSerializerException, ServiceStatusResponseException {
		ResponseXmlElement response = new ResponseXmlElement();
		HrefXmlElement href = setupHref(serverUrl, root, path);
		response.addChild(href);
		PropstatXmlElement propstat = getPropstat(curFile, serverUrl, root, path, filter, fFileOnly, href);
		if (propstat != null) {
			response.addChild(propstat);
		}
		return response;
	}

	private static ResponseXmlElement getFailedResponse(String notFoundName, String serverUrl, String root, String path) throws WebDAVSerializerException, ServiceStatusResponseException {
		ResponseXmlElement response = new ResponseXmlElement();
		// The missing name is joined to path with exactly one slash, so an empty path and the
		// target "a.txt" give "/a.txt".
		response.addChild(setupHref(serverUrl, root, (path.endsWith("/") ? path : path + "/") + notFoundName));
		PropstatXmlElement propstat = new PropstatXmlElement();
	    propstat.append(new StatusXmlElement("HTTP/1.1 404 Not Found"));
		response.addChild(propstat);
		return response;
	}

	/**
	 * Reports the file at root + path. If it is a directory and the depth is not 0, recurses into
	 * each listed child, lowering the depth by one when it is positive. With targets set, only
	 * files whose bare name equals a remaining target are reported. A matched name is removed, so
	 * each name matches once however deep it occurs.
	 */
	public static Vector<ResponseXmlElement> getResponses(String serverUrl, String root, String path, Vector<ResponseXmlElement> responses, Vector<String> filter, Vector<String> targets, boolean fFileOnly, int iDepth, boolean fNoRoot) throws WebDAVSerializerException, ServiceStatusResponseException {
		if (responses == null) {
			responses = new Vector<ResponseXmlElement>();
		}

		File curFile = new File(root + path);
		boolean fContinue = true;
		// With "noroot" and depth 1 the requested resource itself is left out
		if (!fNoRoot || iDepth != 1) {
			if (targets != null) {
				fContinue = false;
				for (String target : targets) {
					if (curFile.getName().equals(target)) {
						targets.remove(target);
						fContinue = true;
						break;
					}
				}
			}

			if (fContinue) {
				responses.add(getResponse(curFile, serverUrl, root, path, filter, fFileOnly, iDepth));
			}
		} 
		
		if (curFile.isDirectory()) {
			String curPath = path;
			if (!curPath.endsWith("/")) {
				curPath = curPath + "/";
			}
			if (iDepth != 0) {
				String[] children = curFile.list();
				if (children != null) {
					int i = 0;
					int nLen = children.length;
					while (i < nLen) {
						// With "1,noroot" the root is skipped and each child is reached with depth
						// 0, so the children are listed but not descended into.
						getResponses(serverUrl, root, curPath + children[i], responses, filter, targets, fFileOnly, iDepth > 0 ? iDepth - 1 : iDepth, fNoRoot);
						i++;
					}
				}
			}
		}
		return responses;
	}

	/**
	 * Returns responses unchanged when no targets were given or fFileOnly is set. Otherwise each
	 * target name left over by getResponses gets a 404 response added at the end.
	 */
	public static Vector<ResponseXmlElement> getFailedResponses(String serverUrl, String root, String path, Vector<ResponseXmlElement> responses, Vector<String> targets, boolean fFileOnly) throws WebDAVSerializerException, ServiceStatusResponseException {
		if (targets == null) {
			return responses;
		}
		if (fFileOnly) {
			return responses;
		}
		if (responses == null) {
			responses = new Vector<ResponseXmlElement>();
		}
		for (String notFoundName : targets) {
			responses.add(getFailedResponse(notFoundName, serverUrl, root, path));			
		}
		return responses;
	}
}
