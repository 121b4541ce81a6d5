/*
 * Lists app entries from a backup file and lets the user tap one to have ApplicationsHandler
 * restore it from that file. A description view fades out two minutes after construction, or at
 * once when the list is scrolled past its first row, and is hidden when the fade ends. The adapter
 * is built on each show. While the dialog is started, a package broadcast receiver refreshes the
 * adapter's installed set, so row states update after an install or removal. The Done button
 * cancels the dialog.
 */
package com.obtazo.android.backupapp.activity.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtazo.android.backup.handler.ApplicationsHandler;
import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import com.obtazo.android.backupapp.R;

public class RestoreAppsDialog extends AlertDialog {

	private ListView mListView;
	private String mBackupFileName;
	private BackupAppInfo[] mAppInfos;
	private BackupAppInfoAdapter mListAdapter;

	private View mDescription;
	private View mDialogLayout;

	/**
	 * Delay before the description fade begins, counted from construction: 2 * 60 * 1000 = 120000
	 * ms.
	 */
	private static final int DESCRIPTION_TIMEOUT = 2 * 60 * 1000; // 2 minutes
	private static final int DESCRIPTION_FADEOUT_DURATION = 1000; // ms time fading

	public RestoreAppsDialog(Context context, String backupFileName, BackupAppInfo[] appInfos) {
		super(context);
		mBackupFileName = backupFileName;
		mAppInfos = appInfos;
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.btn_done), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RestoreAppsDialog.this.cancel();
			}				
		});
		mDialogLayout = getLayoutInflater().inflate(R.layout.backup_dialog_restore_apps, null);
		Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOut.setDuration(DESCRIPTION_FADEOUT_DURATION);
        // The fade is scheduled with a future start time instead of being started, so the scroll
        // listener can bring it forward with startNow.
        fadeOut.setStartTime(AnimationUtils.currentAnimationTimeMillis() + DESCRIPTION_TIMEOUT);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the view after the fade means it no longer takes up space in the layout.
				mDescription.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		mDescription = mDialogLayout.findViewById(R.id.description);
        mDescription.setAnimation(fadeOut);
		mListView = (ListView) mDialogLayout.findViewById(R.id.list);
		// Start fading out the description as soon as the list is scrolled down.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The fade starts early only when rows are visible, the first visible row is past
				// index 0, the description is still shown and its start time is still in the
				// future; later scrolls find the start time passed and do nothing.
				final boolean hasItemsToScrollTo = visibleItemCount > 0;
				if (hasItemsToScrollTo) {
					final boolean isScrolledDown = (!hasItemsToScrollTo) || (firstVisibleItem > 0);
					if (isScrolledDown) {
						final boolean ifDescriptionIsShown = mDescription != null && mDescription.getVisibility() != View.GONE;
						if (ifDescriptionIsShown) {
							final boolean isAnimationDefined = mDescription.getAnimation() != null;
							if (isAnimationDefined && mDescription.getAnimation().getStartTime() > AnimationUtils.currentAnimationTimeMillis()) {
								mDescription.getAnimation().startNow();
							}
						}
					}
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		setView(mDialogLayout);
		setTitle(R.string.dlg_restore_apps_title);
        setInverseBackgroundForced(true);
	}

	@Override
	public void show() {
		super.show();
		// Building the adapter here means each show queries installed packages anew, while reusing
		// the entries passed at construction.
		mListAdapter = new BackupAppInfoAdapter(getContext(), mAppInfos);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BackupAppInfo appInfo = mListAdapter.getItem(position);
				// The dialog stays open after a tap, so several entries can be restored one after
				// another.
				if (!TextUtils.equals(appInfo.packageName, getContext().getPackageName())) { // Do not install ourself
					ApplicationsHandler.restoreApplication(getContext(), mBackupFileName, appInfo);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: data URI, and a filter without this scheme would
		// match none of them.
		intentFilter.addDataScheme("package");
		getContext().registerReceiver(this.mApplicationsReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering here pairs with the registration in onStart, so the receiver is held only
		// while the dialog is started.
		getContext().unregisterReceiver(this.mApplicationsReceiver);
	}
	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The installed set is refreshed before the redraw, so the rows read the new states.
			mListAdapter.notifyInstalledAppsChanged();
			mListAdapter.notifyDataSetChanged();
		}
	};
}
