/*
 * Builds the information screens one at a time and checks what each shows and what a tap starts
 * next. Each test builds its own activity with Robolectric and reads the shadow's started-activity
 * queue after a click. The products list is measured and laid out by hand so that its first card
 * exists.
 */
package com.obtazo.transfer.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.AppTestRunner;
import com.obtazo.discover.activity.QRCodeActivity;
import com.obtazo.transfer.R;
import com.obtazo.uicommon.activity.ExploreNeroProductsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The about screen, the vendor's products list, the no-device help's advice for an iPhone and the
 * permission screen.
 */
@RunWith(AppTestRunner.class)
public class InfoScreensTest {

    @Test
    public void aboutShowsNameVersionAndOpensTheLicence() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected title joins the app name and the installed versionName with a space.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.app_name) + " " + version,
                ((TextView) about.findViewById(R.id.txtAppVersion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.txtCopyright)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        about.findViewById(R.id.txtEula).performClick();
        // The licence opens as an ACTION_VIEW intent to a web page, not as an activity within the
        // app.
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("http://www.vendor.example/"));
    }

    /**
     * The extras follow what the settings menu sends: an app name and the product indices 0 to 6.
     */
    @Test
    public void exploreListsTheProductsTheMenuNames() {
        // As the settings menu opens it: the app name and seven products.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreNeroProductsActivity.class)
                .putExtra("AppName", "File Transfer")
                .putIntegerArrayListExtra("products", new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)));
        ExploreNeroProductsActivity explore = Robolectric.buildActivity(ExploreNeroProductsActivity.class, intent).setup().get();
        RecyclerView list = explore.findViewById(R.id.recyclerView);
        // Under Robolectric a RecyclerView creates no children until it is measured and laid out;
        // fixed sizes give it room for the first card.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Seven indices produce seven items.
        assertEquals(7, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        // Index 0 is listed first and shows the stream-stick product title.
        assertEquals(explore.getString(R.string.uicommon_product_stream_stick),
                ((TextView) first.findViewById(R.id.txtProductTitle)).getText().toString());
        first.performClick();
        Intent page = shadowOf(explore).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A tap opens a page whose address carries that product's key.
        assertTrue(page.getDataString().contains("NERO_STREAM_STICK"));
    }

    @Test
    public void noDeviceHelpToAnIphoneAdvisesShowingTheQrCode() {
        NoDeviceHelpActivity help = Robolectric.buildActivity(NoDeviceHelpActivity.class).setup().get();
        ArrayList<View> ios = new ArrayList<>();
        // The iPhone entry is found by its visible text.
        help.getWindow().getDecorView().findViewsWithText(ios, help.getString(R.string.app_help_to_ios), View.FIND_VIEWS_WITH_TEXT);
        ios.get(0).performClick();
        // The dialog fragment is shown through a transaction on the main looper, so the looper is
        // idled before the fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the advice dialog is the first fragment the screen holds.
        Dialog advice = ((DialogFragment) help.getSupportFragmentManager().getFragments().get(0)).getDialog();
        assertTrue(((TextView) advice.findViewById(R.id.txtTitle)).getText().toString().contains(help.getString(R.string.app_name)));
        advice.findViewById(R.id.btnShow).performClick();
        // Choosing to show the code opens QRCodeActivity and closes the help screen.
        assertEquals(QRCodeActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }

    @Test
    public void permissionScreenTellsWhyAndClosesOnTheAnswer() {
        // The extras follow what the receiver sends: the permission and the id of the string that
        // explains it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestPermissionActivity.class)
                .putExtra("key_permission", Manifest.permission.CAMERA)
                .putExtra("key_permission_toast", R.string.app_no_permission);
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        // The explanation toast is shown as soon as the screen is set up.
        assertEquals(activity.getString(R.string.app_no_permission), ShadowToast.getTextOfLatestToast());
        // The fragment tagged "RxPermissions" carries out the request, so the denial is delivered
        // to it.
        Fragment asker = activity.getSupportFragmentManager().findFragmentByTag("RxPermissions");
        asker.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Two toasts are counted: the explanation at start and one more after the denial.
        assertEquals(2, ShadowToast.shownToastCount());
        // The screen closes after the answer, even though it was a denial.
        assertTrue(activity.isFinishing());
    }
}
