/*
 * Browses a WebDAV server, running Sardine requests in AsyncTasks and showing each folder in one
 * of two ListViews inside a ViewFlipper, which alternate on every update. InstanceState keeps a
 * stack of visited URIs with cached listings across configuration changes; onCreate picks the
 * start URI, builds the Sardine client and calls browseUpdate. BrowserUpdateTask fetches and sorts
 * a folder, updates the stack, flips the lists and starts MonitorChangesTask, which polls the
 * folder's ctag and triggers browseRefresh once changes settle. Files play through the connection
 * service's proxy or open after download, and LoadThumbnailsTask drains a queue of thumbnail jobs.
 */
package com.obtazo.android.webdavbrowser.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;
import com.googlecode.sardine.util.SardineException;
import com.googlecode.sardine.util.SardineUtil;
import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.webdavbrowser.ConnectionBinder;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.HttpClientContext;
import com.obtazo.android.webdavbrowser.MediaFileHelper;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.TransferManager;
import com.obtazo.android.webdavbrowser.TransferService;
import com.obtazo.android.webdavbrowser.view.ServerStatusView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.http.impl.cookie.DateUtils;

/**
 * Lists folders and files on the media server.
 */
public class FileBrowserActivity extends BaseActivity implements OnItemClickListener, OnItemLongClickListener
{
    // DEBUG LOG
    private static final String LOG_TAG = FileBrowserActivity.class.getSimpleName();

    // INPUT PARAMETERS
    public static final String EXTRA_URI = "uri";
    /**
     * Folder path appended to the server root when no explicit URI is given. onCreate adds a
     * trailing slash first, so "music" and "music/" both give root plus "music/".
     */
    public static final String EXTRA_FOLDER = "folder";
    /**
     * Required extra; without it onCreate finishes with RESULT_CANCELED. Its value becomes
     * mServerRoot, the base for root detection, the recently added entry and the thumbnail and
     * transcode URIs.
     */
    public static final String EXTRA_SERVER_ROOT = "server_root";
    public static final String EXTRA_SERVER_DEVICE_ID = "server_device_id";
    /**
     * Read as a boolean that defaults to false and stored in ServerDevice.mRequiresEncoding.
     */
    public static final String EXTRA_SERVER_REQUIRES_ENCODING = "server_req_encode";

    // MENU
    private static final int MENU_PREFERENCES = 2;
    /**
     * Option menu and context menu ids share one number space, because onOptionsItemSelected and
     * onContextItemSelected dispatch on these values, so they must stay distinct.
     */
    private static final int MENU_LOGOUT = 3;
    private static final int MENU_REFRESH = 4;
    private static final int MENU_UPLOAD = 5;
    private static final int MENU_ACCOUNT = 6;
    private static final int MENU_OPEN_ITEM = 7;
    private static final int MENU_DOWNLOAD_ITEM = 8;
    private static final int MENU_SHARE_ITEM = 9;
    private static final int MENU_DELETE_ITEM = 10;
    private static final int MENU_DEVICE = 11;

    // ERRORS
    private static final int ERROR_TIMEOUT = 1;
    /**
     * Error kinds for showErrorScreen(int). showErrorScreen(Throwable) maps exceptions onto them,
     * and a value its switch does not match gets the internal error text.
     */
    private static final int ERROR_UNAUTHORIZED = 2;
    private static final int ERROR_INTERNAL = 3;
    private static final int ERROR_NOT_FOUND = 4;

    // DATE (in minutes)
    private static final int HOUR = 60;
    /**
     * Units are minutes so getView can compare elapsed minutes directly: DAY is 1440, WEEK 10080,
     * MONTH 40320 (28 days) and YEAR 525600.
     */
    private static final int DAY = 24 * HOUR;
    private static final int WEEK = 7 * DAY;
    private static final int MONTH = 28 * DAY;
    private static final int YEAR = 365 * DAY;

    // SIZE
    private static final int KILOBYTE = 1024;
    /**
     * GIGABYTE is 1073741824, which still fits in an int. formatSize compares a long size against
     * these values, so they widen without loss.
     */
    private static final int MEGABYTE = KILOBYTE * 1024;
    private static final int GIGABYTE = MEGABYTE * 1024;

    // ACTIVITIES
    private static final int RESULT_UPLOAD = Activity.RESULT_FIRST_USER;

    /**
     * Preserves state on configuration changes.
     */
    private InstanceState mInstanceState;

    /**
     * Shows WAITING...
     */
    View mWaitScreen;

    /**
     * Shows EMPTY...
     */
    View mEmptyView;

    /**
     * Shows error messages,
     */
    ViewGroup mErrorScreen;
    /**
     * showErrorScreen replaces the retry button's listener every time it runs, so what retry does
     * depends on the last error shown.
     */
    TextView mErrorText;
    Button mBtnErrorRetry;
    Button mBtnErrorAbort;

    /**
     * Flips inbetween two FileListViews.
     */
    ViewFlipper mViewFlipper;
    /**
     * The hidden list receives new data and the flipper then switches to it, so the animation
     * slides between old and new contents. mCurrentListView is the list filled last, and menus and
     * clicks read their items from it.
     */
    ListView[] mListView;
    ListView mCurrentListView;

    /**
     * Shows server/device name and connection status.
     */
    ServerStatusView mServerStatusView;

    /**
     * Task updates browser content.
     */
    AsyncTask<?, ?, ?> mBrowserUpdateTask;

    /**
     * Task monitors changes of folders.
     */
    AsyncTask<?, ?, ?> mMonitorChangesTask;

    /**
     * Queues thumbnail images for loading.
     */
    Queue<Pair<ViewBinder, String>> mThumbnailQueue;
    /**
     * Worker that drains mThumbnailQueue. queueThumbnail replaces it with a new task when it is
     * null, cancelled or finished.
     */
    LoadThumbnailsTask mLoadThumbnailsTask;

    /**
     * Remote server root uri.
     */
    String mServerRoot;

    /**
     * Receives transfer status updates.
     */
    BroadcastReceiver mTransferManagerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onResume, when the filter builds, and unregistered in onPause, so
            // transfer updates arrive only while the activity is in the foreground.
            onReceiveBroadcast(context, intent);
        }
    };

    /**
     * Built by initWebDav from the application's HTTP client and context. Every background task
     * uses it, so it must be set before browseUpdate runs.
     */
    Sardine mSardine;

    /**
     * Wraps the connection service. onMenuOpenItem asks it for proxy stream URLs, so the binding
     * started in onCreate must be in place by then.
     */
    ConnectionBinder mBinder = null;

    /**
     * File to open once its download has finished.
     */
    OpenSchedule mScheduledFileForOpening = null;

    /**
     * Remembers a file whose download started because no viewer accepted its stream.
     * onReceiveBroadcast compares finished downloads against url by prefix, opens the file using
     * mimetype, then clears the schedule.
     */
    class OpenSchedule
    {
        String url;

        String mimetype;

    }

    /**
     * Update styles for BrowserUpdateTask: REFRESH reloads the stack top, IN pushes a new URI, and
     * OUT shows the new top after a pop.
     */
    private static final int UPDATE_REFRESH = 0;
    private static final int UPDATE_IN = 1;
    private static final int UPDATE_OUT = 2;

    /**
     * Animation ids reuse the update style values, so a style can be passed where an animation is
     * expected. onPostExecute still maps one onto the other explicitly.
     */
    private static final int ANIMATE_NONE = UPDATE_REFRESH;
    private static final int ANIMATE_IN = UPDATE_IN;
    private static final int ANIMATE_OUT = UPDATE_OUT;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reuses the stack retained across a configuration change. On a fresh start this is null
        // and an empty state is created.
        mInstanceState = (InstanceState) getLastNonConfigurationInstance();
        if (mInstanceState == null)
            mInstanceState = new InstanceState();

        // Initiate binder class
        mBinder = new ConnectionBinder(this);

        // The custom title must be requested before setContentView. The title layout is applied
        // only if that request succeeded.
        boolean result = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.browse_files);

        if (result)
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        }

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);

        title.setText(R.string.connectbrowserlib_app_name);
        icon.setImageResource(R.drawable.browser_app_icon);

        // Must exist before initListView attaches adapters, because getView queues thumbnails into
        // it.
        mThumbnailQueue = new LinkedList<Pair<ViewBinder, String>>();

        mWaitScreen = findViewById(R.id.wait);
        mEmptyView = findViewById(R.id.empty);

        mServerStatusView = (ServerStatusView) findViewById(R.id.status_bar);
        // Passes the status bar state that onStop saved into the retained state, or null on a
        // first start.
        mServerStatusView.onCreate(this, null, mInstanceState.mStatusBarInstanceState);

        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);

        // Index 0 is shown first. getForegroundListViewIndex and getBackgroundListViewIndex rely
        // on the flipper's child order matching these indexes.
        mListView = new ListView[2];
        mListView[0] = (ListView) findViewById(R.id.list1);
        mListView[1] = (ListView) findViewById(R.id.list2);

        mCurrentListView = mListView[0];

        initListView(mListView[0]);
        initListView(mListView[1]);

        mViewFlipper.setVisibility(View.VISIBLE);

        mErrorScreen = (ViewGroup) findViewById(R.id.timeout);
        mErrorScreen.setVisibility(View.GONE);

        mErrorText = (TextView) mErrorScreen.findViewById(R.id.error_text);
        mBtnErrorRetry = (Button) mErrorScreen.findViewById(R.id.btn_retry);
        mBtnErrorAbort = (Button) mErrorScreen.findViewById(R.id.btn_abort);

        // Initial retry action. showErrorScreen swaps in another listener depending on the error
        // type.
        mBtnErrorRetry.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                onBtnRetry();
            }
        });

        mBtnErrorAbort.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                onBtnAbort();
            }
        });

        Intent intent = getIntent();

        // A missing extra stays null through ensureTrailingSlash and triggers the exit below.
        mServerRoot = ensureTrailingSlash(getIntent().getStringExtra(EXTRA_SERVER_ROOT));

        if (TextUtils.isEmpty(mServerRoot))
        {
            Log.e(LOG_TAG, "server_root not specificed. Failed to start activity.");
            // Finishing does not stop onCreate, so the return keeps the rest of the setup, which
            // needs a server root, from running.
            exitActivity(Activity.RESULT_CANCELED);
            return;
        }

        // Server requires encoding of all uri resources
        Boolean requiresEncoding = getIntent().getBooleanExtra(EXTRA_SERVER_REQUIRES_ENCODING,
                false);

        String folder = ensureTrailingSlash(intent.getStringExtra(EXTRA_FOLDER));
        String newUrl = ensureTrailingSlash(intent.getStringExtra(EXTRA_URI));
        // The default start is the root, or root plus folder. For example root "/dav/" with folder
        // "music" gives "/dav/music/".
        String uri = mServerRoot;
        if (!TextUtils.isEmpty(folder))
            uri = mServerRoot + folder;

        // URI specified in intent?
        if (!TextUtils.isEmpty(newUrl) && !mInstanceState.isUriAvalable())
        {
            // User intented to switch server URI so we create the state from scratch
            mInstanceState = new InstanceState();
            // A URI in the intent is used only when no stack was retained, so a rotation keeps
            // the navigation history.
            uri = newUrl;
        }
        else if (mInstanceState.isUriAvalable())
        {
            // Recent URI available.
            uri = mInstanceState.getCurrentUri();
        }

        // Start and bind connection service
        mBinder.startAndBindService(null);

        // Written after the state object may have been replaced above, so the state in use carries
        // these device values.
        mInstanceState.mServerDevice.mRequiresEncoding = requiresEncoding;
        mInstanceState.mServerDevice.mServerUri = mServerRoot;
        mInstanceState.mServerDevice.mStartUri = uri;

        // On failure initWebDav finishes the activity and leaves mSardine null, and in that case
        // no browse is started.
        initWebDav();
        if (mSardine == null)
            return;

        if ((mInstanceState.mServerDevice == null) || (mInstanceState.mServerDevice == null))
            Log.e(LOG_TAG, "unexpected");

        // Send browse commando
        browseUpdate(uri, UPDATE_IN);

        // Start download/transfer service in any case.
        startService(new Intent(this, TransferService.class));
    }

    /**
     * State is retained through onRetainNonConfigurationInstance() instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Handed back through getLastNonConfigurationInstance in the next onCreate, so the browse
        // stack and cached listings survive rotation.
        return mInstanceState;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the connection service binding made in onCreate.
        mBinder.unbindService();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mServerStatusView.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(mTransferManagerReceiver);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        IntentFilter filter = null;
        try
        {
            // A filter with a MIME type can throw MalformedMimeTypeException. In that case the
            // filter stays null and the receiver is not registered, so transfer updates are not
            // received.
            filter = new IntentFilter("com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_UPDATE",
                    "vnd.android.cursor.item/vnd.nero.transfer");
        }
        catch (MalformedMimeTypeException e)
        {
            Log.e(LOG_TAG, "Could not register broadcast receiver", e);
        }

        mServerStatusView.onResume();

        if (filter != null)
            registerReceiver(mTransferManagerReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        // cancel(true) interrupts the worker threads. For the monitor this makes its wait throw
        // InterruptedException, which ends its polling loop.
        super.onStop();

        // Stores the status bar state in the retained state, where the next onCreate reads it.
        mServerStatusView.onStop(mInstanceState.mStatusBarInstanceState);

        // Stop browser task
        if (mBrowserUpdateTask != null && mBrowserUpdateTask.getStatus() != Status.FINISHED)
            mBrowserUpdateTask.cancel(true);

        // Stop thumbnails task
        if (mLoadThumbnailsTask != null && mLoadThumbnailsTask.getStatus() != Status.FINISHED)
            mLoadThumbnailsTask.cancel(true);

        // Stop change detection
        if ((mMonitorChangesTask != null) && (mMonitorChangesTask.getStatus() != Status.FINISHED))
            mMonitorChangesTask.cancel(true);
    }

    private void initWebDav()
    {
        try
        {
            // The application context must be an HttpClientContext or the cast fails. Sardine
            // requests then run on the application's HTTP client and context.
            HttpClientContext context = (HttpClientContext) getApplicationContext();
            mSardine = SardineFactory.begin(context.getHttpClient(), context.getHttpContext());
        }
        catch (SardineException e)
        {
            Log.e(LOG_TAG, "Connection Error: " + e.getMessage());
            e.printStackTrace();
            // Finishing here leaves mSardine null, and onCreate checks for that before browsing.
            exitActivity(Activity.RESULT_CANCELED);
        }
    }

    public void initListView(ListView list)
    {
        // Each list has its own adapter. changeListViewContent fills the adapter of whichever list
        // is hidden.
        list.setAdapter(new FileBrowserAdapter());
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        // Both lists share one empty view. The wait screen clears its text so it does not read as
        // empty while a load runs.
        list.setEmptyView(mEmptyView);
        registerForContextMenu(list);
    }

    public void showWaitScreen()
    {
        // Clears the empty text. onPrepareOptionsMenu treats a visible wait screen as busy.
        if (mEmptyView != null)
            if (mEmptyView instanceof TextView)
                ((TextView) mEmptyView).setText(null);

        if (mWaitScreen != null)
            mWaitScreen.setVisibility(View.VISIBLE);
    }

    public void hideWaitScreen()
    {
        // Restores the empty text and removes the busy state used by onPrepareOptionsMenu.
        if (mEmptyView != null)
            if (mEmptyView instanceof TextView)
                ((TextView) mEmptyView).setText(R.string.connectbrowserlib_browse_list_empty);

        if (mWaitScreen != null)
            mWaitScreen.setVisibility(View.GONE);
    }

    public void showErrorScreen(Throwable th)
    {
        // Maps an exception to an error kind. Status 400 to 403 gives unauthorized and 404 gives
        // not found. Other Sardine statuses recurse on the cause, IOException gives timeout, and
        // anything else is internal. For example, a Sardine error with status 500 and an
        // IOException cause shows the timeout text.
        if (th == null)
        {
            // Undefined error
            showErrorScreen(ERROR_INTERNAL);
        }
        else if (th instanceof SardineException)
        {
            SardineException e = (SardineException) th;

            // Authentication error?
            int statusCode = e.getStatusCode();
            if ((statusCode >= 400) && (statusCode <= 403))
            {
                showErrorScreen(ERROR_UNAUTHORIZED);
                return;
            }
            else if (statusCode == 404)
            {
                showErrorScreen(ERROR_NOT_FOUND);
                return;
            }
            else
            {
                // Check root cause
                Throwable cause = th.getCause();
                // A null cause recurses into the null branch and shows the internal error. A cause
                // equal to the exception itself would recurse without end, so that case stops
                // here.
                if (cause == th)
                    showErrorScreen(ERROR_INTERNAL);
                else
                    showErrorScreen(cause);
            }
        }
        else if (th instanceof IOException)
        {
            showErrorScreen(ERROR_TIMEOUT);
        }
        else
        {
            showErrorScreen(ERROR_INTERNAL);
        }
    }

    public void showErrorScreen(int errorType)
    {
        // Hides the lists and the empty view; hideErrorScreen reverses this.
        mViewFlipper.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mErrorScreen.setVisibility(View.VISIBLE);

        if (errorType == ERROR_UNAUTHORIZED)
        {
            mErrorText.setText(Html.fromHtml(getString(R.string.connectbrowserlib_error_unauthorized)));
            // For login errors the retry button logs out and finishes instead of refreshing.
            mBtnErrorRetry.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    onMenuLogout();
                }
            });
        }
        else
        {
            // The default text covers unknown types as well as ERROR_INTERNAL.
            int textId = R.string.connectbrowserlib_error_internal;
            switch (errorType)
            {
                case ERROR_TIMEOUT:
                    textId = R.string.connectbrowserlib_error_timeout;
                    break;
                case ERROR_INTERNAL:
                    textId = R.string.connectbrowserlib_error_internal;
                    break;
                case ERROR_NOT_FOUND:
                    textId = R.string.connectbrowserlib_error_not_found;
                    break;
            }
            mErrorText.setText(Html.fromHtml(getString(textId)));
            mBtnErrorRetry.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    onBtnRetry();
                }
            });
        }
    }

    public void hideErrorScreen()
    {
        mErrorScreen.setVisibility(View.GONE);
        mViewFlipper.setVisibility(View.VISIBLE);
        // The empty view comes back only when the current list has no rows.
        mEmptyView.setVisibility(mCurrentListView.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    // ********************************************************************************************
    // BROWSER
    // ********************************************************************************************
    public boolean browseUpdate(String uri, int animation)
    {
        // Cancels any running browse so only the newest request updates the lists. A cancelled
        // task's onCancelled hides the wait screen only if it is still mBrowserUpdateTask. Because
        // the field is reassigned right after, an old task cannot hide the new task's wait screen.
        Log.d(LOG_TAG, "Trigger update for URI " + uri);

        // Stop running background task
        if (mBrowserUpdateTask != null && mBrowserUpdateTask.getStatus() != Status.FINISHED)
            mBrowserUpdateTask.cancel(true);

        // Start background task
        mBrowserUpdateTask = new BrowserUpdateTask(animation).execute(uri);

        // Return status
        return (mBrowserUpdateTask != null);
    }

    public boolean browseBack()
    {
        // Stop running background task
        if (mBrowserUpdateTask != null && mBrowserUpdateTask.getStatus() != Status.FINISHED)
            mBrowserUpdateTask.cancel(true);

        // We pop the top element
        if (mInstanceState.isPreviousUriAvailable())
        {
            // Pops first so the parent becomes the top. Its cached list lets BrowserUpdateTask
            // skip the server while the entry is still marked updated. With only one entry nothing
            // is popped, and the false result lets onBackPressed finish.
            mInstanceState.popUri();
            browseUpdate(mInstanceState.getCurrentUri(), ANIMATE_OUT);
            return true;
        }

        return false;
    }

    public boolean browseRefresh()
    {
        // Marks the top entry stale so BrowserUpdateTask fetches again instead of returning the
        // cache. With an empty stack it loads the root.
        if (mInstanceState.isUriAvalable())
        {
            mInstanceState.setCurrentResourcesRequireUpdate();
            browseUpdate(mInstanceState.getCurrentUri(), UPDATE_REFRESH);
        }
        else
        {
            browseUpdate(mServerRoot, UPDATE_REFRESH);
        }

        return true;
    }

    /**
     * @return 0 or 1
     */
    protected int getBackgroundListViewIndex()
    {
        // Picks the other child of the two: displayed 0 gives 1, and displayed 1 gives 0.
        return (mViewFlipper.getDisplayedChild() + 1) % 2;
    }

    /**
     * @return 0 or 1
     */
    protected int getForegroundListViewIndex()
    {
        return mViewFlipper.getDisplayedChild();
    }

    protected ListView getBackgroundListView()
    {
        return mListView[getBackgroundListViewIndex()];
    }

    /**
     * Loads the elements into the hidden list view and flips to it.
     * 
     * @param uri
     * @param elements
     */
    protected void changeListViewContent(String uri, List<DavResource> elements, int updateStyle)
    {
        // Fills the hidden list so the visible one stays intact during the flip animation.
        final int activeListViewIndex = getBackgroundListViewIndex();
        mCurrentListView = mListView[activeListViewIndex];
        ((FileBrowserAdapter) mCurrentListView.getAdapter()).setData(uri, elements);

        if (updateStyle != UPDATE_REFRESH)
        {
            // Going back passes true, so the new list enters from the left. Going into a folder
            // makes it enter from the right.
            mViewFlipper.setInAnimation(AnimationUtils.makeInAnimation(this, (updateStyle == ANIMATE_OUT)));
            mViewFlipper.setOutAnimation(AnimationUtils.makeOutAnimation(this, (updateStyle == ANIMATE_OUT)));
        }
        else
        {
            // A refresh swaps the lists without animation.
            mViewFlipper.setInAnimation(null);
            mViewFlipper.setOutAnimation(null);
        }

        mViewFlipper.setDisplayedChild(activeListViewIndex);

        debugViewStatus();
    }

    // ********************************************************************************************
    // DEBUG
    // ********************************************************************************************
    private void debugViewStatus()
    {
        // Logs both adapters after each flip. The foreground one is now the list just filled.
        dumpAdapter("Active view: ", mListView[getForegroundListViewIndex()].getAdapter());
        dumpAdapter("Hidden view: ", mListView[getBackgroundListViewIndex()].getAdapter());
    }

    private void dumpAdapter(String message, ListAdapter adapter)
    {
        // Reads the adapter's private mUri, which is allowed because both classes are members of
        // this activity.
        String uri = ((FileBrowserAdapter) adapter).mUri;
        final int size = adapter.getCount();

        StringBuffer text = new StringBuffer(message);
        text.append("\"");
        text.append(uri);
        text.append("\" (");
        text.append(size);
        text.append(")\n");

        // Uses the adapter's visible count and getItem, so the parent entry at index 0 is not
        // logged.
        for (int i = 0; i < size; ++i)
        {
            DavResource item = (DavResource) adapter.getItem(i);
            String name = (item == null ? null : item.getName());
            String href = (item == null ? null : item.getAbsoluteUrl());

            text.append("\t\"");
            text.append(name);
            text.append("\":");
            text.append(href);
            text.append("\n");
        }

        Log.d(LOG_TAG, text.toString());
    }

    // ********************************************************************************************
    // USER INTERACTION
    // ********************************************************************************************
    @Override
    public void onBackPressed()
    {
        // Back first walks up the browse stack. Only at the first folder does it finish with
        // RESULT_OK.
        if (!browseBack())
            exitActivity(Activity.RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Items are created once. onPrepareOptionsMenu sets their enabled and visible states
        // before each display.
        menu.add(0, MENU_REFRESH, 0, R.string.connectbrowserlib_browse_menu_refresh).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_UPLOAD, 0, R.string.connectbrowserlib_browse_menu_upload).setIcon(
                android.R.drawable.ic_menu_upload);
        menu.add(0, MENU_ACCOUNT, 0, R.string.connectbrowserlib_browse_menu_account).setIcon(
                R.drawable.ic_menu_account_list);
        menu.add(0, MENU_DEVICE, 0, R.string.connectbrowserlib_browse_menu_change_device).setIcon(
                android.R.drawable.ic_menu_myplaces);
        menu.add(0, MENU_PREFERENCES, 0, R.string.connectbrowserlib_browse_menu_preferences).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_LOGOUT, 0, R.string.connectbrowserlib_browse_menu_logout).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The wait screen serves as the busy flag. BrowserUpdateTask shows it before running and
        // hides it after finishing or, as the current task, on cancel.
        final boolean busy = (mWaitScreen.getVisibility() == View.VISIBLE);
        final boolean uriAvailable = mInstanceState.isUriAvalable();

        // Re-enable elements if operation finished
        menu.findItem(MENU_REFRESH).setEnabled(uriAvailable && !busy);
        menu.findItem(MENU_UPLOAD).setEnabled(uriAvailable && !busy);

        // Account management is hidden
        menu.findItem(MENU_ACCOUNT).setVisible(false);

        // Device change not possible if auto-connect setting is enabled
        boolean isAutoConnectSetEnabled = prefs.getBoolean(
                getString(R.string.connectbrowserlib_pref_autoconnect_cloud_key), false);
        // The preference defaults to false, so without it the device item stays visible.
        menu.findItem(MENU_DEVICE).setVisible(!isAutoConnectSetEnabled);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // MENU_ACCOUNT is consumed without action; onPrepareOptionsMenu hides that item.
        switch (item.getItemId())
        {
            case MENU_LOGOUT:
                onMenuLogout();
                return true;

            case MENU_REFRESH:
                onMenuRefresh();
                return true;

            case MENU_UPLOAD:
                onMenuUpload();
                return true;

            case MENU_ACCOUNT:
                return true;

            case MENU_DEVICE:
                onMenuDevice();
                return true;

            case MENU_PREFERENCES:
                onMenuPreferences();
                return true;
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All three items start disabled and are enabled only when a resource is found under the
        // press.
        menu.add(0, MENU_OPEN_ITEM, 0, R.string.connectbrowserlib_browse_menu_open).setIcon(
                android.R.drawable.ic_menu_view).setEnabled(false);
        menu.add(0, MENU_DOWNLOAD_ITEM, 0, R.string.connectbrowserlib_browse_menu_download).setIcon(
                android.R.drawable.ic_menu_save).setEnabled(false);
        menu.add(0, MENU_DELETE_ITEM, 0, R.string.connectbrowserlib_browse_menu_delete).setIcon(
                android.R.drawable.ic_menu_delete).setEnabled(false);

        // Falls back to the keyboard selection when the menu info does not come from an adapter
        // view.
        int position = mCurrentListView.getSelectedItemPosition();
        if (menuInfo instanceof AdapterContextMenuInfo)
        {
            position = ((AdapterContextMenuInfo) menuInfo).position;
        }

        if (position != AdapterView.INVALID_POSITION)
        {
            // Position is the adapter's visible position, and getItem shifts it past the parent
            // entry.
            DavResource item = (DavResource) mCurrentListView.getAdapter().getItem(position);

            if (item != null)
            {
                boolean isDirectory = item.isDirectory();

                menu.findItem(MENU_OPEN_ITEM).setEnabled(true);
                menu.findItem(MENU_DOWNLOAD_ITEM).setEnabled(!isDirectory);
                // The virtual recently added folder cannot be deleted.
                menu.findItem(MENU_DELETE_ITEM).setEnabled(!isRecentlyAddedDirectory(item.getAbsoluteUrl()));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        ContextMenuInfo menuInfo = item.getMenuInfo();

        // Uses the same position rule as onCreateContextMenu.
        int position = mCurrentListView.getSelectedItemPosition();
        if (menuInfo instanceof AdapterContextMenuInfo)
        {
            position = ((AdapterContextMenuInfo) menuInfo).position;
        }

        if (position != AdapterView.INVALID_POSITION)
        {
            switch (item.getItemId())
            {
                case MENU_OPEN_ITEM:
                    onMenuOpenItem(position);
                    return true;

                case MENU_DOWNLOAD_ITEM:
                    onMenuDownloadItem(position);
                    return true;

                case MENU_SHARE_ITEM:
                    onMenuShareItem(position);
                    return true;

                case MENU_DELETE_ITEM:
                    onMenuDeleteItem(position);
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Only one monitor runs at a time. The previous one is cancelled before a new one starts with
     * the folder URL and its ctag.
     */
    protected void subscribeForChange(String url, String ctag)
    {
        // Stop running background task
        if (mMonitorChangesTask != null && mMonitorChangesTask.getStatus() != Status.FINISHED)
            mMonitorChangesTask.cancel(true);

        // Start background task; it polls until cancelled, so it runs beside the serial AsyncTask
        // queue rather than blocking the browse and delete tasks behind it
        mMonitorChangesTask = new MonitorChangesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, ctag);
    }

    /**
     * Polls one folder for changes every WAIT_TIMEOUT milliseconds until cancelled, and asks for a
     * refresh once changes settle.
     */
    class MonitorChangesTask extends AsyncTask<String, String, Void>
    {
        /**
         * Wait between polls, in milliseconds.
         */
        static final int WAIT_TIMEOUT = 25000;
        /**
         * Cleared by onCancelled or by an interrupt. The loop reads it while holding the task's
         * monitor.
         */
        private boolean mKeepRunning = true;

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Runs on the UI thread and reloads the current stack top, which may differ from the
            // monitored url.
            browseRefresh();
        }

        @Override
        protected synchronized void onCancelled()
        {
            // notify requires holding the task's monitor, which is why this method is
            // synchronized. It wakes a pending wait early so the loop sees the cleared flag.
            mKeepRunning = false;
            notify();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            if (params.length != 2)
                return null;

            String url = params[0];
            String ctag = params[1];
            StringBuffer newCTag = new StringBuffer();
            String uri = null;
            // The recently added view polls the server root with depth -1. Ordinary folders poll
            // their own URL with depth 1.
            int depth = -1;

            // Special handling for recently added items
            if (isRecentlyAddedDirectory(url))
            {
                uri = mServerRoot;
            }
            else
            {
                uri = url;
                depth = 1;
            }

            // After a change is seen, a refresh fires only after three further polls that return
            // no changes, so a batch of updates produces one refresh. A change seen between quiet
            // polls does not reset the count. Once the refresh fires, the count goes back to
            // three.
            int timeouts = 3;
            boolean refreshForced = false;
            while (mKeepRunning)
            {
                // Wait for timeout
                synchronized (MonitorChangesTask.this)
                {
                    try
                    {
                        // Timed wait on the task itself, released early by notify from
                        // onCancelled. An interrupt from cancel(true) ends the loop.
                        MonitorChangesTask.this.wait(WAIT_TIMEOUT);
                    }
                    catch (InterruptedException e)
                    {
                        mKeepRunning = false;
                    }

                    // Cancelled?
                    if (!mKeepRunning)
                        return null;
                }

                // Send poll request
                try
                {
                    Log.i(LOG_TAG, new StringBuffer("Polling folder ").append(uri).toString());
                    // newCTag receives the folder's current ctag. It replaces ctag for the next
                    // poll, so each poll reports only changes since the previous one.
                    List<DavResource> changedResources = mSardine.getChangedResources(uri, ctag, depth,
                            newCTag);

                    // Take new ctag value
                    if (newCTag.length() > 0)
                        ctag = newCTag.toString();

                    // Changes? Request refresh and wait a little to get possible batch updates
                    if (changedResources.size() > 0)
                    {
                        refreshForced = true;
                        // continue skips the countdown for this poll.
                        continue;
                    }
                    else if (refreshForced && --timeouts <= 0)
                    {
                        timeouts = 3;
                        refreshForced = false;
                        publishProgress(url);
                    }
                }
                catch (SardineException e)
                {
                    // A failed poll is logged and polling goes on.
                    Log.w(LOG_TAG, e.getMessage(), e);
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * Loads one folder off the UI thread, reusing the cached listing when allowed, then updates
     * the stack and flips the lists on the UI thread.
     */
    class BrowserUpdateTask extends AsyncTask<String, String, List<DavResource>>
    {
        /**
         * One of UPDATE_REFRESH, UPDATE_IN or UPDATE_OUT. It decides the animation and whether a
         * ctag is published for monitoring.
         */
        int mUpdateStyle;

        /**
         * Requested URI. doInBackground sets it and onPostExecute reads it.
         */
        String mNewUri;

        /**
         * True unless the URI equals the current stack top. It decides between pushing a new entry
         * and replacing the top's resources.
         */
        boolean mPushNewUri;

        /**
         * Set on a Sardine failure. onPostExecute then leaves the stack untouched and shows the
         * error screen.
         */
        Throwable mLastError;

        public BrowserUpdateTask(int updateStyle)
        {
            mUpdateStyle = updateStyle;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showWaitScreen();
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Only the current task hides the wait screen. A task cancelled by a newer
            // browseUpdate must not hide the newer task's wait screen.
            if (mBrowserUpdateTask == this)
                hideWaitScreen();
        }

        @Override
        protected void onPostExecute(List<DavResource> result)
        {
            super.onPostExecute(result);

            // Update succesful?
            if ((mLastError == null) && !isCancelled())
            {
                // A new URI is pushed. A revisit after a pop or a refresh overwrites the top's
                // list instead. For example, opening folder a from the root pushes a, and
                // refreshing a replaces its list.
                if (mPushNewUri && (mNewUri != null))
                {
                    mInstanceState.pushUri(mNewUri, result);

                    if (mUpdateStyle != UPDATE_IN)
                    {
                        Log.e(LOG_TAG, "Unexpected update style for pushing new URI to stack.");
                    }
                }
                else
                {
                    if (mUpdateStyle == UPDATE_IN)
                    {
                        Log.e(LOG_TAG, "Unexpected update style without pushing new URI to stack.");
                    }
                    // setCurrentResources marks the top updated and stamps the time. A null result
                    // leaves the entry marked stale.
                    mInstanceState.setCurrentResources(result);
                }
            }

            // Map update style to animation
            int animation = ANIMATE_NONE;
            if (mUpdateStyle == UPDATE_IN)
                animation = ANIMATE_IN;
            else if (mUpdateStyle == UPDATE_OUT)
                animation = ANIMATE_OUT;

            // Runs even after an error, so the lists flip to the null result, show no rows and sit
            // behind the error screen.
            changeListViewContent(mNewUri, result, animation);
            hideWaitScreen();

            // Show error message
            if (mLastError != null)
                showErrorScreen(mLastError);
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Both values must be non-empty to start a monitor, so an empty ctag from the server
            // also ends monitoring.
            if ((values.length == 2) && !TextUtils.isEmpty(values[0])
                    && !TextUtils.isEmpty(values[1]))
            {
                subscribeForChange(values[0], values[1]);
            }
            else if ((mMonitorChangesTask != null)
                    && (mMonitorChangesTask.getStatus() != Status.FINISHED))
            {
                mMonitorChangesTask.cancel(true);
                mMonitorChangesTask = null;
            }

        }

        @Override
        protected List<DavResource> doInBackground(String... params)
        {
            // A wrong argument count returns before mNewUri is set, so onPostExecute flips to an
            // empty list.
            if (params.length != 1)
                return null;

            // Treated as a push until the stack top turns out to match.
            mNewUri = params[0];
            mPushNewUri = true;

            // Does the stack contain the requested URI already?
            if (mInstanceState.isUriAvalable())
            {
                // A match happens after browseBack pops, or on a refresh of the current folder.
                // The cached list is reused only while the entry is marked updated and its soft
                // reference has not been cleared.
                if (mNewUri.equals(mInstanceState.getCurrentUri()))
                {
                    // The top stack element contains the last result, so there's no need to force
                    // an update!
                    mPushNewUri = false;

                    // Stack data found, create list view with data from stack
                    List<DavResource> list = mInstanceState.getCurrentResources();
                    if ((list != null) && mInstanceState.isCurrentResourcesUpdated())
                        return list;
                }
            }

            // Receives the ctag of the folder
            StringBuffer newCTag = null;

            // Fetch elements from server
            DavResource parent = null;
            SortedSet<DavResource> sorted = null;
            List<DavResource> result = null;
            try
            {
                Log.i(LOG_TAG, new StringBuffer("Browsing folder ").append(mNewUri).toString());

                boolean isRecentlyAdded = isRecentlyAddedDirectory(mNewUri);

                newCTag = new StringBuffer();

                // The recently added view asks for changes below the server root within the
                // configured day window. Ordinary folders list their own contents. Both calls fill
                // newCTag.
                List<DavResource> resources = (isRecentlyAdded ? getRecentlyChangedResources(mSardine,
                        mServerRoot, newCTag) : mSardine.getResources(mNewUri, newCTag));
                // Root detection is exact string equality with mServerRoot, which ends in a slash.
                final boolean isRoot = isRootFolder(mNewUri);

                // Add static root to root
                if (!isRecentlyAdded && isRoot)
                    resources.add(getRecentlyAddedResource());

                // Collect matching resources
                Comparator<DavResource> comparator = null;

                // Sort criteria for RecentlyAdded folder is date
                if (isRoot)
                {
                    // Root sorts by directory type. Ordinary folders keep a null comparator, so
                    // the TreeSet uses DavResource's natural ordering.
                    comparator = new DavResource.DirectoryTypeComparator();
                }
                else if (isRecentlyAdded)
                {
                    comparator = new DavResource.DateComparator();
                    // Sets the virtual entry as parent in advance. The loop replaces it only if a
                    // resource's URL equals the requested URI.
                    parent = getRecentlyAddedResource();
                }

                // Create new list for sorting by criteria
                sorted = new TreeSet<DavResource>(comparator);
                // A TreeSet keeps one of any elements its comparator ranks equal, so two such
                // resources show as one row.
                for (DavResource res : resources)
                {
                    // Names starting with a dot are hidden. The entry whose URL equals the
                    // requested URI becomes the parent and is not listed. In the recently added
                    // view, directories are dropped.
                    String name = res.getNameDecoded();

                    /*
                     * Beautify: Hide all folders and files starting with a dot!
                     */
                    if (name != null && (name.startsWith(".")))
                        continue;

                    // Parent?
                    if (mNewUri.equals(res.getAbsoluteUrl()))
                        parent = res;
                    // Skip all folders in recentlyAdded view
                    else if (!isRecentlyAdded || !res.isDirectory())
                        sorted.add(res);
                }

                // The parent goes at index 0, possibly null, because FileBrowserAdapter skips
                // index 0 in getCount and getItem. For example, a parent plus three children shows
                // three rows.
                result = new ArrayList<DavResource>(resources.size());

                // Add parent (always)
                result.add(parent);

                // Add children (second)
                result.addAll(sorted);
            }
            catch (SardineException e)
            {
                e.printStackTrace();
                mLastError = e;
                // result is still null here, so the lists show no rows and no ctag is published.
                return result;
            }

            // Publish ctag for change monitoring; without a ctag (refresh) monitoring stops
            publishProgress(mNewUri, (mUpdateStyle != UPDATE_REFRESH ? newCTag.toString() : null));

            return result;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A tap does the same as the context menu's open item.
        onMenuOpenItem(position);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Returning false lets the long press go on to the context menu registered in
        // initListView.
        return false;
    }

    protected void onReceiveBroadcast(Context context, Intent intent)
    {
        // Only interested in completed transfers
        final int status = intent.getIntExtra("status", 0);
        if (status != 5)
            return;

        // Manage download scheduled file if any
        int direction = intent.getIntExtra("direction", 0);
        if (direction == 2)
        {
            // Direction 2 only refreshes the current folder. Direction 1 may open a scheduled
            // file.
            browseRefresh();
        }
        else if (direction == 1)
        {
            // Does transfer match scheduled item?
            if ((mScheduledFileForOpening != null)
                    && !TextUtils.isEmpty(mScheduledFileForOpening.url))
            {
                // The broadcast's data URI points to a transfer record, and its source and target
                // are read from the content provider.
                Uri uri = intent.getData();
                final String[] projection = new String[] { "uri_source", "uri_target" };

                String uriSource = null;
                String uriTarget = null;
                Cursor cursor = null;
                try
                {
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        uriSource = cursor.getString(cursor.getColumnIndex("uri_source"));
                        uriTarget = cursor.getString(cursor.getColumnIndex("uri_target"));
                    }
                }
                finally
                {
                    if (cursor != null)
                        cursor.close();
                }

                // Download does match scheduled file for opening?
                boolean startOpen = (!TextUtils.isEmpty(uriSource) && uriSource.startsWith(mScheduledFileForOpening.url));

                // The match is by prefix, so a source URL that starts with the scheduled URL
                // counts. Other downloads leave the schedule in place.
                if (startOpen)
                {
                    Log.i(LOG_TAG, new StringBuffer("Download finished of ").append(uriSource.toString())
                            .append(". Opening for playback now...").toString());

                    // Open file in default viewer
                    uri = Uri.parse(uriTarget);
                    // The target string is used as a file path unchanged, so exists() succeeds
                    // only if it is a plain path.
                    File localFile = new File(uri.toString());

                    // Open file with possible activities
                    if (localFile.exists() && localFile.canRead())
                    {
                        // Original request plus local detection
                        final MediaFileHelper mediaFileHelper = new MediaFileHelper(this, uri);
                        // The server's content type is tried first, then the type detected from
                        // the local file.
                        final String[] mimeTypes = new String[] { mScheduledFileForOpening.mimetype,
                                mediaFileHelper.getMimeType() };

                        // Try all mime types
                        for (int i = 0; i < mimeTypes.length; i++)
                        {
                            String mimeType = mimeTypes[i];

                            Log.d(LOG_TAG, "Trigger view for file " + localFile.toString()
                                    + " with mime type " + mimeType);

                            Intent localIntent = new Intent(Intent.ACTION_VIEW);
                            localIntent.setDataAndType(Uri.fromFile(localFile), mimeType);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            try
                            {
                                startActivity(localIntent);
                                break;
                            }
                            catch (ActivityNotFoundException exc)
                            {
                                // Re-try with next mime type
                                Log.w(LOG_TAG, "No activity found which cound handle file type "
                                        + mimeType, exc);
                            }

                            // Reached only after a failed start. The toast appears once, after the
                            // last type has also failed.
                            if (i < (mimeTypes.length - 1))
                                continue;

                            Toast.makeText(getApplicationContext(),
                                    R.string.connectbrowserlib_browse_open_activity_not_found,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Log.e(LOG_TAG,
                                new StringBuffer("Unexpected error while opening downloaded file ").append(
                                        uri.toString()).append(".").append(" File does not exist or is not readable.").toString());
                    }

                    // Cleared after any matching download, even if the file could not be opened.
                    mScheduledFileForOpening = null;
                }
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Upload file. This request has been trigggered by the onMenuUpload() method. Here we
        // receive all details of the intent which selected the URI of the requested file.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == RESULT_UPLOAD))
        {
            Intent intent = new Intent(this, UploadActivity.class);
            // Copies the chosen content URI and the picker's extras, so UploadActivity receives
            // the picked file plus the server root as its target.
            intent.fillIn(data, Intent.FILL_IN_DATA);
            intent.putExtras(data);
            intent.putExtra("target_server_uri", mServerRoot);
            startActivity(intent);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onMenuOpenItem(int position)
    {
        DavResource item = (DavResource) mCurrentListView.getAdapter().getItem(position);
        if (item == null)
            return;

        // Open/Browse folder
        if (item.isDirectory())
        {
            // Folders push a new stack entry through UPDATE_IN.
            browseUpdate(item.getAbsoluteUrl(), UPDATE_IN);
        }
        // Open/Download file
        else
        {
            Uri uri = Uri.parse(item.getAbsoluteUrl());
            Log.i(LOG_TAG, new StringBuffer("Start playback of ").append(uri).append(" (").append(
                    item.getContentType()).append(")").toString());

            String contentType = item.getContentType();

            // Show images in viewer
            if (MediaFileHelper.isTypeOfImage(contentType))
            {
                triggerImagePreview(item);
            }
            // Stream all other files through the local proxy
            else
            {
                try
                {
                    // A transcode URI exists only when the resource carries a transcode property
                    // with a dimension that fits. The stream is then played as MP4 through the
                    // proxy.
                    String transcodeUri = getTranscodeUriForRes(item);
                    if (!TextUtils.isEmpty(transcodeUri))
                    {
                        // Transcoded streams are passed through the local proxy and played as MP4
                        transcodeUri = mBinder.getService()
                                .getMediaStreamerProxyUrl(transcodeUri);

                        uri = Uri.parse(transcodeUri);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "video/mp4");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    else
                    {
                        // Pass instance local streamer uri to android player
                        uri = Uri.parse(mBinder.getService().getMediaStreamerProxyUrl(
                                item.getAbsoluteUrl()));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, contentType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                catch (RemoteException ex)
                {
                    // The call through the service can raise RemoteException. Playback is then
                    // dropped with only a log entry.
                    Log.e(LOG_TAG, "Failed to start playback: " + ex.getMessage(), ex);
                }
                catch (ActivityNotFoundException ex)
                {
                    // No activity for viewing file found, we download it and open it afterwards.
                    mScheduledFileForOpening = new OpenSchedule();
                    // A later schedule replaces an earlier one, so only the most recent fallback
                    // download is opened.
                    mScheduledFileForOpening.url = item.getAbsoluteUrl();
                    mScheduledFileForOpening.mimetype = item.getContentType();

                    startDownload(item);
                }
            }
        }
    }

    protected void triggerImagePreview(DavResource item)
    {
        Intent intent = new Intent(this, ViewImageActivity.class);

        // Collects every image in the current folder in list order. It uses the
        // thumbnail-dimension URI when the resource provides one, otherwise the file URL.
        ArrayList<String> images = new ArrayList<String>();
        final int items = mCurrentListView.getAdapter().getCount();
        for (int i = 0; i < items; ++i)
        {
            DavResource child = (DavResource) mCurrentListView.getAdapter().getItem(i);
            if (child == null)
                continue;

            String contentType = child.getContentType();
            if (!MediaFileHelper.isTypeOfImage(contentType))
                continue;

            String uri = getThumbnailUriForRes(child);
            if (TextUtils.isEmpty(uri))
                uri = child.getAbsoluteUrl();

            images.add(uri);

            // Identity comparison. The tapped resource's URI and type become the intent data, so
            // the viewer starts on that image.
            if (item == child)
            {
                Uri localUri = Uri.parse(uri);
                intent.setDataAndType(localUri, contentType);
            }
        }

        intent.putStringArrayListExtra("list_image_uri", images);
        startActivity(intent);
    }

    public void onMenuShareItem(int position)
    {
        DavResource item = (DavResource) mCurrentListView.getAdapter().getItem(position);
        if (item == null)
            return;

        new AlertDialog.Builder(this).setTitle(item.getNameDecoded()).setMessage(
                R.string.connectbrowserlib_browse_share_not_supported).setCancelable(true).show();
    }

    public void onMenuDownloadItem(int position)
    {
        final DavResource item = (DavResource) mCurrentListView.getAdapter().getItem(position);
        if (item == null)
            return;

        startDownload(item);
    }

    public void onMenuDeleteItem(int position)
    {
        final DavResource resource = (DavResource) mCurrentListView.getAdapter().getItem(position);
        if (resource == null)
            return;

        String msg = MessageFormat.format(
                getString(R.string.connectbrowserlib_browse_confirm_delete),
                resource.getNameDecoded());

        new AlertDialog.Builder(FileBrowserActivity.this).setTitle(
                R.string.connectbrowserlib_browse_menu_delete).setMessage(msg).setPositiveButton(
                R.string.connectbrowserlib_btn_delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Deletion runs on a worker thread, and the task refreshes only if at
                        // least one delete succeeded.
                        new DeleteItemTask().execute(resource.getAbsoluteUrl());
                    }
                }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Canceled.
                    }
                }).show();
    }

    /**
     * Deletes each given URL in turn on a worker thread and returns how many deletes succeeded.
     */
    class DeleteItemTask extends AsyncTask<String, Void, Integer>
    {
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            if (result.intValue() > 0)
            {
                browseRefresh();
            }
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            if (params == null)
                return 0;

            // Counts successful deletes. A failure is logged and the remaining URLs are still
            // tried.
            int result = 0;
            for (String item : params)
            {
                try
                {
                    mSardine.delete(item);
                    ++result;
                }
                catch (SardineException e)
                {
                    Log.e(LOG_TAG, new StringBuffer("Error deleting remote file ").append(item)
                            .append(": ").append(e.getMessage()).toString());
                    e.printStackTrace();
                }

            }

            return result;
        }
    }

    private void onMenuPreferences()
    {
        Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
        startActivity(intent);
    }

    public void onMenuRefresh()
    {
        // Remove data (so we know its a forced refresh)
        StackData data = mInstanceState.getCurrentBrowserState();
        // setDavResources(null) also clears mIsUpdated, so the cache check in BrowserUpdateTask
        // fails and the folder is fetched again.
        if (data != null)
            data.setDavResources(null);

        // Trigger update
        browseRefresh();
    }

    public void onMenuUpload()
    {
        // Ask for any available content
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Start chooser activity. We will receive the data intent inside onActivityResult().
        startActivityForResult(
                Intent.createChooser(intent,
                        getString(R.string.connectbrowserlib_browse_menu_upload)), RESULT_UPLOAD);
    }

    public void onMenuLogout()
    {
        // true keeps the stored preferences. The error screen's abort button passes false.
        startLogout(true);
        exitActivity(RESULT_OK);
    }

    private void startLogout(boolean keepPrefs)
    {
        Intent logoutIntent = new Intent(this, LogoutActivity.class);
        Intent data = getIntent();

        // Forwards this activity's launch action, data and extras. FLAG_ACTIVITY_FORWARD_RESULT
        // sends LogoutActivity's result to whoever started this browser.
        logoutIntent.fillIn(data, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        logoutIntent.putExtra("target_activity", "");
        logoutIntent.putExtra("keep_prefs", keepPrefs);
        logoutIntent.putExtras(data);
        startActivity(logoutIntent);
    }

    public void onMenuDevice()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Change device is forbidden in autostart mode
        boolean isAutoConnectSetEnabled = prefs.getBoolean(
                getString(R.string.connectbrowserlib_pref_autoconnect_cloud_key), false);
        // Checked again here because onPrepareOptionsMenu only hides the item.
        if (isAutoConnectSetEnabled)
        {
            Log.e(LOG_TAG, "Switching devices is disabled in settings.");
            return;
        }

        // Remove old browser path
        prefs.edit().putString(getString(R.string.connectbrowserlib_pref_autoselect_browsepath_key),
                null).commit();

        // Start device launcher
        Intent confirmIntent = new Intent(this, LauncherActivity.class);
        // The launcher receives this activity's action, data and extras. Its result goes to this
        // activity's caller through FLAG_ACTIVITY_FORWARD_RESULT.
        Intent data = getIntent();
        confirmIntent.fillIn(data, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        confirmIntent.putExtras(data);

        // A MAIN or missing action is replaced with VIEW before the launcher starts.
        if (TextUtils.isEmpty(confirmIntent.getAction())
                || TextUtils.equals(confirmIntent.getAction(), Intent.ACTION_MAIN))
            confirmIntent.setAction(Intent.ACTION_VIEW);

        Log.v(LOG_TAG, "starting " + LauncherActivity.class.getSimpleName());
        startActivity(confirmIntent);
        exitActivity(RESULT_OK);
    }

    private void exitActivity(int resultCode)
    {
        // setResult must come before finish for the code to reach the caller.
        setResult(resultCode);
        finish();
    }

    private void onBtnAbort()
    {
        startLogout(false);
        exitActivity(RESULT_OK);
    }

    private void onBtnRetry()
    {
        // Forces a fetch, then shows the lists again. The wait screen covers them until the task
        // finishes.
        onMenuRefresh();
        hideErrorScreen();
    }

    // ********************************************************************************************
    // DOWNLOADS
    // ********************************************************************************************
    private void startDownload(DavResource item)
    {
        // When no download target is available, a dialog is shown instead of starting the
        // transfer.
        if (TransferManager.isDownloadTargetAvailable())
        {
            TransferManager.startDownload(this, item.getNameDecoded(), item.getAbsoluteUrl());
        }
        else
        {
            new AlertDialog.Builder(this).setTitle(
                    getString(R.string.connectbrowserlib_download_title)).setMessage(
                    R.string.connectbrowserlib_no_sdcard_msg).setCancelable(true).show();
        }
    }

    // ********************************************************************************************
    // THUMBNAILS
    // ********************************************************************************************
    /**
     * Queue new job for thumbnail loading and cancel any previous job for the same binder object.
     * 
     * @param binder
     * @param uri
     */
    public void queueThumbnail(ViewBinder binder, String uri)
    {
        // Locks the queue shared with LoadThumbnailsTask. A recycled row reuses its binder, so a
        // pending job for the same binder is dropped and only the newest URI loads into that row.
        // Fast scrolling therefore leaves at most one job per row.
        synchronized (mThumbnailQueue)
        {
            // Drop all tasks with this view if still unhandled.
            for (Pair<ViewBinder, String> pair : mThumbnailQueue)
            {
                if (pair.first.equals(binder))
                {
                    // break follows the removal at once, so the for-each iterator is not advanced
                    // after the queue changed.
                    mThumbnailQueue.remove(pair);
                    break;
                }
            }

            mThumbnailQueue.add(new Pair<ViewBinder, String>(binder, uri));

            // Tested under the same lock the worker holds when it cancels itself on an empty
            // queue. A job added after that point sees the task cancelled and starts a new one.
            if ((mLoadThumbnailsTask == null) || mLoadThumbnailsTask.isCancelled()
                    || (mLoadThumbnailsTask.getStatus() == Status.FINISHED))
            {
                mLoadThumbnailsTask = new LoadThumbnailsTask();
                mLoadThumbnailsTask.execute();
            }
        }
    }

    /**
     * Single worker that drains mThumbnailQueue until it finds it empty, then cancels itself.
     * queueThumbnail starts a fresh worker when needed.
     */
    class LoadThumbnailsTask extends AsyncTask<Void, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.d(LOG_TAG, "Start processing thumbnail queue...");
            do
            {
                Pair<ViewBinder, String> item = null;
                synchronized (mThumbnailQueue)
                {
                    int items = mThumbnailQueue.size();

                    if (items > 0)
                    {
                        // Takes one job per pass under the lock. Network loading happens outside
                        // the lock, so queueThumbnail is not blocked meanwhile.
                        item = mThumbnailQueue.remove();
                        Log.d(LOG_TAG, String.valueOf(items) + " thumbnail(s) to process.");
                    }

                    // This cancels the task once the queue is found empty, so the loop handles
                    // the last job and then stops. queueThumbnail checks isCancelled() to
                    // decide whether to start a new task, so a job added after this point still
                    // gets a worker.
                    if (items == 0)
                    {
                        Log.d(LOG_TAG, "Queue empty. Shutting down thumbnail task...");
                        // cancel(false) sets the flag without interrupting the thread.
                        cancel(false);
                    }
                }

                if (item != null)
                {
                    ImageView icon = item.first.icon;
                    String uri = item.second;

                    // Load thumbnail
                    if ((icon != null) && !TextUtils.isEmpty(uri))
                    {
                        // Loads over the network on this worker thread. The bitmap reaches the UI
                        // thread through publishProgress as an ImageView and Bitmap pair.
                        Bitmap thumbnail = TransferManager.getThumbnailBitmap(mSardine,
                                FileBrowserActivity.this, uri);

                        if (thumbnail != null)
                            publishProgress(icon, thumbnail);
                    }
                }
            }
            while (!isCancelled());

            Log.d(LOG_TAG, "Finished processing thumbnails.");
            // The loop exits only once cancelled, so this returns false.
            return !isCancelled();
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            super.onProgressUpdate(values);

            // Values arrive in pairs, view then bitmap, in the order published above.
            for (int i = 0; i < values.length; i += 2)
            {
                ImageView view = (ImageView) values[i + 0];
                Bitmap bitmap = (Bitmap) values[i + 1];
                view.setImageBitmap(bitmap);
            }
        }
    }

    // ********************************************************************************************
    // FILE BROWSER
    // ********************************************************************************************
    class FileBrowserAdapter extends BaseAdapter
    {
        /**
         * Parent at index 0 followed by the visible children, as built by BrowserUpdateTask. May
         * be null.
         */
        private List<DavResource> mRessources;

        private LayoutInflater mInflater;

        /**
         * URI the data belongs to, read by dumpAdapter.
         */
        private String mUri;

        public FileBrowserAdapter()
        {
            mInflater = getLayoutInflater();
        }

        /**
         * For example, 4 stored entries give 3 rows, and 0 or 1 entries give 0.
         */
        public synchronized int getCount()
        {
            if (mRessources == null)
                return 0;

            return getItemPosition(mRessources.size());
        }

        public synchronized DavResource getItem(int position)
        {
            // We skip the first element as its the parent and not a child element
            final int item = getItemIndex(position);
            // Position p maps to index p + 1. Past the end it returns null, which callers check.
            if (mRessources == null || (item >= mRessources.size()))
                return null;
            else
                return mRessources.get(item);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewBinder binder;
            View view;

            // Row views are recycled. The ViewBinder in the tag saves repeated findViewById calls
            // and identifies the row for thumbnail jobs.
            if (convertView == null)
            {
                view = mInflater.inflate(R.layout.browse_list_file_item, parent, false);

                binder = new ViewBinder();
                binder.title = (TextView) view.findViewById(R.id.title);
                binder.icon = (ImageView) view.findViewById(R.id.icon);
                binder.size = (TextView) view.findViewById(R.id.size);
                binder.modified = (TextView) view.findViewById(R.id.modified);
                binder.dirIndicator = view.findViewById(R.id.dir_indicator);

                view.setTag(binder);
            }
            else
            {
                view = convertView;
                binder = (ViewBinder) view.getTag();
            }

            // Get element at position
            DavResource item = getItem(position);

            // Update modified text
            if (binder.modified != null)
            {
                String modifiedText = new String();
                if (item.getModified() != null)
                {
                    // Elapsed minutes since modification, sorted into buckets. For example, 90
                    // gives one hour ago, 300 gives 5 hours, 3000 gives 2 days (3000 / 1440), and
                    // 50000 gives one month. A future date gives a negative value, which lands in
                    // the first bucket.
                    long elapsed = (System.currentTimeMillis() - item.getModified().getTime())
                            / (1000 * 60);
                    String formatCaption = null;
                    if (elapsed < 2)
                        formatCaption = getString(R.string.connectbrowserlib_one_minute_ago);
                    else if (elapsed < HOUR)
                        formatCaption = MessageFormat.format(
                                getString(R.string.connectbrowserlib_n_minutes_ago), elapsed);
                    else if (elapsed < 120)
                        formatCaption = getString(R.string.connectbrowserlib_one_hour_ago);
                    else if (elapsed < (DAY))
                        formatCaption = MessageFormat.format(
                                getString(R.string.connectbrowserlib_n_hours_ago), elapsed / HOUR);
                    else if (elapsed < (DAY * 2))
                        formatCaption = getString(R.string.connectbrowserlib_one_day_ago);
                    else if (elapsed < (WEEK))
                        formatCaption = MessageFormat.format(
                                getString(R.string.connectbrowserlib_n_days_ago), elapsed / DAY);
                    else if (elapsed < (WEEK * 2))
                        formatCaption = getString(R.string.connectbrowserlib_one_week_ago);
                    else if (elapsed < MONTH)
                        formatCaption = MessageFormat.format(
                                getString(R.string.connectbrowserlib_n_weeks_ago), elapsed / WEEK);
                    else if (elapsed < (MONTH * 2))
                        formatCaption = getString(R.string.connectbrowserlib_one_month_ago);
                    else if (elapsed < YEAR)
                        formatCaption = MessageFormat.format(
                                getString(R.string.connectbrowserlib_n_months_ago), elapsed / MONTH);
                    else if (elapsed < (YEAR * 2))
                        formatCaption = getString(R.string.connectbrowserlib_one_year_ago);
                    else
                        formatCaption = MessageFormat.format(
                                getString(R.string.connectbrowserlib_n_years_ago), elapsed / YEAR);

                    // The relative phrase is wrapped in the modified caption template.
                    formatCaption = MessageFormat.format(
                            getString(R.string.connectbrowserlib_modified), formatCaption);

                    modifiedText = formatCaption;
                }

                // Set even when empty, so a recycled row does not keep an older caption.
                binder.modified.setText(modifiedText);
            }

            // Get item URI
            Uri uri = Uri.parse(item.getAbsoluteUrl());

            // Directory?
            if (item.isDirectory())
            {
                // Special server folders get localized names and icons; other folders show their
                // last path segment.
                binder.title.setText(getDirectoryName(uri));

                // Size is hidden for folders and shown again for files, because a recycled row can
                // switch between the two.
                if (binder.size != null)
                    binder.size.setVisibility(View.GONE);
                if (binder.dirIndicator != null)
                    binder.dirIndicator.setVisibility(View.VISIBLE);

                if (binder.icon != null)
                    binder.icon.setImageResource(getDirectoryIcon(uri));
            }
            // File?
            else
            {
                binder.title.setText(uri.getLastPathSegment());
                if (binder.size != null)
                {
                    long sizeInBytes = item.getContentLength();
                    // For example, 1536 bytes shows 1.5 in the KB template and 5242880 shows 5 in
                    // the MB template.
                    String formatCaption = formatSize(sizeInBytes);

                    binder.size.setText(formatCaption);
                    binder.size.setVisibility(View.VISIBLE);
                }

                if (binder.dirIndicator != null)
                    binder.dirIndicator.setVisibility(View.GONE);

                if (binder.icon != null)
                {
                    String contentType = item.getContentType();

                    // A generic type icon is set first, and the queued thumbnail replaces it if
                    // one loads.
                    if (TextUtils.isEmpty(contentType))
                        binder.icon.setImageResource(R.drawable.type_unknown);
                    else if (contentType.startsWith("audio/"))
                        binder.icon.setImageResource(R.drawable.type_audio);
                    else if (contentType.startsWith("video/"))
                        binder.icon.setImageResource(R.drawable.type_video);
                    else if (contentType.startsWith("image/"))
                        binder.icon.setImageResource(R.drawable.type_photo);
                    else
                        binder.icon.setImageResource(R.drawable.type_unknown);

                    // Start the download in the background.
                    // Update view once the thumbnail was downloaded
                    queueThumbnail(binder, getThumbnailUriForRes(item));
                }
            }

            return view;
        }

        public synchronized void setData(String uri, List<DavResource> ressources)
        {
            // Synchronized with getCount and getItem. notifyDataSetChanged makes the list redraw
            // from the new data.
            mRessources = ressources;
            mUri = uri;
            notifyDataSetChanged();
        }

        public List<DavResource> getResources()
        {
            return (mRessources == null ? null : mRessources);
        }

        /**
         * Since each folders contains a link onto its parent the position must be incremented by
         * one
         * 
         * @param position
         * @return index in the resource list
         */
        private int getItemIndex(int position)
        {
            return position + 1;
        }

        /**
         * Since each folders contains a link onto its parent the size must be decremented by
         * one.
         * 
         * @param size
         * @return number of visible items
         */
        private int getItemPosition(int size)
        {
            return (size > 1 ? size - 1 : 0);
        }
    }

    /**
     * Chooses the unit by threshold. Anything below 1 MB is shown in KB, including sizes under 1
     * KB as fractions, for example 512 bytes as 0.5.
     */
    private String formatSize(long size)
    {
        String formatCaption;
        if (size < MEGABYTE)
        {
            formatCaption = MessageFormat.format(getString(R.string.connectbrowserlib_size_kb),
                    (double) size / KILOBYTE);
        }
        else if (size < GIGABYTE)
        {
            formatCaption = MessageFormat.format(getString(R.string.connectbrowserlib_size_mb),
                    (double) size / MEGABYTE);
        }
        else
        {
            formatCaption = MessageFormat.format(getString(R.string.connectbrowserlib_size_gb),
                    (double) size / GIGABYTE);
        }
        return formatCaption;
    }

    private static String ensureTrailingSlash(String str)
    {
        if (str == null)
            return null;

        // Null passes through. For example "a/b" becomes "a/b/" and "a/b/" stays unchanged, so URI
        // equality checks line up.
        if (str.endsWith("/"))
            return str;

        StringBuffer result = new StringBuffer(str);
        result.append("/");
        return result.toString();
    }

    /**
     * Widget holder for one row, stored as the row view's tag. Its identity keys thumbnail jobs in
     * queueThumbnail.
     */
    class ViewBinder
    {
        TextView title;

        ImageView icon;

        TextView size;

        TextView modified;

        View dirIndicator;
    }

    /**
     * Preserves state on device configuration changes.
     */
    private static class InstanceState
    {
        /**
         * Browsing stack.
         */
        private Stack<StackData> mStack = new Stack<StackData>();

        /**
         * Remote device information.
         */
        public ServerDevice mServerDevice = new ServerDevice();

        /**
         * States of status bar.
         */
        public Object mStatusBarInstanceState;

        /**
         * Adds a new top entry. setDavResources copies the list and marks it updated; a null list
         * is stored as stale.
         */
        synchronized void pushUri(String newUri, List<DavResource> davResources)
        {
            // Create stack data entry
            StackData data = new StackData();
            data.mUri = newUri;
            data.setDavResources(davResources);
            mStack.push(data);
        }

        synchronized void popUri()
        {
            // The only caller, browseBack, checks isPreviousUriAvailable first, so at least one
            // entry remains after the pop.
            mStack.pop();
        }

        String getCurrentUri()
        {
            StackData data = getCurrentBrowserState();
            return (data != null ? data.mUri : null);
        }

        public StackData getCurrentBrowserState()
        {
            // The stack top is the last Vector element; null when the stack is empty.
            return (isUriAvalable() ? mStack.lastElement() : null);
        }

        public List<DavResource> getCurrentResources()
        {
            StackData data = getCurrentBrowserState();
            return (data != null ? data.getResourceList() : null);
        }

        public void setCurrentResources(List<DavResource> resources)
        {
            StackData data = getCurrentBrowserState();
            if (data != null)
                data.setDavResources(resources);
        }

        public void setCurrentResourcesRequireUpdate()
        {
            StackData data = getCurrentBrowserState();
            // Keeps the cached list but makes the next browse of this URI fetch again.
            if (data != null)
                data.mIsUpdated = false;
        }

        public boolean isCurrentResourcesUpdated()
        {
            StackData data = getCurrentBrowserState();
            return (data != null ? data.mIsUpdated : false);
        }

        public long getLastUpdateTimeMillis()
        {
            StackData data = getCurrentBrowserState();
            return (data != null ? data.mTimestamp : 0);
        }

        boolean isUriAvalable()
        {
            return (mStack.size() > 0);
        }

        boolean isPreviousUriAvailable()
        {
            // One may be the current so we test for at least two items!
            return (mStack.size() > 1);
        }
    }

    /**
     * Stores the retrieved directory content in a stack.
     */
    private static class StackData
    {
        /**
         * URI of entry.
         */
        private String mUri;

        /**
         * List of items at the given URI. The JVM may clear it on low heap conditions.
         */
        private SoftReference<List<DavResource>> mResourceList;

        /**
         * True if items were set and no update was requested since.
         */
        public boolean mIsUpdated;

        /**
         * Update timestamp.
         */
        public long mTimestamp;

        public List<DavResource> getResourceList()
        {
            // Returns null once the collector has cleared the list or when null was stored.
            // BrowserUpdateTask then fetches again.
            return mResourceList.get();
        }

        public void setDavResources(List<DavResource> resources)
        {
            // Copies into a new Vector, so later changes to the caller's list do not alter the
            // cache.
            Vector<DavResource> list = null;
            if (resources != null)
            {
                list = new Vector<DavResource>();
                list.addAll(resources);
            }

            // Overwrite soft reference
            mResourceList = new SoftReference<List<DavResource>>(list);

            // Set validity flag
            mIsUpdated = (resources != null);

            // Set timestamp
            mTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * All information about remote browsing service and media server.
     */
    private static class ServerDevice
    {
        /**
         * Requires uri encoding before request does work.
         */
        public boolean mRequiresEncoding = false;

        /**
         * Server URI.
         */
        public String mServerUri;

        /**
         * Start URI.
         */
        public String mStartUri;
    }

    // ********************************************************************************************
    // MEDIA INFO HELPERS
    // ********************************************************************************************
    private static final int DIMENSION_THUMBNAIL = 64;
    /**
     * Transcode size caps: the larger cap is used on WiFi and the smaller on other connections.
     * DIMENSION_THUMBNAIL caps thumbnails at 64.
     */
    private static final int DIMENSION_TRANSCODE_FAST = 480;
    private static final int DIMENSION_TRANSCODE_SLOW = 180;

    /**
     * @param res
     * @return thumbnail URI or null
     */
    protected String getThumbnailUriForRes(DavResource res)
    {
        // Reads the server-provided thumbnail property. An empty or missing property gives null,
        // so callers fall back to the file URL or a type icon.
        final String BROWSE_THUMBNAIL_ATTRIBUTE = "thumbnail";

        String propertyValue = res.getAdditionalProperty(BROWSE_THUMBNAIL_ATTRIBUTE);
        String result = (TextUtils.isEmpty(propertyValue) ? null : getDimensionUri(propertyValue,
                DIMENSION_THUMBNAIL));
        return result;
    }

    /**
     * @param res
     * @return transcode URI or null
     */
    protected String getTranscodeUriForRes(DavResource res)
    {
        final String BROWSE_TRANSCODE_ATTRIBUTE = "transcode";

        // Resource provides transcode information?
        String result = null;
        String propertyValue = res.getAdditionalProperty(BROWSE_TRANSCODE_ATTRIBUTE);
        // For example, a template offering 180, 360 and 720 picks 360 on WiFi (cap 480) and 180 on
        // other networks.
        if (!TextUtils.isEmpty(propertyValue))
        {
            // Larger dimension on WiFi connections
            int maxDimension = (ConnectionService.getConnectionType(this) == ConnectivityManager.TYPE_WIFI ? DIMENSION_TRANSCODE_FAST
                    : DIMENSION_TRANSCODE_SLOW);
            result = getDimensionUri(propertyValue, maxDimension);
        }

        return result;
    }

    /**
     * Picks the largest dimension from the template that does not exceed maxDimension.
     * 
     * @param uriTemplate
     * @param maxDimension
     * @return URI or null
     */
    protected String getDimensionUri(String uriTemplate, int maxDimension)
    {
        String result = null;

        if (!TextUtils.isEmpty(uriTemplate))
        {
            Log.d(LOG_TAG, "Got property: " + uriTemplate);

            // Split URI around the section which defines the possible dimensions and get two parts:
            // 1. The part before the dimension identifiers => relative path/filename
            // 2. The list of dimension identifiers
            final String[] uriParts = uriTemplate.split("\\{[a-z]+\\}");
            // Splitting on one {name} placeholder yields exactly two parts. For example,
            // "/thumbs/a.jpg?s={size}64,128,256" gives "/thumbs/a.jpg?s=" and "64,128,256". With
            // nothing after the placeholder the trailing empty part is dropped, the length is 1
            // and the result stays null.
            if (uriParts.length == 2)
            {
                // URI common part
                String uri_0 = uriParts[0];
                if (uri_0.startsWith("/"))
                    uri_0 = uri_0.substring(1);

                // Create Uri fragment
                final String dimensionIds = uriParts[1];
                if (!TextUtils.isEmpty(dimensionIds))
                {
                    // Split dimension group in single items
                    final String[] dimensions = dimensionIds.split(",");
                    if (dimensions != null && dimensions.length > 0)
                    {
                        final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
                        // Scans from the end and keeps the first value in the range 1 to
                        // maxDimension, so with an ascending list the largest fitting size wins.
                        // For example, 64,128,256 with a cap of 200 gives 128. Entries that fail
                        // to parse are logged and skipped.
                        for (int index = dimensions.length - 1; index >= 0; --index)
                        {
                            try
                            {
                                int value = numberFormat.parse(dimensions[index]).intValue();
                                if (value > 0 && value <= maxDimension)
                                {
                                    // The raw entry text, not the parsed int, is appended to the
                                    // URI.
                                    result = dimensions[index];
                                    break;
                                }
                            }
                            catch (ParseException e)
                            {
                                Log.e(LOG_TAG, "Failed to parse dimension value: "
                                        + dimensions[index], e);
                            }
                            catch (Exception e)
                            {
                                Log.e(LOG_TAG, "Unhandled exception: " + dimensions[index], e);
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(result))
                {
                    Log.d(LOG_TAG, "Transcoding dimension for playback: " + result);

                    // The relative path is joined to mServerRoot, which ends in a slash; that is
                    // why the leading slash was stripped above. The earlier example with a cap of
                    // 64 gives the root plus "thumbs/a.jpg?s=64".
                    StringBuffer buffer = new StringBuffer(mServerRoot);
                    buffer.append(uri_0);
                    buffer.append(result);

                    result = buffer.toString();
                }
            }
        }

        return result;
    }

    private String getDirectoryName(Uri uri)
    {
        final String name = uri.getLastPathSegment();
        int stringId = 0;

        // isMediaRoot classifies the URI as one of the server's special folders. Cases not listed
        // keep the last path segment as the name.
        MediaFileHelper.DirectoryServer dir = MediaFileHelper.isMediaRoot(uri.toString());
        switch (dir)
        {
            case RecentlyAdded:
                stringId = R.string.connectbrowserlib_directory_recently_added;
                break;
            case MySyncUPFiles:
                stringId = R.string.connectbrowserlib_directory_client_mysyncupfiles;
                break;
            case Documents:
                stringId = R.string.connectbrowserlib_directory_client_doc;
                break;
            case Video:
                stringId = R.string.connectbrowserlib_directory_client_video;
                break;
            case Music:
                stringId = R.string.connectbrowserlib_directory_client_audio;
                break;
            case Pictures:
                stringId = R.string.connectbrowserlib_directory_client_image;
                break;
        }

        return (stringId != 0 ? getString(stringId) : name);
    }

    private int getDirectoryIcon(Uri uri)
    {
        // Folders not listed keep the generic folder icon.
        int iconId = R.drawable.type_folder;

        MediaFileHelper.DirectoryServer dir = MediaFileHelper.isMediaRoot(uri.toString());
        switch (dir)
        {
            case MySyncUPFiles:
                iconId = R.drawable.type_folder;
                break;
            case RecentlyAdded:
                iconId = R.drawable.type_recent;
                break;
            case Pictures:
                iconId = R.drawable.type_photo;
                break;
            case Documents:
                iconId = R.drawable.type_document;
                break;
            case Video:
                iconId = R.drawable.type_video;
                break;
            case Music:
                iconId = R.drawable.type_audio;
                break;
        }

        return iconId;
    }

    /**
     * Created lazily from mServerRoot and cached, so the root listing and isRecentlyAddedDirectory
     * compare against the same URL.
     */
    DavResource resourceRecent = null;

    private DavResource getRecentlyAddedResource()
    {
        if (resourceRecent == null)
        {
            // A client-side entry that is not fetched from the server. Its path is the encoded
            // enum name under the root, and it has a directory content type.
            resourceRecent = new DavResource(mServerRoot, SardineUtil.encode(MediaFileHelper.DirectoryServer.RecentlyAdded.name()),
                    null, null, "httpd/unix-directory",
                    null, false, null);
        }

        return resourceRecent;
    }

    private boolean isRootFolder(String uri)
    {
        // Exact string equality, so a URI without mServerRoot's trailing slash does not count as
        // root.
        if (!TextUtils.isEmpty(uri))
            return (uri.equals(mServerRoot));

        return false;
    }

    private boolean isRecentlyAddedDirectory(String uri)
    {
        if (!TextUtils.isEmpty(uri))
            return (uri.equals(getRecentlyAddedResource().getAbsoluteUrl()));

        return false;
    }

    public static List<DavResource> getRecentlyChangedResources(Sardine sardine, String url,
            StringBuffer newCTag)
            throws SardineException
    {
        // The cutoff is the current UTC time minus the configured number of days. It is formatted
        // in the HTTP date pattern and passed in the ctag position with depth -1, so the server
        // returns resources changed since then.
        Calendar recentlyChangedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        recentlyChangedDate.add(Calendar.DAY_OF_YEAR, -ConnectionService.RECENTLY_ADDED_HISTORY_IN_DAYS);
        Date date = recentlyChangedDate.getTime();
        String dateFormat = DateUtils.formatDate(date, "EEE, dd MMM yyyy HH:mm:ss zzz");

        return sardine.getChangedResources(url, dateFormat, -1,
                newCTag);
    }

}
