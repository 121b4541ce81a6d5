package com.obtazo.android.common;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.List;

public class ContextUtils {
	/**
	 * Tries to find the provider "authority" for a certain content provider.
	 * <p>
	 * If the content provider is found, the returned string is the "authority"
	 * value specified in AndroidManifest.xml.
	 * 
	 * 
	 * @param context
	 * @param aProvider
	 *            Provider to find
	 * @return Content authority of the given provider.
	 */
	static public String  getProviderAuthority(Context context, Class<? extends ContentProvider> aProvider) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfoList = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		for (PackageInfo packageInfo : packageInfoList) {
			if (packageInfo.packageName.equals(context.getPackageName())) {
				ProviderInfo[] providers = packageInfo.providers;
				for (ProviderInfo providerInfo : providers) {
					if (providerInfo.name.equals(aProvider.getName())) {
						return providerInfo.authority;
					}
				}
			}
		}
		return null;
	}
}
