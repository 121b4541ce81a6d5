/*
 * Turns broadcasts about backup and restore tasks into a single status-bar notification. Each
 * intent carries a BackupRestoreTaskStatus array, and its action decides whether the notification
 * is cleared, shown as an ongoing progress bar, shown as ongoing started text, or replaced by a
 * dismissable failure or success message. All output goes through an inner Helper bound to one
 * notification id, so each new state replaces the previous one. Tapping the notification sends a
 * NOTIFIED_USER broadcast rather than opening an activity.
 */
package com.obtazo.android.backupapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;

import java.util.logging.Logger;

public class NotificationStatusReceiver extends BroadcastReceiver {
    
    /**
     * Id under which every backup and restore notification is posted, so later states replace
     * earlier ones and clearNotification can remove them.
     */
    private final static  int BACKUP_NOTFICATION_ID = 143426467;
    private final static  int SERVER_NOTFICATION_ID = 143006467;
    private static Logger log = Logger.getLogger(NotificationStatusReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action give nothing to dispatch on.
        if (action == null) {
            return;
        }

        // Exceptions from handling are printed and swallowed, so a malformed status or missing
        // resource does not propagate out of onReceive.
        try {
            handleBackupIntents(context, intent, action);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleBackupIntents(Context context, Intent intent, String action) {
        // A new Helper is built for each broadcast. With no activity class given, its tap target
        // is a broadcast for the NOTIFIED_USER action.
        Helper helper = new Helper(context, BACKUP_NOTFICATION_ID, null, "com.obtazo.android.backup.NOTIFIED_USER",R.drawable.stat_notify_backup);
        
        // A missing or empty status array ends handling before any action is checked, so even an
        // INITIALIZED intent needs a status to clear the notification.
        BackupRestoreTaskStatus status = getBackupStatus(intent);
        if(status == null){
            return;
        }
        // The title falls back to the file name. If both are null, null is passed into the format
        // strings below.
        String title = status.mTitle;
        if(title == null){
            title = status.mFileName;
        }
        String appName = context.getResources().getString(R.string.backup_app_name);

        // INITIALIZED removes any earlier notification and returns before the other actions are
        // tested.
        if (action.equals("com.obtazo.android.backup.INITIALIZED")) {
            helper.clearNotification();
            return;
        }

        // The actions are tested by separate ifs; because the action string can equal only one
        // constant, at most one branch runs.
        if (action.equals("com.obtazo.android.backup.PROGRESS")) {
            String message =  "", ticker = "";
            // Defaults draw an empty bar, 0 of 100, when the status carries no progress data.
            int progress = 0;
            int max = 100;
            
            // 3 = running
            if (status.mStatus != BackupRestoreTaskStatus.STATUS_ACTIVE) {
                log.warning("Backup/restore progress while inactive.");
                return;
            } 
            
            // Example: progress.main 30 with max 60 fills the bar halfway.
            if(status.mBackupRestoreStatus != null && status.mBackupRestoreStatus.progress != null) {
                progress = status.mBackupRestoreStatus.progress.main;
                max = status.mBackupRestoreStatus.progress.max;
            }
            
            // 2 = restore
            if (status.mAction != BackupRestoreTask.ACTION_ID_RESTORE) {
                // Any action other than ACTION_ID_RESTORE counts as a backup here, and the same
                // rule picks the texts in the branches below.
                message = context.getResources().getString(R.string.notify_backup_progress);
                ticker = context.getResources().getString(R.string.notify_backup_progress_ticker);
            }else {
                message = context.getResources().getString(R.string.notify_restore_progress);
                ticker = context.getResources().getString(R.string.notify_restore_progress_ticker);
            }

            // Only the ticker is formatted with the title. The title also becomes the subtitle
            // beneath the fixed progress message.
            helper.showProgressNotification(context, String.format(ticker, title), message, title, progress, max);
        }

        if (action.equals("com.obtazo.android.backup.STARTED")) {
            String message =  "";
            if (status.mAction != BackupRestoreTask.ACTION_ID_RESTORE) {
                message = context.getResources().getString(R.string.notify_backup_progress);
            }else {
                message = context.getResources().getString(R.string.notify_restore_progress);
            }
            // STARTED shows ongoing text without a bar. The message serves as both ticker and
            // content, under the app name as title.
            helper.showOngoingNotification(context, message, appName, message);
        }

        if (action.equals("com.obtazo.android.backup.FAILED")) {
            String message =  "";
            if (status.mAction != BackupRestoreTask.ACTION_ID_RESTORE) {
                message = context.getResources().getString(R.string.notify_backup_failed);
            }else {
                message = context.getResources().getString(R.string.notify_restore_failed);
            }
            // The title is inserted into the failure text, which then serves as both ticker and
            // content of a notification that cancels itself when tapped.
            message = String.format(message, title);
            helper.showFinalNotification(context, message, appName, message);
        }

        if (action.equals("com.obtazo.android.backup.SUCCEDED")) {
            String message =  "";
            if (status.mAction != BackupRestoreTask.ACTION_ID_RESTORE) {
                message = context.getResources().getString(R.string.notify_backup_succeeded);
            }else {
                message = context.getResources().getString(R.string.notify_restore_succeeded);
            }
            message = String.format(message, title);
            // Success mirrors failure: the formatted text is shown in a notification that cancels
            // itself when tapped.
            helper.showFinalNotification(context, message, appName, message);
        }
    }

    /**
     * Only the first element of the EXTRA_STATUS array is used. It is cast without a type check,
     * so any other Parcelable throws a ClassCastException, which onReceive catches.
     */
    BackupRestoreTaskStatus getBackupStatus(final Intent data){
        Parcelable[] objects = data.getParcelableArrayExtra("com.obtazo.android.backup.EXTRA_STATUS");
        if (objects == null || objects.length == 0 || objects[0] == null){
            return null;
        }
        return (BackupRestoreTaskStatus)objects[0];
    }

    
    /**
     * Wraps NotificationManager for one notification id, icon and tap target. When both an
     * activity class and a broadcast action are set, the class takes precedence.
     */
    class Helper {
        
        private final NotificationManager mNotificationManager;
        private final int  mId;
        private final Class<?> mClass;
        private final String mBcastAction;
        private final int mIcon;
        private final Context mContext;
        
        
         Helper(Context context, int id, Class<?> clazz, String bcastAction, int iconId) {
            mContext = context;
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mId = id;
            mClass = clazz;
            mIcon = iconId;
            mBcastAction = bcastAction;
        }

         void showOngoingNotification(Context context,  String ticker, String title, String content) {
            showNotification(context, true, ticker, title, content);
        }
        
         void showFinalNotification(Context context,  String ticker, String title, String content) {
            showNotification(context, false, ticker, title, content);
        }

         void showOngoingNotification(Context context,  int ticker, int title, int content) {
            showNotification(context, true,  ticker, title, content);
        }
        
         void showFinalNotification(Context context, int ticker, int title, int content) {
            showNotification(context, false, ticker, title, content);
        }
        
         /**
          * Resolves the three string resource ids through the helper's own context and delegates
          * to the String overload.
          */
         void showNotification(Context context, boolean ongoing, int ticker, int title, int content) {
            String message = mContext.getResources().getString(ticker);
            String appName = mContext.getResources().getString(title);
            String msg = mContext.getResources().getString(content);
            showNotification(context, ongoing, message, appName, msg);
        }

         void showNotification(Context context, boolean ongoing, String ticker, String title, String content) {
       
            PendingIntent contentIntent = getPendingIntent(context);

            // Uses the helper's icon and stamps the notification with the current time.
            Notification notification = new Notification(mIcon, ticker, System.currentTimeMillis());
            notification.setLatestEventInfo(mContext, title, content, contentIntent);

            // Ongoing notifications cannot be swiped away or cleared, while final ones disappear
            // once the user taps them.
            if (ongoing) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            }
            else {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
                

            mNotificationManager.notify(mId, notification);
        }

         /**
          * Builds the notification from the progress_notification layout. The bar is determinate
          * with the given max and progress, text goes into title and subtext into subtitle.
          */
         void showProgressNotification(Context context,String ticker, String text, String subtext, int progress, int max) {
            String packageName  = context.getApplicationContext().getPackageName();

            // Using RemoteViews to bind custom layouts into Notification
            RemoteViews contentView = new RemoteViews(packageName, R.layout.progress_notification);
            contentView.setProgressBar(R.id.progress_bar, max, progress, false);
            contentView.setImageViewResource(R.id.image, mIcon);
            contentView.setTextViewText(R.id.title, text);
            contentView.setTextViewText(R.id.subtitle, subtext);

            PendingIntent contentIntent = getPendingIntent(context);

            Notification notification = new Notification(mIcon, ticker, System.currentTimeMillis());
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;

            // Progress stays ongoing and cannot be cleared until a final notification replaces it
            // or INITIALIZED cancels it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            
            mNotificationManager.notify(mId, notification);
        }

        private void clearNotification() {
            mNotificationManager.cancel(mId);
        }

        /**
         * Request code 0 with a fixed intent gives one shared PendingIntent per target.
         * CANCEL_CURRENT recreates the activity one on each call, while UPDATE_CURRENT reuses the
         * broadcast one.
         */
        private PendingIntent getPendingIntent(Context context) {
            String packageName;
            PendingIntent result;

            packageName = context.getApplicationContext().getPackageName();
            if (mClass != null) {
                Intent notificationIntent = new Intent(context, mClass);
                result = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }else if(mBcastAction != null){
                Intent notificationIntent = new Intent(mBcastAction);
                // Adds the package name as a category, so only receivers whose filter lists this
                // category match the broadcast.
                notificationIntent.addCategory(packageName);
                result = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }else {
                log.warning("Can't setup notification intent.");
                // With neither target set, the notification is posted without a tap action.
                result = null;
            }

            return result;
        }

    }
    
}
