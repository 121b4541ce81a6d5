/*
 * Robolectric checks of the transfer progress screen: three transfer rows are written through the
 * content resolver, the activity is started, and the rows it lists, their texts and progress bars
 * are compared with expected values. Then the first row's context menu is built by hand and its
 * cancel item is chosen, and the intent sent to the transfer service is examined. Each row's URI
 * is returned by the insert helper, so the stop intent can be matched against the row it should
 * name.
 */
package com.obtazo.android.webdavbrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtazo.AppTestRunner;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.TransferService;
import com.obtazo.android.webdavbrowser.provider.TransferContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TransferProgressActivityTest {

    /**
     * Builds one download row from the helper's default values, overrides the fields the screen
     * reads, and stores it through the application's content resolver.
     */
    private Uri insert(String title, int status, long saved, String attributes, long added) {
        ContentValues v = TransferContract.TransferHelper.getDefaultTransferValues();
        v.put("title", title);
        v.put("status", status);
        v.put("direction", 1);
        v.put("size_saved", saved);
        // The total is fixed at 2048 bytes, so a row's expected progress is simply its saved size
        // as a share of 2048.
        v.put("size_total", 2048L);
        v.put("duration", 1000L);
        v.put("attributes", attributes);
        v.put("date_added", added);
        Application app = RuntimeEnvironment.getApplication();
        // The returned URI identifies the row; the cancel check later expects exactly this URI as
        // the stop intent's data.
        return app.getContentResolver().insert(TransferContract.Transfer.getContentUri(), v);
    }

    @Test
    public void listsVisibleTransfersAndCancelsARunningOne() {
        // The date_added values of 3, 2 and 1 give a known order; the newer rows are expected
        // first in the list.
        Uri running = insert("run.bin", 1, 512, "visible", 3);
        insert("done.bin", 5, 2048, "visible", 2);
        // This finished row has empty attributes instead of "visible", and the count below expects
        // it to be left out of the list.
        insert("hidden.bin", 5, 2048, "", 1);

        TransferProgressActivity activity = Robolectric.buildActivity(TransferProgressActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Two rows are counted because the row without "visible" is excluded.
        assertEquals(2, list.getAdapter().getCount());
        // Makes the ListView create its child views, so getChildAt returns real rows instead of
        // null.
        shadowOf(list).populateItems();

        View first = list.getChildAt(0);
        assertEquals("run.bin", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The expected three seconds match the row's numbers: 1536 of 2048 bytes remain, and 512
        // bytes were saved in 1000 ms, so 1536 / 512 = 3 seconds.
        assertEquals("Downloading, 00:03 left", ((TextView) first.findViewById(R.id.status)).getText().toString());
        // 512 of 2048 bytes is 25 percent.
        assertEquals(25, ((ProgressBar) first.findViewById(R.id.progress_bar)).getProgress());
        View second = list.getChildAt(1);
        assertEquals("done.bin", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.status)).getText().toString().startsWith("Downloaded "));
        // A finished transfer is expected to hide its progress area entirely, not just show it
        // full.
        assertEquals(View.GONE, second.findViewById(R.id.progress).getVisibility());

        // The context menu is built directly, and the AdapterContextMenuInfo carries the first
        // row's position and adapter id, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, first,
                new AdapterView.AdapterContextMenuInfo(first, 0, list.getAdapter().getItemId(0)));
        // A transfer that is still running is expected to offer resume only as a disabled item.
        assertFalse(menu.findItem(R.id.resume).isEnabled());
        MenuItem cancel = menu.findItem(R.id.cancel);
        assertTrue(activity.onContextItemSelected(cancel));
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals(TransferService.ACTION_TRANSFER_STOP, stop.getAction());
        assertEquals(running, stop.getData());
        // Besides the stop action and the row's URI, the intent carries a status extra of 4. The
        // default of 0 makes a missing extra fail the check.
        assertEquals(4, stop.getIntExtra("status", 0));
    }
}
