package com.obtazo.android.kwiksync.webdav;

/**
 * The name the WebDAV extensions log under.
 */
public class WebDavExtensionProtocol {
}
