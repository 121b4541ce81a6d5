/*
 * Puts an approval gate in front of the milton WebDAV server: handle checks each sender against
 * NeroAuthorizationHelper's white list, and an unknown sender becomes an AuthorizedRequestEvent
 * passed to the registered listeners, then waited on until it is answered or a minute passes. An
 * approved sender is white-listed so its later requests pass without asking; a refused one gets an
 * empty 403. Listeners sit in a copy-on-write list so they can be added or removed while a request
 * thread walks it.
 */
package com.obtazo.android.kwiksync.webdav;

import com.obtazo.android.kwiksync.webdav.event.AuthorizedRequestEvent;
import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;

import io.milton.http.HttpManager;
import io.milton.http.http11.Http11ResponseHandler;
import io.milton.simpleton.SimpletonServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.transport.connect.Connection;

/**
 * The WebDAV drive's HTTP server. A computer that is not on the white list is put to the
 * registered listener (an AuthorizedRequestEvent) before its request is served; refused, or
 * unanswered within a minute, it gets 403. It listens on kwiksync.webdav.host, 127.0.0.1 unless
 * set (a device build sets 0.0.0.0 for the PC).
 */
public class CustomSimpletonServer extends SimpletonServer {
    private static final long ANSWER_TIMEOUT_MILLIS = 60 * 1000;

    private final List<RequestRegistration> mListeners = new CopyOnWriteArrayList<RequestRegistration>();
    private final Object mAskLock = new Object();
    /**
     * True until start has returned, and again from the moment stop begins.
     */
    private volatile boolean mStopped = true;

    public CustomSimpletonServer(HttpManager httpManager, Http11ResponseHandler responseHandler, int capacity,
            int numThreads) {
        super(httpManager, responseHandler, capacity, numThreads);
    }

    /**
     * Pairs a listener with the event type it wants; ask hands an event only to listeners whose
     * type matches it.
     */
    public static class RequestRegistration {
        private final IRequestObserver mListener;
        private final Class<? extends IRequestEvent> mClazz;

        public RequestRegistration(IRequestObserver listener, Class<? extends IRequestEvent> clazz) {
            mListener = listener;
            mClazz = clazz;
        }

        public IRequestObserver getListener() {
            return mListener;
        }

        public Class<? extends IRequestEvent> getClazz() {
            return mClazz;
        }
    }

    public void registerEventListener(IRequestObserver listener, Class<? extends IRequestEvent> clazz) {
        mListeners.add(new RequestRegistration(listener, clazz));
    }

    public void unregisterEventListener(IRequestObserver listener, Class<? extends IRequestEvent> clazz) {
        for (RequestRegistration r : mListeners) {
            // Matches by identity on both listener and type, so every identical registration is
            // removed.
            if (r.getListener() == listener && r.getClazz() == clazz) {
                mListeners.remove(r);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        mStopped = false;
    }

    @Override
    public void stop() {
        mStopped = true;
        super.stop();
    }

    public boolean isStopped() {
        return mStopped;
    }

    @Override
    protected void initHttp(Connection connection, int port) {
        try {
            connection.connect(new InetSocketAddress(System.getProperty("kwiksync.webdav.host", "127.0.0.1"), port));
        } catch (IOException e) {
            throw new RuntimeException("Couldnt bind to port: " + port, e);
        }
    }

    @Override
    public void handle(Request request, Response response) {
        if (!isAllowed(request)) {
            try {
                response.setCode(403);
                response.setText("Forbidden");
                response.setContentLength(0);
                response.close();
            } catch (IOException e) {
                // the client is gone
            }
            return;
        }
        super.handle(request, response);
    }

    /**
     * A white-listed computer passes; another one passes when the listener allows it, and is then
     * white-listed. One question at a time, so a burst of requests asks once.
     */
    private boolean isAllowed(Request request) {
        NeroAuthorizationHelper helper = NeroAuthorizationHelper.getInstance();
        NeroAuthorizationHelper.ComingRequestEntity entity =
                NeroAuthorizationHelper.ComingRequestEntity.createFromRequest(request);
        // The white-list check and the question share one lock, so while one sender waits for an
        // answer, up to a minute, every other request waits too; once it is approved, the waiting
        // requests from it find it white-listed and pass without a new question.
        synchronized (mAskLock) {
            if (helper.isInWhiteList(entity)) {
                return true;
            }
            AuthorizedRequestEvent event = new AuthorizedRequestEvent(entity.getHostAddress());
            if (!ask(event)) {
                return false;
            }
            helper.addInWhiteList(entity);
            return true;
        }
    }

    private boolean ask(IRequestEvent event) {
        synchronized (event) {
            boolean asked = false;
            for (RequestRegistration r : mListeners) {
                if (r.getClazz().isInstance(event)) {
                    r.getListener().onRequestEvent(event);
                    asked = true;
                }
            }
            // With no matching listener nobody can answer, so a sender not on the white list is
            // refused at once.
            if (!asked) {
                return false;
            }
            long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
            // The loop covers early wake-ups by waiting again for what is left of the deadline;
            // for example, woken 20 seconds in, it waits 40 more, and past the deadline or on
            // interruption the request is refused.
            while (!event.isAnswered()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    event.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return event.isAllowed();
    }
}
