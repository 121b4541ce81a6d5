/*
 * Runs the settings screen: a keep-awake switch, a reset entry that shows the last connected host,
 * and links to help, about, share and feedback. Both settings are read from and written to the
 * application's shared setting object. onCreate calls initUI to find the two preference views and
 * attach their listeners, and onResume fills them from the stored values. The feedback flow asks
 * whether the user likes the app and then either opens the store page or the feedback screen.
 */
package com.obtazo.android.kwiksync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.android.kwiksync.common.CommonUtility;
import com.obtazo.android.kwiksync.uikit.PreferenceItemView;
import com.obtazo.uicommon.activity.WebActivity;

import java.util.Locale;

public class PreferencesActivity extends WTBaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // Binding must come after setContentView, since ButterKnife looks the views up in the inflated
    // layout.
    ButterKnife.bind(this);

    // The portrait-only flag is a boolean resource, so it can differ between device
    // configurations.
    if (getResources().getBoolean(R.bool.portrait_only)){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // This uses the framework action bar from getActionBar(), which exists only from Honeycomb on,
    // hence the version check.
    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      getActionBar().setHomeButtonEnabled(true);
    }

    initUI();
    handleActionBarBackground();
  }//end onCreate()

  /**
   * These fields are set in initUI, and onResume dereferences them, so initUI has to run in
   * onCreate before the first resume.
   */
  private PreferenceItemView mKeepAwake;
  private PreferenceItemView mConnectionReset;
  private PreferenceItemView mAbout;
  private void initUI () {
    mKeepAwake = (PreferenceItemView)findViewById(R.id.preference_keep_awake);
    // Each change of the switch is written to the stored setting at once; there is no separate
    // save step.
    mKeepAwake.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        WifiSyncApplication.getInstance().getSetting().setKeepDeviceAwake(arg1);
      }});

    mConnectionReset = (PreferenceItemView)findViewById(R.id.preference_connection_reset);
    mConnectionReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {

        // An empty host label means there is nothing to reset, so the tap does nothing and no
        // disconnect is attempted.
        if ( mConnectionReset.getDefaultValue().getText().equals("") )
          return;

        // The label and the stored host are cleared before the disconnect, so both are already
        // empty even if Disconnect throws.
        mConnectionReset.getDefaultValue().setText("");
        WifiSyncApplication.getInstance().getSetting().setmLastConnectHost("");

        try {
          WifiSyncApplication.getInstance().getClient().Disconnect();
        } catch (ABClientException e) {
          // A failed disconnect is only printed; the host stays cleared.
          e.printStackTrace();
        }

      }
    });
   }

  @Override
  protected void onResume() {
    // Reloading on every resume shows values changed while the screen was away. When the stored
    // value differs from the switch, setChecked fires the listener above, which writes the same
    // value back.
    mKeepAwake.getSwitch().setChecked(WifiSyncApplication.getInstance().getSetting().getKeepDeviceAwake());
    mConnectionReset.getDefaultValue()
    .setText(WifiSyncApplication.getInstance().getSetting().getmLastConnectHost());
    super.onResume();
  }//end onResume()

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Filled by ButterKnife.bind in onCreate.
   */
  @BindView(R.id.setting_knowhow)
  TextView mKnowHow;
  public void onKnowHowTextClicked (View view) {
    // WebActivity reads the page address from the KEY_NOTIFICATION_URL extra; here that is the
    // help category page.
    Intent intent = new Intent(this, WebActivity.class);
    intent.putExtra("KEY_NOTIFICATION_URL", PreferencesActivity.WifiTransfer_URL);
    startActivity(intent);

  }

  public void onFaqClicked (View view) {
    // The FAQ entry opens the same help page as the know-how entry.
    onKnowHowTextClicked(view);
  }

  public void onAboutClicked (View view) {
    Intent intent = new Intent(this, AboutActivity.class);
    startActivity(intent);
  }


  public void onShareClicked (View view) {
    String text = getResources().getString(R.string.share_content);
    // The shared text carries an [APP_URL] placeholder that is replaced with the store link; if
    // the string has no placeholder, the text is sent unchanged.
    text = text.replace("[APP_URL]", APP_URL);

    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
    share.putExtra(Intent.EXTRA_TEXT, text);
    // The chooser is titled with this activity's title.
    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(Intent.createChooser(share, getTitle()));
  }


  public void onSendFeedbackClicked (View view) {
    // First dialog of the feedback flow: Yes leads to the like dialog, and No goes straight to the
    // feedback screen.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(this.getResources().getString(R.string.common_message_ask_user));
    builder.setTitle(this.getResources().getString(R.string.app_name));
    builder.setPositiveButton(this.getResources().getString(R.string.common_Yes), (dialog, which) -> {
      showUserLikeDialog();
      dialog.dismiss();
    });
    builder.setNegativeButton(this.getResources().getString(R.string.common_No), (dialog, which) -> {
      showFeedbackActivity();
      dialog.dismiss();
    });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  private void showUserLikeDialog() {
    // Second step for a user who answered Yes: one button opens the store page to write a review,
    // the other opens the feedback screen.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(this.getResources().getString(R.string.common_message_user_like));
    builder.setTitle(this.getResources().getString(R.string.app_name));
    builder.setPositiveButton(this.getResources().getString(R.string.common_write_review), (dialog, which) -> {
      showAppStoreUri();
      dialog.dismiss();
    });
    builder.setNegativeButton(this.getResources().getString(R.string.common_feedback), (dialog, which) -> {
      showFeedbackActivity();
      dialog.dismiss();
    });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Opens the store link with ACTION_VIEW, leaving the system to pick the app that handles it.
   */
  public void showAppStoreUri() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);

    Locale.getDefault();
    intent.setData(Uri.parse(APP_URL));
    startActivity(intent);
  }

  protected void showFeedbackActivity() {
    CommonUtility.showFeedbackActivity(this);
  }

  static String strKnowHow = "com.obtazo.ngst.android";
  static String uriKnowHow = "neroknowhow://faq?app=wifisync&lang=";
  private static String APP_URL = "https://play.google.com/store/apps/details?id=com.obtazo.android.kwiksync&referrer=utm_source=ShareWithFriends&utm_campaign=WiFiTransfer";
  private static String WifiTransfer_URL ="https://help.example/category/wifi-sync/";

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
   * the return after the try means it exists.
   */
  public static boolean isAppInstalled(Context context,String packageName) {
    try {
      context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }


}
