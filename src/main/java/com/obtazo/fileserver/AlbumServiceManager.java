/*
 * A process-wide singleton that readies the file and device managers, starts the HttpServer and
 * reports to the registered listeners whether it runs. connectService and disconnectService are
 * synchronized, so a start and a stop never overlap. Listeners are called on the calling thread on
 * every connect or disconnect, even when the state has not changed.
 */
package com.obtazo.fileserver;

import android.content.Context;

import com.obtazo.common.BaseApplication;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;
import com.obtazo.fileserver.service.file.AlbumFileManager;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Starts and stops this phone's file server (HttpServer) and tells listeners whether it runs.
 */
public class AlbumServiceManager {
    private static final Logger log4j = Logger.getLogger(AlbumServiceManager.class);
    private static final AlbumServiceManager sInstance = new AlbumServiceManager();

    /**
     * Copy-on-write, so a listener may unregister while reportStatus iterates. Adding the same
     * listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<OnConnectStatusChangedListener> mListeners = new CopyOnWriteArraySet<>();

    public interface OnConnectStatusChangedListener {
        void onConnectStatusChanged(boolean isConnected);
    }

    private AlbumServiceManager() {
    }

    public static AlbumServiceManager getInstance() {
        return sInstance;
    }

    public void registerOnConnectStatusChangedListener(OnConnectStatusChangedListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void unregisterOnConnectStatusChangedListener(OnConnectStatusChangedListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Readies the storage and device lists the routes use, then starts the server (once).
     */
    public synchronized void connectService() {
        // The managers are initialised on every call, before the server starts, so they are ready
        // when the first request arrives.
        Context context = BaseApplication.getInstance().getApplicationContext();
        AlbumFileManager.getInstance().init(context);
        AlbumDeviceManager.getInstance().init(context);
        HttpServer server = HttpServer.getInstance();
        // A server that is already running is not restarted; listeners still hear true.
        boolean connected = server.isAlive();
        if (!connected) {
            try {
                // true starts the listener as a daemon thread.
                server.start(HttpServer.SOCKET_READ_TIMEOUT, true);
                connected = true;
            } catch (IOException e) {
                log4j.warn("file server did not start on port " + server.getPort() + ": " + e.getMessage());
                // HttpServer.stop also drops the singleton, so the next connect builds a new
                // server and reads the port and host settings again.
                server.stop();
            }
        }
        reportStatus(connected);
    }

    public synchronized void disconnectService() {
        // This also drops the singleton; listeners hear false even if the server was not running.
        HttpServer.getInstance().stop();
        reportStatus(false);
    }

    private void reportStatus(boolean connected) {
        for (OnConnectStatusChangedListener listener : mListeners) {
            listener.onConnectStatusChanged(connected);
        }
    }

}
