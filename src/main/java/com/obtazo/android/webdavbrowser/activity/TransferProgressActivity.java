/*
 * Lists file transfers from the transfer content provider, newest first, limited to rows whose
 * attributes contain the text visible, and lets the user control each one. initializeAdapter binds
 * a managed cursor to the list through a SimpleCursorAdapter. Its TransferViewBinder turns the
 * status, direction and size columns into text, an icon and a progress display. Tapping a row
 * opens its context menu: onCreateContextMenu reads that transfer's status, disables actions that
 * do not apply, and attaches an intent from createIntentForMenuItem to the rest.
 * onContextItemSelected sends that intent to TransferService, and the options menu sends the same
 * service a delete request without a URI.
 */
package com.obtazo.android.webdavbrowser.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.TransferService;
import com.obtazo.android.webdavbrowser.provider.TransferContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists active file transfers and their current state and progress.
 */
public class TransferProgressActivity extends BaseActivity
{
    /**
     * Data-binder for the progress listing.
     */
    public class TransferViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        /**
         * Called by the adapter for each mapped column of a row, with columnIndex pointing at the
         * column mapped to this view. Returning true means the view was handled here, and false
         * leaves it to the adapter's default binding. The status column is read by name for every
         * view, so the cursor's projection must include it.
         */
        @Override
        public boolean setViewValue(View view, final Cursor cursor, final int columnIndex)
        {
            String textValue = null;
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            if (view.getId() == R.id.title)
            {
                textValue = cursor.getString(columnIndex);
            }
            else if (view.getId() == R.id.icon)
            {
                final ImageView icon = (ImageView)view;
                if (icon != null)
                {
                    // The drawable comes from TransferContract.TransferHelper.fixResId, given the
                    // direction value and a default drawable. No text is set for this view.
                    icon.setImageResource(TransferContract.TransferHelper.fixResId(cursor.getInt(columnIndex), android.R.drawable.stat_sys_download_done));
                }
            }
            else if (view.getId() == R.id.status)
            {
                textValue = getTextStatus(cursor, columnIndex);
            }
            else if (view.getId() == R.id.progress)
            {
                // For the progress view the mapped column is size_saved. The percentage is rounded
                // down, e.g. 512 of 2048 bytes gives 25, and a total of zero leaves it at 0.
                long sizeSaved = cursor.getLong(columnIndex);
                long sizeTotal = cursor.getLong(cursor.getColumnIndex("size_total"));
                int percent = 0;
                if (sizeTotal != 0)
                {
                    percent = (int)(sizeSaved / (double)sizeTotal * 100);
                }
                // progress is only shown while the transfer is running
                if (status == 1)
                {
                    view.setVisibility(View.VISIBLE);
                }
                else
                {
                    view.setVisibility(View.GONE);
                }
                
                // The progress view is a container holding the bar and the text. view is then
                // switched to the text child so that the shared text step below writes the byte
                // count there.
                final ProgressBar bar = (ProgressBar)view.findViewById(R.id.progress_bar);
                if (bar != null)
                {
                    bar.setProgress(percent);
                }
                final TextView progressText = (TextView)view.findViewById(R.id.progress_text);
                textValue = getTextBytes(sizeSaved, sizeTotal);
                view = progressText;
            }
            else
            {
                return false;
            }
    
            // Views for which no text was produced, such as the icon or a status with no
            // description, keep their current text.
            if (textValue != null)
            {
                final TextView text = (TextView)view;
                if (text != null)
                {
                    text.setText(textValue);
                    // canceled, finished and failed transfers are shown disabled
                    if (status == 4
                            || status == 5
                            || status == 6)
                    {
                        text.setEnabled(false);
                    }
                    else
                    {
                        text.setEnabled(true);
                    }
                }
            }
    
            return true;
        }


        /**
         * Returns text with formatted total and bytes saved.
         * 
         * @param sizeSaved
         *            bytes transferred until now.
         * @param sizeTotal
         *            total size of the file.
         * @return String with the current transfer state.
         */
        private String getTextBytes(final long sizeSaved, final long sizeTotal)
        {
            return String.format(getString(R.string.connectbrowserlib_transfer_bytes), 
                    Formatter.formatFileSize(TransferProgressActivity.this, sizeSaved),
                    Formatter.formatFileSize(TransferProgressActivity.this, sizeTotal));
        }


        /**
         * Returns a textual status description.
         * @param cursor Cursor to retrieve other values from.
         * @param columnIndex Index to the status column.
         * 
         * @return String with a header in formatted state, otherwise <code>null</code>.
         */
        private String getTextStatus(final Cursor cursor, final int columnIndex)
        {
            String text = null;
            int resId = 0;
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            long sizeTotal = cursor.getLong(cursor.getColumnIndex("size_total"));
            int status = cursor.getInt(columnIndex);
            
            // Running transfers show an estimate of the time left and finished ones show their
            // total size. The other listed states get a fixed string chosen by direction, and an
            // unlisted status leaves text null.
            switch (status)
            {
            case 1: // running
            {
                long sizeSaved = cursor.getLong(cursor.getColumnIndex("size_saved"));
                long durationRunning = cursor.getLong(cursor.getColumnIndex("duration"));
                long remaining = 0;
                // Remaining time assumes a constant rate: with 10000 ms elapsed and 250 of 1000
                // bytes saved, the total comes to 40000 ms and 30 seconds remain. With nothing
                // saved the estimate stays 0, which avoids dividing by zero. The result is in
                // seconds because DateUtils.formatElapsedTime expects seconds.
                if (sizeSaved != 0)
                {
                    long durationTotal = durationRunning * sizeTotal / sizeSaved;
                    remaining = (durationTotal - durationRunning) / 1000;
                }
                int formatResId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_downloading_remain);
                text = String.format(getString(formatResId), DateUtils.formatElapsedTime(remaining));
                break;
            }
            case 2: // pending
                resId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_pending);
                break;
            case 3: // paused
                resId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_paused);
                break;
            case 4: // canceled
                resId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_canceled);
                break;
            case 5: // finished
            {
                int formatResId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_finished_download);
                text = String.format(getString(formatResId), Formatter.formatFileSize(TransferProgressActivity.this, sizeTotal));
                break;
            }
            case 6: // failed
                resId = TransferContract.TransferHelper.fixResId(direction, R.string.connectbrowserlib_transfer_failed);
                break;
            }
            
            // Only the fixed-string cases set resId. The running and finished cases have already
            // built their text and leave resId at 0.
            if (resId > 0)
            {
                text = getString(resId);
            }
            
            return text;
        }
    }

    private static final int MENU_CLEAR = Menu.FIRST + 1;

    private static final String LOG_TAG = TransferProgressActivity.class.getSimpleName();
    private ListView viewList = null;


    /**
     * Requests a title and sets title data.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requested after super.onCreate but still before setContentView, which the feature
        // request requires.
        final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.transfer_progress);

        if (customTitleSupported)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }

        TextView title = (TextView)findViewById(R.id.title);
        if (title != null)
        {
            title.setText(R.string.connectbrowserlib_app_name);
        }

        ImageView icon = (ImageView)findViewById(R.id.icon);
        if (icon != null)
        {
            icon.setImageResource(R.drawable.browser_app_icon);
        }

        viewList = (ListView)findViewById(R.id.list);
        // android.R.id.empty is shown in place of the list while there are no rows.
        viewList.setEmptyView(findViewById(android.R.id.empty));
        registerForContextMenu(viewList);
        // A plain tap opens the same context menu as a long press.
        viewList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d(LOG_TAG, "View with ID " + id + " was clicked");
                // child views are indexed relative to the first visible item
                final View v = parent.getChildAt(position - parent.getFirstVisiblePosition());
                if (v != null)
                {
                    v.showContextMenu();
                }
            }
        });
        
        initializeAdapter();
    }


    /**
     * Creates menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.connectbrowserlib_transfer_menu_clear);
        item.setIcon(android.R.drawable.ic_menu_delete);

        return true;
    }


    /**
     * Creates the context menu items and sets an URI as data to an item,
     * that describes one download entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_transfer, menu);

        // The row id from the adapter becomes the item URI. It is used both for the status lookup
        // and as the data of each action intent.
        Uri uri = ContentUris.withAppendedId(TransferContract.Transfer.getContentUri(), adapterMenuInfo.id);
        
        String[] cols = new String[] { "status" };
        Cursor cursor = null;
        int status = 0;
        // A missing row, a null cursor or a rejected URI leaves status at 0, which falls to the
        // default case below and disables every action.
        try
        {
            cursor = getContentResolver().query(uri, cols, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                status = cursor.getInt(0);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.w(LOG_TAG, "Failed to retrieve content for URI: " + uri.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        Log.d(LOG_TAG, "Create context menu for " + uri + " with status " + status);
        
        // menu items that are disabled for the current status
        List<Integer> allowedActions = new ArrayList<Integer>();

        // For example, a paused transfer (3) disables Pause and Delete and keeps Cancel and
        // Resume. Running or pending ones disable Resume and Delete, and ended ones keep only
        // Delete.
        switch (status)
        {
        case 1: // running
        case 2: // pending
            allowedActions.add(R.id.resume);
            allowedActions.add(R.id.delete);
            break;
        case 3: // paused
            allowedActions.add(R.id.pause);
            allowedActions.add(R.id.delete);
            break;
        case 4: // canceled
        case 5: // finished
        case 6: // failed
            allowedActions.add(R.id.resume);
            allowedActions.add(R.id.cancel);
            allowedActions.add(R.id.pause);
            break;
        default:
            allowedActions.add(R.id.cancel);
            allowedActions.add(R.id.pause);
            allowedActions.add(R.id.resume);
            allowedActions.add(R.id.delete);
        }
        
        for (int i = 0; i < menu.size(); i++)
        {
            final MenuItem item = menu.getItem(i);
            // Items found in the list are disabled, and only enabled items receive an intent from
            // createIntentForMenuItem.
            final boolean enabled = !allowedActions.contains(item.getItemId());
            item.setEnabled(enabled);
            if (enabled)
            {
                item.setIntent(createIntentForMenuItem(item.getItemId(), uri));
            }
        }
    }


    /**
     * Start feature that corresponds to pressed menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case MENU_CLEAR:
            // This intent carries no data URI, unlike the per-row delete, so TransferService
            // receives the delete action without a specific transfer.
            Intent intent = new Intent("com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_DELETE", null, this, TransferService.class);
            startService(intent);
            handled = true;
            break;
        }

        return handled;
    }


    /**
     * Start feature that corresponds to pressed context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        Log.d(LOG_TAG, "Context menu item " + item.getTitle() + " selected");
        // The intent was attached in onCreateContextMenu. Items without one are reported as
        // unhandled, so default processing continues.
        intent = item.getIntent();
        if (intent != null)
        {
            startService(intent);
            return true;
        }
        return false;
    }


    /**
     * Initializes a new adapter with matching projections and Uri's.
     */
    private void initializeAdapter()
    {
        // _id is required by the cursor adapter. direction, size_total and duration are read by
        // name inside TransferViewBinder, so they must stay in the projection even where no view
        // is mapped to them.
        final String[] projection = { "_id", "title", "status", "direction", "size_saved", "size_total", "duration" };
        final String[] selectionArgs = new String[] { "%visible%" };
        Cursor cursor = null;
        try
        {
            // managedQuery ties the cursor's lifecycle to the activity. The LIKE pattern matches
            // any attributes value containing visible, and date_added DESC puts the newest rows
            // first.
            cursor = managedQuery(TransferContract.Transfer.getContentUri(), projection, "attributes LIKE ?", selectionArgs, "date_added DESC");
        }
        catch (IllegalArgumentException e)
        {
            Log.w(LOG_TAG, "Failed to get cursor from transfer content provider");
        }

        // If the query failed, the list gets no adapter.
        if (cursor != null)
        {
            if (viewList != null)
            {
                // Each column in from fills the view at the same position in to: title to the
                // title, direction to the icon, status to the status text and size_saved to the
                // progress container.
                final String[] from = new String[] { "title", "direction", "status", "size_saved" };
                final int[] to = new int[] { R.id.title, R.id.icon, R.id.status, R.id.progress };

                SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.transfer_progress_item, cursor, from, to);
                adapter.setViewBinder(new TransferViewBinder());
                viewList.setAdapter(adapter);
            }
        }
    }


    /**
     * Builds an explicit intent to TransferService with the transfer URI as data. Cancel and pause
     * share the stop action and differ only in the status extra, 4 or 3, while resume and delete
     * carry an empty bundle. An unknown menu id yields null, which leaves that item without an
     * intent.
     */
    private Intent createIntentForMenuItem(final int menuId, final Uri uri)
    {
        Intent i = null;
        final Bundle extras = new Bundle();
        String action = null;
        if (menuId == R.id.cancel)
        {
            extras.putInt("status", 4);
            action = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_STOP";
        }
        else if (menuId == R.id.pause)
        {
            extras.putInt("status", 3);
            action = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_STOP";
        }
        else if (menuId == R.id.resume)
        {
            action = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_START";
        }
        else if (menuId == R.id.delete)
        {
            action = "com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_DELETE";
        }
    
        if (!TextUtils.isEmpty(action))
        {
            i = new Intent(action, uri, this, TransferService.class);
            i.putExtras(extras);
        }

        return i;
    }
}
