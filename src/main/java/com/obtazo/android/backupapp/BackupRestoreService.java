/*
 * Concrete service that inherits all behavior from AbstractBackupRestoreService unchanged.
 */
package com.obtazo.android.backupapp;

import com.obtazo.android.backup.service.AbstractBackupRestoreService;

public class BackupRestoreService extends AbstractBackupRestoreService{

}
