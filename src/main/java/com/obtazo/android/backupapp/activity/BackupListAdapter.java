/*
 * Feeds a list view with the backup files in the backup directory, optionally preceded by an "add
 * new" row at position 0. A row first shows only the file name; the first time a file's row is
 * drawn, an AsyncTask parses its header off the UI thread, stores the result in a map keyed by
 * file name and triggers a redraw that shows title and date. The file array and the map sit
 * together in BackupFileInfos, which the owning activity can hand back through
 * onRetainNonConfigurationInstance and the constructor so parsed headers survive a configuration
 * change. refreshDirectory re-reads the directory and drops every cached header.
 */
package com.obtazo.android.backupapp.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.util.BackupFile;
import com.obtazo.android.backupapp.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.logging.Logger;

public class BackupListAdapter extends BaseAdapter {

    private Logger log = Logger.getLogger(getClass().getSimpleName());

    /**
     * Used to post parse results onto the UI thread.
     */
    private Activity mActivity;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final String mDateFormat;

    /**
     * Position of the "add new" row when mAddNew is set.
     */
    public static final int ITEMID_ADD_NEW = 0;

    private final boolean mAddNew;
    private final Drawable mDrawableAddNew;

    /**
     * All list state; replaced wholesale by a retained instance.
     */
    private BackupFileInfos mFileInfos = new BackupFileInfos();

    public BackupListAdapter(Activity activity, Object retainedInstance, boolean addNew) {
        mActivity = activity;

        mContext = activity.getApplicationContext();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mAddNew = addNew;
        mDrawableAddNew = mContext.getResources().getDrawable(R.drawable.icon_add);

        mDateFormat = mContext.getResources().getString(R.string.date_format);

        // The retained object must come from onRetainNonConfigurationInstance, since it is cast
        // straight to BackupFileInfos.
        if (retainedInstance != null) {
            mFileInfos = (BackupFileInfos) retainedInstance;
        } else {
            mFileInfos.mBackupFiles = BackupFile.listBackupFiles(mContext);
        }
    }

    public Object onRetainNonConfigurationInstance() {
        return mFileInfos;
    }

    @Override
    public int getCount() {
        // Example: three files with the "add new" row give 4 rows; a null file array gives 1 row,
        // or 0 without it.
        return mFileInfos.mBackupFiles != null ? mFileInfos.mBackupFiles.length + (mAddNew ? 1 : 0) : (mAddNew ? 1 : 0);
    }

    @Override
    public File getItem(int position) {
        if (mAddNew && position == ITEMID_ADD_NEW) {
            return null;
        }

        // Positions shift by one when the "add new" row is shown: position 1 then maps to file
        // index 0.
        return mFileInfos.mBackupFiles[position - (mAddNew ? 1 : 0)];
    }

    @Override
    public long getItemId(int position) {

        // The "add new" row therefore has id ITEMID_ADD_NEW when enabled.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        // A recycled row is reused as is, so every branch below resets the title icon and the date
        // visibility.
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.backup_list_file_item, null);
        }

        updateListItem(rowView, position);

        return rowView;
    }

    protected void updateListItem(View listItem, int position) {
        final TextView title = (TextView) listItem.findViewById(R.id.title);
        final TextView date = (TextView) listItem.findViewById(R.id.date);

        if (mAddNew && position == ITEMID_ADD_NEW) {
            title.setText(R.string.btn_add_new);
            title.setCompoundDrawablesWithIntrinsicBounds(mDrawableAddNew, null, null, null);
            date.setVisibility(View.GONE);
        } else {
            final File file = getItem(position);
            final String filename = file.getName();

            // Each file name is in one of three states: absent (no parse requested), mapped to
            // null (parse pending or failed), or mapped to a parsed BackupInfo.
            if (mFileInfos.mBackupInfoMap.containsKey(filename)) {
                final BackupInfo backupInfo = mFileInfos.mBackupInfoMap.get(filename);

                if (backupInfo != null) {
                    title.setText(backupInfo.title);
                    title.setCompoundDrawables(null, null, null, null);
                    date.setText(DateFormat.format(mDateFormat, backupInfo.timestamp));
                    date.setVisibility(View.VISIBLE);
                } else {
                    // A null entry shows the invalid-file text, both while a parse is still
                    // pending and after it failed.
                    title.setText(filename);
                    title.setCompoundDrawables(null, null, null, null);
                    date.setText(R.string.txt_invalid_backup_file);
                    date.setVisibility(View.VISIBLE);
                }
            } else {
                title.setText(filename);
                title.setCompoundDrawables(null, null, null, null);
                // INVISIBLE rather than GONE keeps the row height equal to parsed rows.
                date.setVisibility(View.INVISIBLE);

                if (!mFileInfos.mBackupInfoMap.containsKey(filename)) {
                    // mark as pending so the header is parsed only once
                    mFileInfos.mBackupInfoMap.put(filename, null);

                    // The weak reference keeps a running task from holding the adapter alive.
                    UpdateFileInfoTask task = new UpdateFileInfoTask(new WeakReference<BackupListAdapter>(this), file);
                    task.execute((Void) null);
                }
            }
        }
    }

    public void refreshDirectory() {
        mFileInfos.mBackupFiles = BackupFile.listBackupFiles(mContext);
        // Clearing the map makes every header parse again on the next draw.
        mFileInfos.mBackupInfoMap.clear();

        notifyDataSetChanged();
    }

    /**
     * Map writes and notifyDataSetChanged run on the UI thread, the same thread on which getView
     * reads the map.
     */
    private void UpdateFileInfo(final String filename, final BackupInfo backupInfo) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mFileInfos.mBackupInfoMap.put(filename, backupInfo);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    log.warning("Failed to update file info: " + filename);
                }
            }
        });

    }

    /**
     * Bundles the file list and the header cache so both can be retained as one object.
     */
    private static class BackupFileInfos {
        private File[] mBackupFiles;
        private HashMap<String, BackupInfo> mBackupInfoMap = new HashMap<String, BackupInfo>();

    }

    private static class UpdateFileInfoTask extends AsyncTask<Void, Void, BackupInfo> {

        public UpdateFileInfoTask(WeakReference<BackupListAdapter> adapter, File file) {
            mAdapter = adapter;
            mFile = file;
        }

        private WeakReference<BackupListAdapter> mAdapter;
        private File mFile;

        @Override
        protected BackupInfo doInBackground(Void... params) {
            // Any parse exception yields null, which the adapter records and shows as an invalid
            // file.
            BackupInfo info = null;
            try {
                info = BackupFile.parseBackupFileHeader(mFile);
            } catch (Exception e) {

            }
            return info;
        }

        @Override
        protected void onPostExecute(BackupInfo info) {
            // The adapter may already be garbage collected by the time the task finishes; the
            // result is then dropped.
            BackupListAdapter adapter = mAdapter.get();
            if (adapter != null) {
                adapter.UpdateFileInfo(mFile.getName(), info);
            }

        }

    }
}
