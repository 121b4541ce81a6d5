/*
 * Holds the fixed path name of the virtual WebDAV root.
 */
package com.obtazo.android.kwiksync.webdav;

public class WebDavConstant {
    public static final String ROOTPATHNAME= "/virtualRoot";
}
