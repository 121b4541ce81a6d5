/*
 * Runs the app's start screen: after showing the EULA it sets up a custom title and three buttons,
 * two opening the backup or restore choosers and one showing an info dialog. Below them it lists
 * up to five readable backups, built on a worker thread and posted back to the UI thread. A
 * FileObserver on the backup directory reruns that listing whenever a file is created or deleted
 * there. onResume starts the observer and refreshes, and onPause interrupts the worker and stops
 * the observer, so the listing is kept current only while the screen is in front.
 */
package com.obtazo.android.backupapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.util.BackupFile;
import com.obtazo.android.backupapp.R;
import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.common.ui.Eula;

import java.io.File;
import java.io.IOException;

/**
 * Main activity
 * 
 */
public class BackupRestoreMainActivity extends BaseActivity {

    private static final int ID_DIALOG_INFO = 1;

    /**
     * Holds the worker that builds the backup list; refreshLatestBackups checks it so that at most
     * one such worker runs at a time.
     */
    private Thread mUpdateThread = null;

    private FileObserver mFileObserver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Eula.show(this);

        // Window features must be requested before setContentView; the returned flag decides
        // whether the custom title layout can be installed.
        boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.backup_main);
        if (hasCustomTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }

        final TextView titleText = (TextView) findViewById(R.id.title);
        final ImageView icon = (ImageView) findViewById(R.id.icon);
        titleText.setText(R.string.backup_app_name);
        icon.setImageResource(R.drawable.backup_app_icon);

        ((Button) findViewById(R.id.btn_start_backup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent intent = new Intent(BackupRestoreMainActivity.this, ChooseCreateBackupActivity.class);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.btn_start_restore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent intent = new Intent(BackupRestoreMainActivity.this, ChooseRestoreBackupActivity.class);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.btn_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDialog(ID_DIALOG_INFO);
            }
        });

        // Created once here but watches only between onResume and onPause.
        mFileObserver = new FileObserver(BackupFile.getBackupDirectoryPath(this), FileObserver.CREATE
                | FileObserver.DELETE) {

            @Override
            public void onEvent(int event, String path) {

                // FileObserver calls onEvent on its own thread, and refreshLatestBackups touches
                // views and mUpdateThread, so the call is moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        refreshLatestBackups();
                    }
                });
            }
        };
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_DIALOG_INFO: {
                // The info text is a format string filled with the app name and parsed as HTML;
                // the OK button has no action, since AlertDialog dismisses itself on button
                // clicks.
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.backup_app_icon)
                        .setTitle(R.string.backup_app_name)
                        .setMessage(
                                Html.fromHtml(String.format(getResources().getString(R.string.txt_info),
                                        getString(R.string.backup_app_name))))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Watching starts before the refresh, so a file created during the listing still triggers
        // another refresh.
        mFileObserver.startWatching();

        refreshLatestBackups();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The worker is asked to stop when the screen leaves the front; its UI update is still
        // skipped only if the activity is finishing.
        if (mUpdateThread != null) {
            mUpdateThread.interrupt();
        }

        mFileObserver.stopWatching();
    }

    private void refreshLatestBackups() {
        final TextView latestBackupsView = (TextView) findViewById(R.id.latest_backups);
        // Hidden until the worker posts new text, which then fades the view back in.
        latestBackupsView.setVisibility(View.GONE);

        // If a worker is still running, no second one starts; the running one shows the list it
        // builds from its own earlier listing.
        if (mUpdateThread == null || !mUpdateThread.isAlive()) {
            mUpdateThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    final StringBuffer latestBackups =
                            new StringBuffer(getResources().getString(
                                    R.string.txt_latest_backups));

                    // Entries appear in the order listBackupFiles returns; a null result is
                    // treated like an empty directory.
                    final File[] backups = BackupFile.listBackupFiles(BackupRestoreMainActivity.this);
                    boolean hasAtLeastOneValidBackup = false;
                    if (backups != null) {
                        final String latestBackupsItem = getResources().getString(R.string.txt_latest_backups_item);
                        int backupCount = 0;

                        for (File latestBackup : backups) {
                            BackupInfo backupInfo = null;
                            try {
                                backupInfo = BackupFile.parseBackupFileHeader(latestBackup);
                                // a file without a header is no valid backup either
                                if (backupInfo == null) {
                                    // Files that parse without error but yield no header are
                                    // skipped and do not count toward the five.
                                    continue;
                                }
                                hasAtLeastOneValidBackup = true;

                                // Each item fills the txt_latest_backups_item format with the
                                // backup's timestamp and title, appended after the header text.
                                latestBackups.append(String.format(latestBackupsItem, backupInfo.timestamp, backupInfo.title));
                                backupCount++;

                                // At most five entries: after the fifth valid file the loop stops,
                                // even if more files remain.
                                if (backupCount == 5) {
                                    break;
                                }
                            } catch (IOException e) {
                                // skip unreadable backup files
                            } catch (BackupException e) {
                                // skip invalid backup files
                            }
                        }
                    }

                    // With no valid backup, the message depends on whether external storage is
                    // available, so an absent card is not reported as an empty list.
                    if (!hasAtLeastOneValidBackup) {
                        if (BackupFile.isExternalStorageAvailable(false)) {
                            latestBackups.append(getResources().getString(R.string.txt_latest_backups_none));
                        } else {
                            latestBackups.append(getResources().getString(
                                    R.string.txt_latest_backups_no_sdcard));
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The worker can finish after the user has left, so the view is
                                // updated only while the activity is not finishing.
                                if (!isFinishing()) {
                                    latestBackupsView.setText(Html.fromHtml(latestBackups.toString()));
                                    latestBackupsView.setVisibility(View.VISIBLE);
                                    latestBackupsView.setCompoundDrawables(null, null, null, null);

                                    Animation fadeIn = AnimationUtils.loadAnimation(BackupRestoreMainActivity.this,
                                            android.R.anim.fade_in);
                                    latestBackupsView.startAnimation(fadeIn);
                                }
                            } catch (Exception e) {
                                // Do nothing if activity got removed in between...
                            }
                        }
                    });
                }
            });
            mUpdateThread.start();
        }
    }
}
