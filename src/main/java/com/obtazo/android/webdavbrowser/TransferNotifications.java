/*
 * Receives transfer status broadcasts and shows each transfer as an ongoing progress notification.
 * The first running broadcast for a transfer builds and posts a notification, but only when the
 * intent data authority is TransferContract.AUTHORITY. Later running broadcasts for the same
 * transfer redraw the progress bar from a saved title-only view and post it again under the same
 * ID. Completed, error and any other status cancel the notification, clear its entries in both
 * maps and may show a toast. The two concurrent maps move together: createNotify fills the view
 * map, onReceive stores the notification, and removeNotification clears both.
 */
package com.obtazo.android.webdavbrowser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obtazo.android.webdavbrowser.activity.TransferProgressActivity;
import com.obtazo.android.webdavbrowser.provider.TransferContract;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransferNotifications extends BroadcastReceiver {
	
	private static final String LOG_TAG = TransferNotifications.class.getSimpleName();
	
	/**
	 * Added to the transfer ID, after it is cast to int, to form the notification ID; transfer 3
	 * is shown under ID 8734.
	 */
	private static final int ID_OFFSET = 8731;

	/**
	 * Holds the notifications being shown, keyed by offset notification ID, from the first running
	 * broadcast until removal.
	 */
	private Map<Integer, Notification> mapNotifies;

	/**
	 * Content views holding only the title, one per stored notification.
	 */
	private Map<Notification, RemoteViews> mapBaseViews;
	
	/**
	 * Constructor
	 */
	public TransferNotifications() {
		mapNotifies = new ConcurrentHashMap<Integer, Notification>();
		mapBaseViews = new ConcurrentHashMap<Notification, RemoteViews>();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Extras are required because the ID, status, direction and title are all read from them.
		if(context == null || intent == null || intent.getExtras() == null) {
			return;
		}
		
		Bundle extras = intent.getExtras();
		
		// -------------------------------
		// normalize the task ID
		int notId = (int) extras.getLong("id") + ID_OFFSET;
		// -------------------------------

		switch(extras.getInt("status")) {
		case 1: // running
			Notification notify = null;
			int direction = extras.getInt("direction");
			// The creating broadcast does not apply its progress extra, so the bar first shows
			// whatever the layout defines.
			if(!mapNotifies.containsKey(notId)) {
				Uri data = intent.getData();
				if(data != null && data.getAuthority().equals(TransferContract.AUTHORITY)) {
					Log.d(LOG_TAG, "Create new notification with ID " + notId);
					// new notify to be created
					
					// create and add to map
					notify = createNotify(context, direction, extras.getString("title"));
					mapNotifies.put(notId, notify);
				}
			}
			else {
				// update notify
				int progress = extras.getInt("progress");
				
				Log.d(LOG_TAG, "Update progress to " + progress + " of notification " + notId);
				
				notify = mapNotifies.get(notId);
				// This gives the stored notification new RemoteViews, which is then posted
				// again under the same ID.
				updateProgress(notify, progress);
			} 
			
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm != null && notify != null) {
				nm.notify(notId, notify);
			}
			
			break;
			
		case 5: // completed
			
			// transfer completed, remove notify
			int resId = TransferContract.TransferHelper.fixResId(extras.getInt("direction"), R.string.connectbrowserlib_transfer_completed_download);
			removeNotification(context, notId, resId);

			break;
			
		case 6: // error
			
			int toastId = TransferContract.TransferHelper.fixResId(extras.getInt("direction"), R.string.connectbrowserlib_transfer_error_download);
			removeNotification(context, notId, toastId);
			
			break;
			
		default:
			removeNotification(context, notId, 0);
			
			break;
		}
	}
	
	/**
	 * Removes the tracked notifications first so both maps are emptied; cancelAll then also clears
	 * any of this app's notifications that are not in the map.
	 */
	public void destroy(Context context) {
		Log.d(LOG_TAG, "Destroy all notifications");
		for(Integer key : mapNotifies.keySet()) {
			removeNotification(context, key, 0);
		}
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	@SuppressWarnings("deprecation")
	private Notification createNotify(Context context, int direction, String title) {
		Notification notify = null;
		// If any of the three resolved IDs is 0, no notification is built and null is returned.
		int msgBaseResId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_downloading_files);
		int titleResId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_downloading);
		int iconResId = TransferContract.TransferHelper.fixResId(direction, android.R.drawable.stat_sys_download);
		if(msgBaseResId != 0 && titleResId != 0 && iconResId != 0) {
			String tickerText = context.getString(msgBaseResId);
			notify =  new Notification(iconResId, tickerText, System.currentTimeMillis());
			
			// Tapping the notification opens TransferProgressActivity.
			PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, TransferProgressActivity.class), 0);
			
			notify.contentIntent = pi;
			
			RemoteViews cv = new RemoteViews(context.getPackageName(), R.layout.transfer_progress_notification);
			
			String fileTitle = MessageFormat.format(context.getString(titleResId), title);
			cv.setTextViewText(R.id.title, fileTitle);
			notify.contentView = cv;
			// Keeps the title-only view so that each progress update starts from a copy of it, and
			// progress actions do not build up on a single view.
			mapBaseViews.put(notify, cv);
			
			// The ongoing flag keeps the notification in place until removeNotification cancels
			// it.
			notify.flags = Notification.FLAG_ONGOING_EVENT;
		}
		return notify;
	}
	
	private void updateProgress(Notification notification, int progress) {
		if(notification != null) {
			RemoteViews base = mapBaseViews.get(notification);
			// Falls back to the notification's current view when no base view is stored. The
			// maximum is 100, so a progress of 40 fills 40% of the bar.
			RemoteViews cv = base != null ? base.clone() : notification.contentView;
			cv.setProgressBar(R.id.progress_bar, 100, progress, false);
			notification.contentView = cv;
		}
	}
	
	/**
	 * An ID that is not tracked is ignored, so a completion for a transfer never shown as running
	 * gets no toast.
	 */
	private void removeNotification(Context context, int notId, int toastId) {
		if(mapNotifies.containsKey(notId)) {
			
			Log.d(LOG_TAG, "Remove notification with ID " + notId);
			
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm != null) {
				nm.cancel(notId);
			}
			
			Notification removed = mapNotifies.remove(notId);
			if(removed != null) {
				mapBaseViews.remove(removed);
			}
			
			// show toast
			if (toastId > 0) {
				// Shown only for a positive message ID; the default status and destroy pass 0.
				Toast.makeText(context.getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
