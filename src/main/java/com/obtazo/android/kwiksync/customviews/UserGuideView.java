/*
 * Builds the on-screen guide that tells the user how to reach the phone's WebDAV server from a
 * Windows or Mac computer. init inflates the layout, fills in the device model, and wires a
 * Windows/Mac radio group so the matching instructions wrapper is shown, then sets up the FAQ
 * links and the Wi-Fi settings shortcut. Callers then push network state through setWifiStatus,
 * which writes the SSID and the http address and switches between the with-Wi-Fi and no-Wi-Fi
 * regions. While the no-Wi-Fi wrapper is visible, radio changes leave the wrappers alone, so
 * setWifiStatus reapplies the radio choice itself when Wi-Fi returns.
 */
package com.obtazo.android.kwiksync.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.android.kwiksync.Constant;
import com.obtazo.android.kwiksync.common.DeviceHelper;
import com.obtazo.android.kwiksync.common.SystemUtil;
import com.obtazo.android.kwiksync.webdav.R;
import com.obtazo.common.viewcontrols.OnFilteredClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserGuideView extends LinearLayout {
    private TextView mTxtGoToSetting;
    LinearLayout mHasWifiRegion;
    LinearLayout mHasnoWifiRegion;

    TextView mTxtDeviceName;
    TextView mTxtWifi;

    TextView mTxtIPInWindows;
    TextView mTxtIPInMac;
    TextView mTxtFAQPC;
    TextView mTxtFAQMac;
    TextView mTxtFAQNoWiFi;

    private RadioGroup mDeviceGroup;

    private View wrapperWindows;
    private View wrapperMAC;
    private View wrapperNoWifi;

    private Context mContext;

    /**
     * Each FAQ target has a German and an English page; the German one is chosen when the default
     * locale's language is German.
     */
    private String PC_Url_DE = "https://support.example/?p=27616&lang=de";
    private String PC_Url_EN = "https://support.example/?p=27611";

    private String Mac_Url_DE = "https://support.example/?p=27620&lang=de";
    private String Mac_Url_EN = "https://support.example/?p=15477";
    private enum DeviceInfoType {
        DeviceName, WifiSSID,
    }

    private SimpleAdapter mDeviceInfoAdapter;
    private List<Map<String, Object>> mDeviceInfoData = new ArrayList<>();
    private final String LISTITEM_DEVICEINF_TYPE = "type";
    private final String LISTITEM_DEVICEINF_ICON = "icon";
    private final String LISTITEM_DEVICEINF_MESSAGE = "message";

    public UserGuideView(Context context) {
        super(context);
        init(context);
    }

    public UserGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared by both constructors. The Wi-Fi settings click casts the context to Activity, so this
     * view must be inflated with an Activity context or that click throws ClassCastException.
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.webdav_controller_userguide_main, this);
        mTxtGoToSetting = (TextView) findViewById(R.id.txtGoToSetting);
        mHasWifiRegion = (LinearLayout) findViewById(R.id.wrapperWithWifi);
        mHasnoWifiRegion = (LinearLayout) findViewById(R.id.wrapperWithoutWifi);
        mTxtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        String deviceString = context.getString(R.string.webdav_mobile_is_available);
        // The string resource carries a [MOBILE_NAME] placeholder that is replaced with the device
        // model.
        deviceString = deviceString.replace("[MOBILE_NAME]", SystemUtil.getSystemModel());
        mTxtDeviceName.setText(deviceString);
        mTxtWifi = (TextView)findViewById(R.id.txtWifi);
        // Shows the local device name until setWifiStatus overwrites this field with the SSID.
        mTxtWifi.setText(DeviceHelper.getLocalDeviceName());
        mTxtIPInWindows = (TextView) findViewById(R.id.txtIPAddressInWindows);
        mTxtIPInMac = (TextView) findViewById(R.id.txtIPAddressInMac);

        mTxtFAQPC = (TextView) findViewById(R.id.txtFAQPC);
        mTxtFAQMac = (TextView) findViewById(R.id.txtFAQMac);
        mTxtFAQNoWiFi = (TextView)findViewById(R.id.txtFAQWIFI);

        final ImageView imgMacInfo = (ImageView) findViewById(R.id.imgMacInfo);
        // Runs before every draw for as long as the view lives, keeping the Mac address text 60 px
        // narrower than the image; for a 400 px image the text gets 340 px. Returning true lets
        // the frame draw.
        imgMacInfo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int imgWidth = imgMacInfo.getMeasuredWidth();
                mTxtIPInMac.setWidth(imgWidth - 60);
                return true;
            }
        });

        wrapperWindows = findViewById(R.id.wrapperWindows);
        wrapperMAC = findViewById(R.id.wrapperMac);

        wrapperNoWifi = findViewById(R.id.wrapperNoWifi);
        mDeviceGroup = (RadioGroup) findViewById(R.id.groupDeviceType);
        // Hides both wrappers, then shows only the one for the checked button. It returns early
        // while the no-Wi-Fi wrapper is up, so the no-Wi-Fi screen is never covered by
        // instructions.
        mDeviceGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (wrapperNoWifi.getVisibility() == View.VISIBLE) {
                return;
            }
            int viewId = group.getCheckedRadioButtonId();
            wrapperWindows.setVisibility(View.GONE);
            wrapperMAC.setVisibility(View.GONE);
            if (viewId == R.id.rdbWindows) {
                wrapperWindows.setVisibility(View.VISIBLE);
            } else if (viewId == R.id.rdbMac) {
                wrapperMAC.setVisibility(View.VISIBLE);
            }
        });
        // Checking Windows here fires the listener above, so Windows instructions are the default
        // selection.
        mDeviceGroup.check(R.id.rdbWindows);

        setFAQ();

        mTxtGoToSetting.setOnClickListener(new OnFilteredClickListener() {
            @Override
            protected void onFilteredClick(View v) {
                ((Activity)context).startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // The no-Wi-Fi FAQ follows the current radio choice; with neither button checked, a click
        // does nothing.
        mTxtFAQNoWiFi.setOnClickListener(new OnFilteredClickListener() {
            @Override
            protected void onFilteredClick(View v) {
                int checkId = mDeviceGroup.getCheckedRadioButtonId();
                if (checkId == R.id.rdbWindows) {
                    onPCFAQClicked();
                } else if (checkId == R.id.rdbMac) {
                    onMacFAQClicked();
                }
            }
        });
    }


    public void setWifiStatus(String ssid, String localIP) {
        // Android reports "<unknown ssid>" when the network name is not available; it is shown as
        // "Unknown" and, being non-empty, still counts as a Wi-Fi connection below.
        ssid = TextUtils.equals("<unknown ssid>", ssid) ? "Unknown" : ssid;
        String wifiInfo = TextUtils.isEmpty(ssid) ? mContext.getString(R.string.webdav_no_wifi) : ssid;
        // Strip surrounding quotes from the SSID
        if (wifiInfo.length() > 2 && wifiInfo.charAt(0) == '"' && wifiInfo.charAt(wifiInfo.length()-1) == '"') {
            wifiInfo = wifiInfo.substring(1, wifiInfo.length()-1);
        }
        mTxtWifi.setText(wifiInfo);

        mTxtIPInWindows.setText(getConnectAddress(localIP));
        mTxtIPInMac.setText(getConnectAddress(localIP));

        // Both an SSID and an IP are required; an IP with a null SSID still selects the no-Wi-Fi
        // layout.
        boolean hasWIFI = !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(localIP);
        if (hasWIFI) {
            mHasWifiRegion.setVisibility(VISIBLE);
            mHasnoWifiRegion.setVisibility(GONE);
            wrapperNoWifi.setVisibility(View.GONE);
            // Repeats the radio-group logic because the listener ignored selection changes made
            // while the no-Wi-Fi wrapper was visible.
            int viewId = mDeviceGroup.getCheckedRadioButtonId();
            wrapperWindows.setVisibility(View.GONE);
            wrapperMAC.setVisibility(View.GONE);
            if (viewId == R.id.rdbWindows) {
                wrapperWindows.setVisibility(View.VISIBLE);
            } else if (viewId == R.id.rdbMac) {
                wrapperMAC.setVisibility(View.VISIBLE);
            }
        } else{
            mHasWifiRegion.setVisibility(GONE);
            mHasnoWifiRegion.setVisibility(VISIBLE);
            wrapperNoWifi.setVisibility(View.VISIBLE);
            wrapperWindows.setVisibility(View.GONE);
            wrapperMAC.setVisibility(View.GONE);
        }
    }

    private String getConnectAddress(String localIP) {
        if (TextUtils.isEmpty(localIP)) {
            return "";
        }

        return String.format("http://%s:%s", localIP, String.valueOf(Constant.PORT_WEBDAV_SERVER));
    }

    /**
     * LinkBuilder finds the FAQ string inside each TextView's text and turns that part into an
     * underlined, grey clickable span, one for the PC page and one for the Mac page.
     */
    private void setFAQ() {
        Link linkPC = new Link(getResources().getString(R.string.webdav_faq))
                .setTextColor(getResources().getColor(R.color.webdav_light_grey))
                .setTextColorOfHighlightedLink(getResources().getColor(R.color.webdav_light_grey))
                .setHighlightAlpha(0.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        onPCFAQClicked();
                    }
                });
        LinkBuilder.on(mTxtFAQPC)
                .addLink(linkPC)
                .build();

        Link linkMac = new Link(getResources().getString(R.string.webdav_faq))
                .setTextColor(getResources().getColor(R.color.webdav_light_grey))
                .setTextColorOfHighlightedLink(getResources().getColor(R.color.webdav_light_grey))
                .setHighlightAlpha(0.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        onMacFAQClicked();
                    }
                });
        LinkBuilder.on(mTxtFAQMac)
                .addLink(linkMac)
                .build();
    }

    private void onPCFAQClicked() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Locale locale = Locale.getDefault();
        // Both constants have language "de", so any German-language locale, such as de_AT, picks
        // the German page, while fr_FR falls back to English.
        if (isEqual(locale, Locale.GERMANY) || isEqual(locale, Locale.GERMAN)) {
            intent.setData(Uri.parse(PC_Url_DE));
        } else {
            intent.setData(Uri.parse(PC_Url_EN));
        }
        // Opens the chosen page through whatever app handles ACTION_VIEW for that URI.
        getContext().startActivity(intent);
    }

    private void onMacFAQClicked() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Locale locale = Locale.getDefault();
        if (isEqual(locale, Locale.GERMANY) || isEqual(locale, Locale.GERMAN)) {
            intent.setData(Uri.parse(Mac_Url_DE));
        } else {
            intent.setData(Uri.parse(Mac_Url_EN));
        }

        getContext().startActivity(intent);
    }


    /**
     * Compares only language codes and ignores country; a null on either side gives false.
     */
    private boolean isEqual(Locale first, Locale second) {
        if (first == null || second == null) {
            return false;
        }

        return first.getLanguage().equals(second.getLanguage());
    }
}
