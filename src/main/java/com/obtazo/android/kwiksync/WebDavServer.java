/*
 * Builds and controls a single embedded WebDAV server. startWebDavServer acts only when no server
 * exists or the last one has stopped. It creates a new server over a virtual root directory,
 * registers the caller's observer for the given event class, and starts it. stopWebDavServer stops
 * the server, unregisters that listener and drops the server, so the next start builds a new one.
 */
package com.obtazo.android.kwiksync;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obtazo.android.kwiksync.common.SystemUtil;
import com.obtazo.android.kwiksync.webdav.CustomHttpManagerBuilder;
import com.obtazo.android.kwiksync.webdav.CustomSimpletonServer;
import com.obtazo.android.kwiksync.webdav.IRequestObserver;
import com.obtazo.android.kwiksync.webdav.VirtualFileSystemResourceFactory;
import com.obtazo.android.kwiksync.webdav.VirtualRootFile;
import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;

import io.milton.http.HttpManager;
import io.milton.http.fs.NullSecurityManager;

/**
 * 1.需要提供可访问的文件路径，构建形成虚拟根目录
 * 2.构建SimpletonServer
 * 3.启动SimpletonServer
 */
public class WebDavServer {
    private volatile static WebDavServer instance;

    private Context mContext;
    private CustomSimpletonServer mSimpletonServer;                   //webDav server
    private CustomSimpletonServer.RequestRegistration mRequestRegistration;

    private WebDavServer() {
        // This is null if WebDavApplication.init has not run yet, and it is never read again
        // later.
        mContext = WebDavApplication.getInstance().getContext();
    }

    public static WebDavServer getInstance() {
        if (instance == null) {
            synchronized (WebDavServer.class) {
                if (instance == null)
                    instance = new WebDavServer();
            }
        }
        return instance;
    }

    //创建Server
    private void createServer(IRequestObserver webDavObserver) {
        // Stopping first means createServer never leaves an old server running after its reference
        // is replaced.
        stopWebDavServer();
        // The IP is only logged; the server port is set below.
        String ip = SystemUtil.getLocalIpv4Address(mContext);

        Log.d("########", "IP is: " + ip + ":" + Constant.PORT_WEBDAV_SERVER);
        Environment.getExternalStorageDirectory();

        //1.需要提供可访问的文件路径，构建形成虚拟根目录
        VirtualRootFile rootFile = new VirtualRootFile("/virtualRoot", mContext);
        // The observer goes to the resource factory and is also registered as an event listener in
        // startWebDavServer.
        VirtualFileSystemResourceFactory resourceFactory = new VirtualFileSystemResourceFactory(rootFile, new NullSecurityManager(), "virtualRoot", webDavObserver);
        resourceFactory.setAllowDirectoryBrowsing(true);

        //2.构建SimpletonServer
        CustomHttpManagerBuilder builder = new CustomHttpManagerBuilder();
        builder.setEnableFormAuth(false);
        builder.setResourceFactory(resourceFactory);
        HttpManager httpManager = builder.buildHttpManager();
        mSimpletonServer = new CustomSimpletonServer(httpManager, builder.getOuterWebdavResponseHandler(), 100, 10);
        // The kwiksync.webdav.port system property overrides port 8989; a missing or non-numeric
        // value falls back to 8989.
        mSimpletonServer.setHttpPort(Integer.getInteger("kwiksync.webdav.port", Constant.PORT_WEBDAV_SERVER));
    }

    /**
     * 3.启动SimpletonServer
     */
    public void startWebDavServer(IRequestObserver webDavObserver, Class<? extends IRequestEvent> clazz) {
        if (mSimpletonServer == null || mSimpletonServer.isStopped()) {
            createServer(webDavObserver);
            // The listener is registered before start so events from the first requests reach the
            // observer.
            if (mSimpletonServer != null) {
                mRequestRegistration = new CustomSimpletonServer.RequestRegistration(webDavObserver, clazz);
                mSimpletonServer.registerEventListener(mRequestRegistration.getListener(), mRequestRegistration.getClazz());
                mSimpletonServer.start();
            }
        }
    }

    public void stopWebDavServer() {
        if (mSimpletonServer != null) {
            mSimpletonServer.stop();
            // Unregistering undoes the registration made in startWebDavServer, using the same
            // listener and event class.
            if(mRequestRegistration != null) {
                mSimpletonServer.unregisterEventListener(mRequestRegistration.getListener(), mRequestRegistration.getClazz());
                mRequestRegistration = null;
            }
            if(mSimpletonServer != null)
            mSimpletonServer = null;
        }
    }
}
