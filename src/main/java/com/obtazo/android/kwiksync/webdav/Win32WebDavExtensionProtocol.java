/*
 * Adds a WebDAV property namespace under the Microsoft schema URI, with one writable property for
 * the Win32 last-modified time and a PROPPATCH handler so clients can set it. The constructor
 * builds a PropertyMap keyed on that namespace, registers the timestamp writer, and assembles the
 * PropPatchHandler from the supplied helpers. Property reads, writes and name listings are
 * delegated to the map. For Nautilus clients, metadata lookups report known properties with empty
 * values as unknown.
 */
package com.obtazo.android.kwiksync.webdav;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.obtazo.android.kwiksync.WebDavApplication;
import com.obtazo.android.kwiksync.utils.FileUtil;

import io.milton.common.NameSpace;
import io.milton.http.Handler;
import io.milton.http.HandlerHelper;
import io.milton.http.HttpExtension;
import io.milton.http.HttpManager;
import io.milton.http.ResourceHandlerHelper;
import io.milton.http.http11.CustomPostHandler;
import io.milton.http.webdav.DefaultPropPatchParser;
import io.milton.http.webdav.PropPatchHandler;
import io.milton.http.webdav.PropPatchSetter;
import io.milton.http.webdav.PropertyMap;
import io.milton.http.webdav.UserAgentHelper;
import io.milton.http.webdav.WebDavResponseHandler;
import io.milton.property.PropertyAuthoriser;
import io.milton.property.PropertySource;
import io.milton.resource.PropFindableResource;
import io.milton.resource.Resource;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add Win32 support.
 */
public class Win32WebDavExtensionProtocol implements HttpExtension, PropertySource {
	private static final Logger log = LoggerFactory.getLogger(WebDavExtensionProtocol.class);
	public static final String WIN32_PREFIX = "";
	public static final String WIN32_URI = "urn:schemas-microsoft-com:";
	/**
	 * The name of this namespace keys the property map, so the properties registered below resolve
	 * only under this URI.
	 */
	public static final NameSpace NS_WIN32 = new NameSpace(WIN32_URI, WIN32_PREFIX);
	private List<CustomPostHandler> customPostHandlers;
	private final UserAgentHelper userAgentHelper;
	private final PropertyMap propertyMap;
	private final Set<Handler> handlers;

	private PropPatchHandler propPatchHandler;

	public Win32WebDavExtensionProtocol(HandlerHelper handlerHelper, WebDavResponseHandler responseHandler,
			ResourceHandlerHelper resourceHandlerHelper, UserAgentHelper userAgentHelper,
			PropPatchSetter propPatchSetter, PropertyAuthoriser propertyAuthoriser) {
		this.userAgentHelper = userAgentHelper;
		// Scoping the map to the namespace means a property from any other namespace gets null
		// metadata here.
		propertyMap = new PropertyMap(NS_WIN32.getName());
		propertyMap.add(new Win32LastModifiedTimePropertyWriter());
		handlers = new HashSet<Handler>();
		propPatchHandler = new PropPatchHandler(resourceHandlerHelper, new DefaultPropPatchParser(),
				propPatchSetter, responseHandler, propertyAuthoriser);
		// The set holds only the PROPPATCH handler, so this extension takes part in property
		// updates and in no other request type.
		handlers.add(propPatchHandler);
	}

	public List<CustomPostHandler> getCustomPostHandlers() {
		return customPostHandlers;
	}

	public void setCustomPostHandlers(List<CustomPostHandler> list) {
		this.customPostHandlers = list;
	}

	@Override
	public Set<Handler> getHandlers() {
		// A read-only view keeps callers from changing the internal handler set.
		return Collections.unmodifiableSet(handlers);
	}

	@Override
	public Object getProperty(QName name, Resource r) {
		return propertyMap.getProperty(name, r);
	}

	@Override
	public void setProperty(QName name, Object value, Resource r) {
		// The interface passes the value before the resource, but PropertyMap expects the resource
		// first, so the arguments are reordered here.
		propertyMap.setProperty(name, r, value);
	}

	@Override
	public PropertyMetaData getPropertyMetaData(QName name, Resource resource) {
		// A null result means the property is not in this namespace's map, and null is returned
		// unchanged.
		PropertyMetaData md = propertyMap.getPropertyMetaData(name, resource);
		if (md != null) {
			// Only for Nautilus requests, a known property whose value is null or a blank string
			// is reported as UNKNOWN. For example, "  " trims to length 0 and gives UNKNOWN, while
			// a Date value keeps its metadata.
			if (userAgentHelper.isNautilus(HttpManager.request())) {
				Object val = getProperty(name, resource);
				if (val == null) {
					return PropertyMetaData.UNKNOWN;
				} else if (val instanceof String) {
					String s = (String) val;
					if (s.trim().length() == 0) {
						return PropertyMetaData.UNKNOWN;
					}
				}
			}
		}
		return md;
	}

	@Override
	public void clearProperty(QName name, Resource resource) {
		// Removing properties always fails, and this includes the writable timestamp.
		throw new UnsupportedOperationException("Not supported. Standard webdav properties are not writable");
	}

	@Override
	public List<QName> getAllPropertyNames(Resource resource) {
		return propertyMap.getAllPropertyNames(resource);
	}

	/**
	 * Reads return the resource's modified date. Writes take effect only for FsVirtualResource
	 * instances that are backed by a real file path.
	 */
	static class Win32LastModifiedTimePropertyWriter implements PropertyMap.WritableStandardProperty<Date> {

		@Override
		public String fieldName() {
			return "Win32LastModifiedTime";
		}

		@Override
		public Date getValue(PropFindableResource resource) {
			return resource.getModifiedDate();
		}

		@Override
		public Class<Date> getValueClass() {
			return Date.class;
		}

		@Override
		public void setValue(PropFindableResource resource, final Date value) {
			// Writes to any other resource type are accepted but do nothing.
			if(resource instanceof FsVirtualResource){
				String path = ((FsVirtualResource) resource).file.mRealFile.getAbsolutePath();
				if(!TextUtils.isEmpty(path)){
					// The modified time is applied once the media scan of the file has completed
					com.obtazo.common.utils.FileUtil.sendScanFileBroadcast(WebDavApplication.getInstance().getContext(), new String[]{path}, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							// The callback uses the path that the scanner hands back and applies
							// the requested Date as epoch milliseconds.
							FileUtil.setLastModifiedTime(path, value.getTime());
						}
					});
				}
			}
		}
	}
}
