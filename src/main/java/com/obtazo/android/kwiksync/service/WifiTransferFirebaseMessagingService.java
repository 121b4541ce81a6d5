/*
 * Supplies the app icon, a notification icon and the app name as the resources the inherited
 * Firebase messaging service asks for.
 */
package com.obtazo.android.kwiksync.service;

import com.obtazo.android.kwiksync.R;
import com.obtazo.commonandroid.Service.NeroFirebaseMessagingService;

public class WifiTransferFirebaseMessagingService extends NeroFirebaseMessagingService {
	@Override
	public int getLargeIconRes() {
		return R.drawable.app_icon;
	}

	@Override
	public int getSmallIconRes() {
		return R.drawable.notification_stream;
	}

	@Override
	public int getTitleRes() {
		return R.string.app_name;
	}
}
