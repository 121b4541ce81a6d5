/*
 * Android service that hosts the app's set of remote-callable services and keeps a connection to
 * the backup service. onCreate builds the backup connection and registers each service with the
 * base class in a fixed order. onStart binds that connection when it is not yet bound, and
 * onDestroy unbinds it after the base class shuts down. onStartCommand can briefly promote the
 * service to the foreground when the starting intent asks for it.
 */
package com.obtazo.android.kwiksync.service;

import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;

import com.obtazo.android.backup.service.BackupServiceConnection;
import com.obtazo.android.backupapp.BackupRestoreService;
import com.obtazo.android.backupapp.webservice.BackupRestoreWebService;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.common.CommonUtility;
import com.obtazo.android.neroconnect.Globals;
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
import com.obtazo.android.neroconnect.services.webdav.NeroDAVService;
import com.obtazo.android.neroconnect.services.webdav.WebDAVService;

import java.util.logging.Logger;

public class BackgroundService extends com.obtazo.android.sync.BackgroundService {

	private final Logger log = Logger.getLogger(this.getClass().getSimpleName());
	private BackupServiceConnection mBackupServiceConnection;

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Created first because BackupRestoreWebService below receives this same connection
			// object.
			mBackupServiceConnection = new BackupServiceConnection(this, BackupRestoreService.class);

			// Register Services
			this.registerService(new PowerManagerService(this));
			this.registerService(new PlatformService(this));
			this.registerService(new ContentProviderService(this));
			this.registerService(new MessageService(this));
			this.registerService(new FileService(this));
			this.registerService(new SerializerTestService(this));
			this.registerService(new SsdpService(this));
			this.registerService(new DiverseService(this));
			this.registerService(new AppService(this));
			this.registerService(new BrowserDataService(this));
			this.registerService(new UserDictionaryService(this));
			this.registerService(new NeroDAVService(this));
			this.registerService(new WebDAVService(this));
			this.registerService(new BackupRestoreWebService(this,mBackupServiceConnection));

			// Contacts access is registered only on Eclair or newer, and a failure there is only
			// logged, so MediaService after it still registers.
			if (Globals.SDK_VERSION >= android.os.Build.VERSION_CODES.ECLAIR) {
				try {
					this.registerService(new ContactsService(this, getSyncDatabaseInstance()));
				} catch (Exception e) {
					log.warning(e.getMessage());
				}
			}

			this.registerService(new MediaService(this));

		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent counts as not foreground, as does an intent without the extra.
		boolean isForeground = intent != null && intent.getBooleanExtra("INTENT_KEY_NEED_FOREGROUND", false);

		if (isForeground) {
			// Notification id 1 is posted on the given channel, and stopForeground(true) right
			// after removes it again, so the service leaves the foreground within this same call.
			startForeground(1,
					CommonUtility.createAppBackgroundServiceNotification(WifiSyncApplication.getInstance()
					.getApplicationContext(), "nero_wifisync_notification_channel", "Nero WiFi+Transfer Notification"));
			stopForeground(true);
		}

		// The returned start mode comes from the base class, not from this override.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Binding is tried only when a connection exists and is not bound, so repeated start calls
		// do not bind twice.
		if(mBackupServiceConnection != null &&!mBackupServiceConnection.isBound()){
			mBackupServiceConnection.bindAndStartService(BackgroundService.this,new BackupServiceConnection.OnBindServiceListener() {
				@Override
				public void onServiceConnected() {
					if(mBackupServiceConnection.isBound()){

					}
				}

				@Override
				public void onServiceDisconnected() {

				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// stopForeground is called only on Oreo or newer, before the base class tears down.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}

		super.onDestroy();
		// The backup connection is unbound after super.onDestroy; a RemoteException from unbinding
		// is logged and not rethrown.
		try {
			if(mBackupServiceConnection != null)
				mBackupServiceConnection.unbindService();
		} catch (RemoteException e) {
			log.severe(e.getMessage());
		}
	}
}
