package com.obtazo.android.kwiksync.webdav;

import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;

/**
 * Answers the WebDAV server's request events (may be called on a server thread).
 */
public interface IRequestObserver {
    void onRequestEvent(IRequestEvent requestEvent);
}
