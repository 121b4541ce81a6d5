/*
 * Keeps a process-wide registry from a "namespace localname" key to the WebDAVXmlElement subclass
 * that WebDAVXmlElement.deserialize instantiates for that tag. registerElements fills it with the
 * known "DAV:" classes, deriving each tag name from the class name through getDefaultName.
 * register adds one class and refuses a key already taken, and getClass looks a key up.
 * Registration has to run before parsing, since an empty registry returns null for every tag and
 * deserialize then builds only UnspecifiedXmlElement objects.
 */
package com.obtazo.android.neroconnect.services.webdav;

import android.util.Log;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.AbortXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.ActivelockXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.AllpropXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.CollectionXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.CommitXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.CopyXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.DeleteXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.DepthXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.DestXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.DstXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.ExclusiveXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.HrefXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.KeepaliveXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LinkXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LocalXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LocationXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LockentryXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LockinfoXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LockscopeXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LocktokenXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LocktypeXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MoveXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.OmitXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.OwnerXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropertybehaviourXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropertyupdateXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropfindXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropnameXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropstatXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.RemoveXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.ResponseXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.ResponsedescriptionXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.SearchrequestXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.SetXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.SharedXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.SqlXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.SrcXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.StatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TargetXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TimeoutXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TransactionXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TransactioninfoXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TransactionstatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.WriteXmlElement;

import java.util.HashMap;
import java.util.Map;

public abstract class WebDAVXmlElements {
	private static final String LOG_TAG = WebDAVXmlElements.class.getSimpleName();
	@SuppressWarnings("rawtypes")
	private static Map<String, Class> mWebDAVXmlElements = new HashMap<String, Class>();

	/**
	 * register all elements known so far
	 */
	public static void registerElements() {
		// Each class below has a distinct simple name, so all keys differ and each call returns
		// true the first time; a second run of registerElements would log a warning for every one
		// and change nothing.
		register("DAV:", AbortXmlElement.class);
		register("DAV:", ActivelockXmlElement.class);
		register("DAV:", AllpropXmlElement.class);
		register("DAV:", CollectionXmlElement.class);
		register("DAV:", CommitXmlElement.class);
		register("DAV:", CopyXmlElement.class);
		register("DAV:", DeleteXmlElement.class);
		register("DAV:", DepthXmlElement.class);
		// Similar names still give separate keys: "DAV: dest" here and "DAV: dst" next.
		register("DAV:", DestXmlElement.class);
		register("DAV:", DstXmlElement.class);
		register("DAV:", ExclusiveXmlElement.class);
		register("DAV:", HrefXmlElement.class);
		register("DAV:", KeepaliveXmlElement.class);
		register("DAV:", LinkXmlElement.class);
		register("DAV:", LocalXmlElement.class);
		register("DAV:", LocationXmlElement.class);
		register("DAV:", LockentryXmlElement.class);
		register("DAV:", LockinfoXmlElement.class);
		register("DAV:", LockscopeXmlElement.class);
		register("DAV:", LocktokenXmlElement.class);
		register("DAV:", LocktypeXmlElement.class);
		register("DAV:", MoveXmlElement.class);
		// Key "DAV: multistatus"; the same tag found under another namespace or none does not
		// match it.
		register("DAV:", MultistatusXmlElement.class);
		register("DAV:", OmitXmlElement.class);
		register("DAV:", OwnerXmlElement.class);
		// Order here does not matter: "propertybehaviour" and "prop" are separate map keys, not
		// prefixes of one another.
		register("DAV:", PropertybehaviourXmlElement.class);
		register("DAV:", PropertyupdateXmlElement.class);
		register("DAV:", PropfindXmlElement.class);
		register("DAV:", PropnameXmlElement.class);
		register("DAV:", PropstatXmlElement.class);
		register("DAV:", PropXmlElement.class);
		register("DAV:", RemoveXmlElement.class);
		register("DAV:", ResponsedescriptionXmlElement.class);
		// "DAV: responsedescription" and "DAV: response" are matched whole, so the longer name
		// never shadows the shorter.
		register("DAV:", ResponseXmlElement.class);
		register("DAV:", SearchrequestXmlElement.class);
		register("DAV:", SetXmlElement.class);
		register("DAV:", SharedXmlElement.class);
		register("DAV:", SqlXmlElement.class);
		register("DAV:", SrcXmlElement.class);
		register("DAV:", StatusXmlElement.class);
		register("DAV:", TargetXmlElement.class);
		register("DAV:", TimeoutXmlElement.class);
		// Registers "transactioninfo"; the whole suffix-stripped name is lower-cased, so no camel
		// case survives in keys.
		register("DAV:", TransactioninfoXmlElement.class);
		register("DAV:", TransactionstatusXmlElement.class);
		register("DAV:", TransactionXmlElement.class);
		// Last of the built-in set; further namespaces or tags can be added by calling the public
		// register directly.
		register("DAV:", WriteXmlElement.class);
	}

	@SuppressWarnings("unchecked")
	public static <T extends WebDAVXmlElement> boolean register(String namespaceUri,
			Class<T> element) {
		// The tag name comes from the class name, so a class must be named after its tag plus
		// XmlElement to match parsed input.
		String name = WebDAVXmlElement.getDefaultName(element);
		// StringBuilder(String) throws NullPointerException on a null namespaceUri, so
		// registration needs a namespace; only lookups tolerate null.
		String key = new StringBuilder(namespaceUri).append(" ").append(name).toString();

		boolean result = false;
		// First registration wins; a later class for the same key is not swapped in and the call
		// returns false.
		if (!mWebDAVXmlElements.containsKey(key)) {
			Log.v(LOG_TAG, "Register WebDAV XmlElement for " + element.getSimpleName() + "("
					+ key + ").");
			// put returns null for a key not yet mapped, so the result is true on this branch.
			result = (mWebDAVXmlElements.put(key, element) == null);
		} else {
			Log.w(LOG_TAG, "Could not register WebDAV XmlElement for "
					+ element.getSimpleName() + "(" + key + ").");
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static Class<WebDAVXmlElement> getClass(String namespaceUri, String tagName) {
		// a missing namespace yields no match instead of failing
		String key = new StringBuilder(String.valueOf(namespaceUri)).append(" ").append(tagName).toString();
		// Lookup is case-sensitive on the raw tag: "DAV: propfind" finds PropfindXmlElement, but a
		// tag written Propfind gives null. The unchecked cast holds because values enter the
		// private map only through register, whose type bound limits them to WebDAVXmlElement
		// subclasses.
		return (Class<WebDAVXmlElement>) mWebDAVXmlElements.get(key);
	}

}
