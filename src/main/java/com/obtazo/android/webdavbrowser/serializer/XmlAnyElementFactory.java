package com.obtazo.android.webdavbrowser.serializer;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class XmlAnyElementFactory {
  private static final String LOG_TAG = XmlAnyElementFactory.class.getSimpleName();

  // Map from a namespace to a map of tag names to classes  
  private static Map<String, Map<String, Class<?>>> map = new HashMap<String, Map<String, Class<?>>>();

  
  static public void register(String namespace, String tagName, Class<?> clazz) {
    // A null namespace is stored under "", so getClass("", tag) finds it, as does the
    // null-namespace search.
    if (namespace == null) namespace = "";

    Map<String, Class<?>> classMap = map.get(namespace);
    if (classMap == null) {
      classMap = new HashMap<String, Class<?>>();
      map.put(namespace, classMap);
    }

    // Registering the same tag again in a namespace replaces the earlier class.
    classMap.put(tagName, clazz);
  }

  /**
   * Retrieve the registered class by the tag name in the namespace.
   * A null namespace searches all registered namespaces.
   */
  static public Class<?> getClass(String namespace, String tagName) {
    Class<?> result;
    if (namespace == null) {
      // HashMap order is unspecified, so if a tag is in several namespaces, which class is
      // returned is not defined.
      for (String iteratedNamespace : map.keySet()) {
        Map<String, Class<?>> typeMap = map.get(iteratedNamespace);
        
        // get class
        if (typeMap != null) {
          result = typeMap.get(tagName);
          if (result != null) return result;
        } else {
          Log.d(LOG_TAG, "Unknown namespace \"" + namespace + "\" for XmlAnyElement.");
          return null;
        }
      }      
    } else {
      
      Map<String, Class<?>> typeMap = map.get(namespace);
        
      // get class
      if (typeMap != null) {
        // Gives null without logging when the namespace is known but the tag is not.
        return typeMap.get(tagName);
      } else {
        Log.d(LOG_TAG, "Unknown namespace \"" + namespace + "\" for XmlAnyElement.");
        return null;
      }
    }
    
    return null;
  }  
}
