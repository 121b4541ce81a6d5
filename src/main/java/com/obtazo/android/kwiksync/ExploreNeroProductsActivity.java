/*
 * Hosts a screen that lists a fixed set of product advertisements inside a fragment, under a
 * toolbar titled with the products string. On first creation it builds the list of advertisement
 * use-case ordinals and hands it to the fragment. It then inflates the layout and wires the
 * toolbar. Both the toolbar navigation icon and the action-bar home item close the screen.
 */
package com.obtazo.android.kwiksync;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;
import com.obtazo.uicommon.fragment.ExploreNeroProductsFragment;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ExploreNeroProductsActivity extends AppCompatActivity implements ExploreNeroProductsFragment.OnFragmentInteractionListener {

    private Logger Log4j = Logger.getLogger(ExploreNeroProductsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swaps the default enter animation for a fade.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        // On recreation the fragment manager restores the fragment it already holds, so adding it
        // again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            // The fragment receives enum ordinals, not enum values, so reordering the constants of
            // UserCase changes which advertisements these integers select.
            ArrayList<Integer> advertisements = new ArrayList<>();
            advertisements.add(NeroAdvEntity.UserCase.NERO_STREAM_STICK.ordinal());
            advertisements.add(NeroAdvEntity.UserCase.AirBurn_BurnOnPC.ordinal());
            advertisements.add(NeroAdvEntity.UserCase.BIU_Backup_To_PC.ordinal());
            advertisements.add(NeroAdvEntity.UserCase.NSP_PlayToTV.ordinal());
            advertisements.add(NeroAdvEntity.UserCase.NSP_PlayToTVFromPC.ordinal());
            advertisements.add(NeroAdvEntity.UserCase.Receiver_Play_to_mobile.ordinal());
            advertisements.add(NeroAdvEntity.UserCase.DriveSpan_Consolidate_All_Your_Devices.ordinal());
            // commit() schedules the transaction instead of running it at once, so the container
            // inflated by setContentView below exists by the time the fragment is attached.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ExploreNeroProductsFragment.newInstance(getString(R.string.app_name), advertisements))
                    .commit();
        }

        setContentView(R.layout.activity_explore_nero_products);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            // The title is set inside the try because getSupportActionBar() can return null.
            getSupportActionBar().setTitle(R.string.common_nero_products);
        } catch (Exception e) {
            // title setup failures are ignored
        }

        // The navigation icon closes the activity directly with finish(), without going through
        // back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is routed through back handling, so it leaves the screen the same way the
        // back key does.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
