package com.obtazo.android.neroconnect.accounts;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service side of the app's account authenticators. The screens log which authenticators the
 * system knows for this package.
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * @return the account types that this package's authenticators register, for the log
	 */
	public static String getLocalAuthenticatorInfoString(Context context) {
		StringBuilder info = new StringBuilder("Local authenticators:");
		String packageName = context.getPackageName();
		int count = 0;
		for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
			if (packageName.equals(description.packageName)) {
				info.append(' ').append(description.type);
				count++;
			}
		}
		if (count == 0) {
			info.append(" none");
		}
		return info.toString();
	}
}
