package com.obtazo.android.neroconnect.backgroundservice;

import com.obtazo.android.neroconnect.services.contentproviderservice.ContentProviderService;
import com.obtazo.android.neroconnect.services.webdav.WebDAVService;

/**
 * Test fixture: the background service with the services the server needs to initialize and a
 * WebDAV share, as the app's BackgroundService registers them.
 */
public class TestBackgroundService extends AbstractBackgroundService {
    @Override
    public void onCreate() {
        super.onCreate();
        registerService(new ContentProviderService(this));
        registerService(new WebDAVService(this));
    }
}
