/*
 * Drives MediaBrowserActivity and HistoryActivity over a FakeMediaStore installed anew before each
 * test, with files under the app's cache directory or the public Pictures folder. idle waits out
 * background loading, and laidOut gives a RecyclerView a fixed 480 by 800 layout so its rows exist
 * as child views to click. The tests cover selecting across tabs and returning the result,
 * filtering by name, and opening a received file's details from the history list.
 */
package com.obtazo.mediabrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.obtazo.AppTestRunner;
import com.obtazo.history.HistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media browser over a fake media store, and the received-files list that opens a file's
 * detail screen.
 */
@RunWith(AppTestRunner.class)
public class MediaBrowserActivityTest {
    private FakeMediaStore mStore;
    private File mRoot;

    @Before
    public void setUp() {
        // Each test gets an empty store registered under "media".
        mStore = FakeMediaStore.install();
        mRoot = RuntimeEnvironment.getApplication().getCacheDir();
    }

    /**
     * A fixed wait of 50 rounds of 20 ms, about one second, not a wait on a condition.
     */
    private static void idle() throws InterruptedException {
        // The media store is read on an io thread and delivered on the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A RecyclerView that was never measured and laid out has no child views, so getChildAt would
     * return null.
     */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void picksSeveralFilesAcrossTabsAndSendsThem() throws Exception {
        File a = mStore.add(new File(mRoot, "DCIM/a.jpg"), "images");
        File b = mStore.add(new File(mRoot, "DCIM/b.jpg"), "images");
        mStore.add(new File(mRoot, "Movies/c.mp4"), "video");
        File song = mStore.add(new File(mRoot, "Music/d.mp3"), "audio");

        ActivityController<MediaBrowserActivity> controller = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        MediaBrowserActivity activity = controller.get();
        idle();
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // Three pages in the pager.
        assertEquals(3, pager.getAdapter().getItemCount());

        // The first fragment is the photos page; only the two images appear, not the video or
        // audio.
        RecyclerView photos = laidOut(activity.getSupportFragmentManager().getFragments().get(0).getView(), R.id.recyclerView);
        assertEquals(2, photos.getAdapter().getItemCount());
        // Newest first: b, then a.
        photos.getChildAt(0).findViewById(R.id.cb_checked).performClick();
        photos.getChildAt(1).findViewById(R.id.cb_checked).performClick();

        // Jumps to the third page without animation; the music fragment is then looked up by type
        // among all fragments.
        pager.setCurrentItem(2, false);
        idle();
        RecyclerView music = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.obtazo.mediabrowser.fragment.MusicFragment) {
                music = laidOut(f.getView(), R.id.recyclerView);
            }
        }
        // One audio file listed; the video is on none of the pages checked here.
        assertEquals(1, music.getAdapter().getItemCount());
        music.getChildAt(0).findViewById(R.id.cb_checked).performClick();

        TextView title = activity.findViewById(R.id.common_toolbar_title);
        // The toolbar title counts the files checked across both pages: two photos and one song.
        assertEquals(activity.getString(R.string.mediabrowser_files_selected, 3), title.getText().toString());
        // The right toolbar button returns the selection as the activity's result and finishes it.
        activity.findViewById(R.id.common_toolbar_right).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<?> files = (ArrayList<?>) shadow.getResultIntent()
                .getSerializableExtra(MediaBrowserActivity.MEDIA_BROWSER_SELECT_FILES_EXTRA);
        // The list follows the click order: b, a, then the song.
        assertEquals(Arrays.asList(b, a, song), files);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filteringShowsOnlyTheMatchingFiles() throws Exception {
        mStore.add(new File(mRoot, "DCIM/beach.jpg"), "images");
        mStore.add(new File(mRoot, "DCIM/city.jpg"), "images");
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        idle();
        RecyclerView photos = laidOut(activity.getSupportFragmentManager().getFragments().get(0).getView(), R.id.recyclerView);
        ((Filterable) photos.getAdapter()).getFilter().filter("Beach");
        idle();
        assertEquals(1, photos.getAdapter().getItemCount());
    }

    @Test
    public void historyListsReceivedFilesAndOpensTheirDetails() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Only the file under WiFi+Transfer is expected in the history; the one under Other is
        // left out.
        File received = mStore.add(new File(pictures, "WiFi+Transfer/photo.png"), "images");
        mStore.add(new File(pictures, "Other/elsewhere.png"), "images");

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        // The history list is the first child of containerLayout.
        ListView list = (ListView) ((android.view.ViewGroup) history.findViewById(R.id.containerLayout)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        // A click at position 0 with no view and id 0 is enough to open the detail screen.
        list.performItemClick(null, 0, 0);

        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(MediaDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen is built from the intent the history list started.
        MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, next).setup().get();
        assertEquals("photo.png", ((TextView) detail.findViewById(R.id.common_toolbar_title)).getText().toString());
        assertEquals(received.getAbsolutePath(), ((TextView) detail.findViewById(R.id.txtPath)).getText().toString());
        // A PNG file shows the image preview.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutImgPreview).getVisibility());
    }
}
