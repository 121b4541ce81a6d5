package com.obtazo.android.kwiksync.webdav;

import io.milton.config.HttpManagerBuilder;

/**
 * The milton set-up of the WebDAV drive; its outer WebDAV response handler answers the requests
 * the server refuses.
 */
public class CustomHttpManagerBuilder extends HttpManagerBuilder {
}
