package com.obtazo.android.kwiksync.webdav.event;

/**
 * A question the WebDAV server puts to the app while a request waits. The server waits on the
 * event's monitor; the observer sets the answer and then calls notifyAll on the event.
 */
public interface IRequestEvent {
    boolean isAllowed();

    void setIsAllowed(boolean allowed);

    /** True once an answer was set. */
    boolean isAnswered();
}
