/*
 * Feeds a list view with app entries read from a backup, drawing each row's stored icon, its label
 * or package name, its version and a state tag. A set of package names installed on the device is
 * filled in the constructor and refilled by notifyInstalledAppsChanged. getView checks each entry
 * against that set to mark it installed, or otherwise copy-protected. After packages change,
 * callers must call notifyInstalledAppsChanged and then notifyDataSetChanged, so rows are redrawn
 * against the new set.
 */
package com.obtazo.android.backupapp.activity.dialog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import com.obtazo.android.backupapp.R;

import java.util.HashSet;
import java.util.List;

public class BackupAppInfoAdapter extends BaseAdapter {
	final Context mContext;
	final LayoutInflater mLayoutInflater;
	final BackupAppInfo[] mAppInfos;
	/**
	 * Installed package names, cleared before each refill and read only by the lookup in getView.
	 */
	final HashSet<String> mInstalledPackageNames;
	final String mPackageName;
	
	public BackupAppInfoAdapter(Context context, BackupAppInfo[] appInfos) {
		this.mContext = context;
		this.mAppInfos = appInfos;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInstalledPackageNames = new HashSet<String>();
		mPackageName = mContext.getPackageName();
		notifyInstalledAppsChanged();
	}
	
	public void notifyInstalledAppsChanged() {
		PackageManager packageManager = mContext.getPackageManager();
		// Only the package names from this query are kept.
		List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES);
		mInstalledPackageNames.clear();
		for (ApplicationInfo ai : installedApplications) {
			mInstalledPackageNames.add(ai.packageName);
		}
	}
	
	@Override
	public int getCount() {
		if (mAppInfos == null) {
			return 0;
		}
		return mAppInfos.length;
	}

	@Override
	public BackupAppInfo getItem(int position) {
		// A null array or an out-of-range position gives null rather than throwing; getView
		// dereferences the result directly, so it relies on the list only asking for positions
		// below getCount.
		if (mAppInfos == null || (position < 0) || (position >= mAppInfos.length)) {
			return null;
		}
		return mAppInfos[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field below is set on each call, visibility included, to
		// clear values left over from a previous entry.
		if (convertView == null)
			convertView = mLayoutInflater.inflate(R.layout.backup_list_application_item, null);

		convertView.setEnabled(true);

		BackupAppInfo appInfo = getItem(position);

		ImageView icon = (ImageView) convertView.findViewById(R.id.backuprestore_icon);
		// Falls back to the system default app icon when no bytes are stored or BitmapFactory
		// cannot decode them and returns null.
		if (appInfo.icon != null && appInfo.icon.length > 0) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(appInfo.icon, 0, appInfo.icon.length);
			if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			} else {
				icon.setImageResource(android.R.drawable.sym_def_app_icon);
			}
		}  else {
			icon.setImageResource(android.R.drawable.sym_def_app_icon);
		}
		
		TextView label = (TextView) convertView.findViewById(R.id.label);
		TextView version = (TextView) convertView.findViewById(R.id.version);
		TextView state = (TextView) convertView.findViewById(R.id.state);
		
		// A null or empty label shows the package name instead.
		if (!TextUtils.isEmpty(appInfo.label)) {
			label.setText(appInfo.label);
		} else {
			label.setText(appInfo.packageName);
		}
		
		if (!TextUtils.isEmpty(appInfo.versionName)) {
			version.setText(appInfo.versionName);
			version.setVisibility(View.VISIBLE);
		} else {
			version.setVisibility(View.GONE);
		}
		
		// Installed takes precedence: a copy-protected entry already on the device shows only the
		// blue installed tag, and the red tag appears only when the package is absent.
		if (mInstalledPackageNames.contains(appInfo.packageName)) {
			state.setText(R.string.txt_app_state_installed);
			state.setTextColor(Color.BLUE);
			state.setVisibility(View.VISIBLE);
			TextUtils.equals(appInfo.packageName, mPackageName);
		} else {
			if (appInfo.isCopyProtected) {
				state.setText(R.string.txt_app_state_copy_protected);
				state.setTextColor(Color.RED);
				state.setVisibility(View.VISIBLE);
			} else {
				state.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

}
