/*
 * Builds the app's set of background services when the Android service is created, registering
 * each with the base class in a fixed order and passing itself as their context. The contacts
 * service is added only on Eclair or later and also receives the sync database. A failure there is
 * logged and skipped, while a failure in any other registration aborts creation.
 */
package com.obtazo.android.sync;

import android.os.Build;

import com.obtazo.android.neroconnect.Globals;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.services.appservice.AppService;
import com.obtazo.android.neroconnect.services.browserdataservice.BrowserDataService;
import com.obtazo.android.neroconnect.services.contentproviderservice.ContentProviderService;
import com.obtazo.android.neroconnect.services.diverseservice.DiverseService;
import com.obtazo.android.neroconnect.services.fileservice.FileService;
import com.obtazo.android.neroconnect.services.mediaservice.MediaService;
import com.obtazo.android.neroconnect.services.messageservice.MessageService;
import com.obtazo.android.neroconnect.services.pimservice.ContactsService;
import com.obtazo.android.neroconnect.services.platformservice.PlatformService;
import com.obtazo.android.neroconnect.services.powermanagerservice.PowerManagerService;
import com.obtazo.android.neroconnect.services.serializertestservice.SerializerTestService;
import com.obtazo.android.neroconnect.services.ssdpservice.SsdpService;
import com.obtazo.android.neroconnect.services.userdictionaryservice.UserDictionaryService;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Managed background service class
 */
public abstract class BackgroundService extends AbstractBackgroundService {
    private static final ArrayList<Class<?>> mServices = new ArrayList<Class<?>>();
    private final Logger log = Logger.getLogger(getClass().getSimpleName());

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            registerService(new PowerManagerService(this));

            registerService(new PlatformService(this));
            registerService(new ContentProviderService(this));
            registerService(new MessageService(this));
            registerService(new FileService(this));
            registerService(new SerializerTestService(this));
            registerService(new SsdpService(this));

            registerService(new DiverseService(this));
            registerService(new AppService(this));
            registerService(new BrowserDataService(this));
            registerService(new UserDictionaryService(this));

            // Eclair is API level 5; on older platforms the contacts service is not registered at
            // all.
            if (Globals.SDK_VERSION >= Build.VERSION_CODES.ECLAIR) {
                try {
                    registerService(new ContactsService(this, getSyncDatabaseInstance()));
                } catch (Exception e) {
                    // Only the message is logged, so the remaining services, including
                    // MediaService, still get registered.
                    log.warning(e.getMessage());
                }
            }

            registerService(new MediaService(this));

        } catch (Exception e) {
            log.severe(e.getMessage());
            // Wrapping in an unchecked exception lets onCreate, which cannot throw checked
            // exceptions, fail service creation instead of continuing with only some services
            // registered.
            throw new RuntimeException(e);
        }
    }

}
