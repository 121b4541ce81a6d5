/*
 * Runs one process-wide WebDAV server that exposes a virtual root directory over HTTP.
 * startWebDavServer builds a fresh server through createServer, attaches the caller's request
 * observer and starts it. stopWebDavServer stops the server, detaches the observer and drops the
 * server, so the next start builds a new one. mSimpletonServer and mRequestRegistration are the
 * state both paths read and clear.
 */
package com.obtazo.android.kwiksync.server;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.webdav.CustomHttpManagerBuilder;
import com.obtazo.android.kwiksync.webdav.CustomSimpletonServer;
import com.obtazo.android.kwiksync.webdav.IRequestObserver;
import com.obtazo.android.kwiksync.webdav.VirtualFileSystemResourceFactory;
import com.obtazo.android.kwiksync.webdav.VirtualRootFile;
import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;
import com.obtazo.android.kwiksync.common.SystemUtil;

import io.milton.http.HttpManager;
import io.milton.http.fs.NullSecurityManager;

public class WebDavServer {
	/**
	 * volatile so the double-checked locking in getInstance never hands out a reference to a
	 * partly built object.
	 */
	private static volatile WebDavServer instance = null;
	private CustomSimpletonServer.RequestRegistration mRequestRegistration;

	private WebDavServer() {
	}

	/**
	 * Field initializers run when the singleton is constructed, so the application instance must
	 * already exist by the first getInstance call.
	 */
	private Context mContext = WifiSyncApplication.getInstance().getApplicationContext();

	public static WebDavServer getInstance() {
		if (instance == null) {
			synchronized (WebDavServer.class) {
				if (instance == null) {
					instance = new WebDavServer();
				}
			}
		}

		return instance;
	}

	private static final int WEBDAV_SERVER_PORT = 8989;

	private CustomSimpletonServer mSimpletonServer;

	private void createServer() {
		// stop a running server before creating a new one.
		stopWebDavServer();

		String ip = SystemUtil.getLocalIpv4Address(mContext);
		Log.d("########", "IP is: " + ip + ":" + WEBDAV_SERVER_PORT);

		Environment.getExternalStorageDirectory();
		VirtualRootFile rootFile = new VirtualRootFile("/virtualRoot", mContext);
		VirtualFileSystemResourceFactory fileResourceFactory = new VirtualFileSystemResourceFactory(rootFile,
				new NullSecurityManager(), "virtualRoot");

		// setting allowDirectoryBrowsing to true to enable browsing in browser.
		fileResourceFactory.setAllowDirectoryBrowsing(true);

		CustomHttpManagerBuilder myHttpManagerBuilder = new CustomHttpManagerBuilder();
		myHttpManagerBuilder.setEnableFormAuth(false);
		myHttpManagerBuilder.setResourceFactory(fileResourceFactory);

		HttpManager httpManager = myHttpManagerBuilder.buildHttpManager();

		mSimpletonServer = new CustomSimpletonServer(httpManager, myHttpManagerBuilder.getOuterWebdavResponseHandler(),
				100, 10);

		// setup server port
		mSimpletonServer.setHttpPort(Integer.getInteger("kwiksync.webdav.port", WEBDAV_SERVER_PORT));
	}

	public void startWebDavServer(IRequestObserver observer, Class<? extends IRequestEvent> clazz) {
		// A server that exists and is not stopped is left untouched, so repeated calls do not
		// rebind the port or register the observer twice.
		if (mSimpletonServer != null && !mSimpletonServer.isStopped()) {
			// server exist, and started.
			return;
		}
		createServer();

		if (mSimpletonServer == null)
			return;

		mRequestRegistration = new CustomSimpletonServer.RequestRegistration(observer, clazz);
		// The listener is registered before start so events from the first request already reach
		// the observer.
		mSimpletonServer.registerEventListener(mRequestRegistration.getListener(), mRequestRegistration.getClazz());
		mSimpletonServer.start();
	}

	public void stopWebDavServer() {
		if (mSimpletonServer == null)
			return;

		// The server is stopped before its listener is unregistered, then both fields are cleared
		// so startWebDavServer finds no server and builds a new one.
		mSimpletonServer.stop();

		if (mRequestRegistration != null) {
			mSimpletonServer.unregisterEventListener(mRequestRegistration.getListener(),
					mRequestRegistration.getClazz());
			mRequestRegistration = null;
		}

		if (mSimpletonServer != null) {
			mSimpletonServer = null;
		}
	}
}
