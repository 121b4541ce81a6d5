package com.obtazo.android.serializer;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Any element factory.
 * Mapping from namespace and tag name to Class of JavaBean.
 */
public class XmlAnyElementFactory {

	private static final String LOG_TAG = XmlAnyElementFactory.class.getSimpleName();
	/**
	 * One static registry is shared by all callers, keyed by namespace and then by tag name.
	 */
	private static Map<String, Map<String, Class<?>>> map = new HashMap<String, Map<String, Class<?>>>();

	/**
	 * Register javabean as any element
	 * @param namespace XML namespace
	 * @param tagName tag name
	 * @param type class to map to
	 */
	public static void register(String namespace, String tagName, Class<?> type) {
		// A null namespace is stored under "". getClass with "" finds it, while getClass with null
		// searches every namespace.
		if (namespace == null) {
			namespace = "";
		}

		Map<String, Class<?>> innerMap = map.get(namespace);
		if (innerMap == null) {
			innerMap = new HashMap<String, Class<?>>();
			map.put(namespace, innerMap);
		}

		// Registering the same namespace and tag again replaces the earlier class.
		innerMap.put(tagName, type);
	}

	/**
	 * Get class by namespace and name
	 * @param namespace XML namespace. Can be null, then all namespaces are searched
	 * @param tagName XML tag name
	 * @return registered type or null
	 */
	public static Class<?> getClass(String namespace, String tagName) {
		if (namespace == null) {
			// When a tag is registered in several namespaces, the one returned depends on HashMap
			// iteration order.
			for(String namespaceItem : map.keySet()) {
				Map<String, Class<?>> innerMap = map.get(namespaceItem);
				if (innerMap == null) {
					Log.d(LOG_TAG, "Unknown namespace \"" + namespace + "\" for XmlAnyElement.");
					return null;
				} else {
					Class<?> classInstance = innerMap.get(tagName);
					if (classInstance != null) {
						return classInstance;
					}
				}
			}
			return null;
		} else {
			Map<String, Class<?>> innerMap = map.get(namespace);
			if (innerMap == null) {
				Log.d(LOG_TAG, "Unknown namespace \"" + namespace + "\" for XmlAnyElement.");
				return null;
			} else {
				return innerMap.get(tagName);
			}
		}
	}
}
