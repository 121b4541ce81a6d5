/*
 * Builds the user-guide screen from its layout. It shows the available media-home servers through
 * a ServerListAdapter supplied by the caller and passes item clicks to a registered callback. It
 * also shows this phone's model and Wi-Fi name and the address other devices use to connect. A
 * radio group shows one of four instruction panels at a time. setWifiStatus updates the Wi-Fi text
 * and both address fields, and switches between the connected and not-connected regions.
 */
package com.obtazo.android.kwiksync.customcontrol;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obtazo.android.kwiksync.Constant;
import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.ServerListAdapter;
import com.obtazo.android.kwiksync.common.DeviceHelper;
import com.obtazo.android.kwiksync.entity.CustomServerInfo;
import com.obtazo.android.kwiksync.common.SystemUtil;
import com.obtazo.uicommon.customcontroller.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserGuideView extends LinearLayout {
    private Context mContext;
	private ServerListAdapter mMediaHomeDataAdapter;
	private MediaHomeClickedCallback mMediaHomeClickedCallback;
	private List<Map<String, Object>> mDeviceInfoData = new ArrayList<>();
	private SimpleAdapter mDeviceInfoAdapter;

	ListViewForScrollView mlstMediaHomeDevice;
	LinearLayout mHasWifiRegion;
	LinearLayout mHasnoWifiRegion;
	TextView mTxtDeviceName;
	TextView  mTxtWifi;
	TextView mTxtIPInWindows;
	TextView mTxtIPInMac;

	private enum DeviceInfoType {
		DeviceName,
		WifiSSID,
	}
	private final String LISTITEM_DEVICEINF_TYPE = "type";
	private final String LISTITEM_DEVICEINF_ICON = "icon";
	private final String LISTITEM_DEVICEINF_MESSAGE = "message";
	
	public UserGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserGuideView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
        mContext = context;
		LayoutInflater.from(context).inflate(R.layout.controller_userguide_main, this);


		mlstMediaHomeDevice = (ListViewForScrollView)this.findViewById(R.id.lstMediaHomeDevice);
		mlstMediaHomeDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from whatever adapter the list holds when it is clicked, so a
				// later call to setMediaHomeDataAdapter takes effect without re-registering this
				// listener.
				ServerListAdapter adapter = (ServerListAdapter)mlstMediaHomeDevice.getAdapter();
				CustomServerInfo clickedItem = (CustomServerInfo)adapter.getItem(position);
				if(mMediaHomeClickedCallback != null)
					mMediaHomeClickedCallback.onMediaHomeClicked(clickedItem);
			}
		});

        mHasWifiRegion = (LinearLayout) findViewById(R.id.wrapperWithWifi);
        mHasnoWifiRegion = (LinearLayout) findViewById(R.id.wrapperWithoutWifi);
        mTxtDeviceName = (TextView)findViewById(R.id.txtDeviceName);
        String title = mContext.getString(R.string.mobile_is_available);
        // The localized string holds a [MOBILE_NAME] placeholder that is replaced with the device
        // model.
        title = title.replace("[MOBILE_NAME]", SystemUtil.getSystemModel());
        mTxtDeviceName.setText(title);

		mTxtWifi = (TextView) findViewById(R.id.txtWifi);
		mTxtWifi.setText(DeviceHelper.getLocalDeviceName());

		mTxtIPInWindows = (TextView)findViewById(R.id.txtIPAddressInWindows);
		mTxtIPInMac = (TextView)findViewById(R.id.txtIPAddressInMac);

		final ImageView imgMacInfo = (ImageView) findViewById(R.id.imgMacInfo);
		ViewTreeObserver vto = imgMacInfo.getViewTreeObserver();
		// Runs before every draw and keeps the Mac address text 60 pixels narrower than the Mac
		// image beside it. Returning true lets the draw go ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int width = imgMacInfo.getMeasuredWidth();
				mTxtIPInMac.setWidth(width - 60);
				return true;
			}
		});

		TextView txtMobileInfo2= (TextView)findViewById(R.id.txtMobileInfo2);

		final ScrollView wrapperWindows = (ScrollView) findViewById(R.id.wrapperWindows);
		final ScrollView wrapperNero = (ScrollView) findViewById(R.id.wrapperNero);
		final ScrollView wrapperMac = (ScrollView) findViewById(R.id.wrapperMac);
		final ScrollView wrapperMobile = (ScrollView) findViewById(R.id.wrapperMobile);

		RadioGroup groupDeviceType = (RadioGroup) findViewById(R.id.groupDeviceType);
		// Hides all four panels and then shows only the one for the checked button, so exactly one
		// panel is visible.
		groupDeviceType.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radio = (RadioButton)findViewById(group.getCheckedRadioButtonId());
            wrapperWindows.setVisibility(GONE);
            wrapperNero.setVisibility(GONE);
            wrapperMac.setVisibility(GONE);
            wrapperMobile.setVisibility(GONE);
            switch (radio.getId()){
                case R.id.rdbWindows:
                    wrapperWindows.setVisibility(VISIBLE);
                    break;
                case R.id.rdbNero:
                    wrapperNero.setVisibility(VISIBLE);
                    break;
                case R.id.rdbMac:
                    wrapperMac.setVisibility(VISIBLE);
                    break;
                case R.id.rdbMobile:
                    wrapperMobile.setVisibility(VISIBLE);
                    break;
            }

        });
		// Called after the listener is attached so that the change callback can show the Windows
		// panel at start-up.
		groupDeviceType.check(R.id.rdbWindows);
	}

	public void setMediaHomeDataAdapter(ServerListAdapter mediaHomeDataAdapter) {
		mMediaHomeDataAdapter = mediaHomeDataAdapter;
		mlstMediaHomeDevice.setAdapter(mMediaHomeDataAdapter);
	}
	
	public void notifyMediaHomeDataChanged() {
		ServerListAdapter mediaHomeDataAdapter = (ServerListAdapter)mlstMediaHomeDevice.getAdapter();
		if (mediaHomeDataAdapter != null)
			mediaHomeDataAdapter.notifyDataSetChanged();
	}
	
	public void setMediaHomeClickedCallback(MediaHomeClickedCallback callback) {
		mMediaHomeClickedCallback = callback;
	}
	
	public interface MediaHomeClickedCallback {
		public void onMediaHomeClicked(CustomServerInfo model);
	}

	public void setWifiStatus(String ssid, String ipAddr) {
		// This is the platform's marker for an SSID it cannot read; it is shown as "Unknown" and
		// counts as connected.
		if (TextUtils.equals("<unknown ssid>", ssid)) {
			ssid = "Unknown";
		}

		String displayName = ssid;
		if (TextUtils.isEmpty(ssid)) {
			displayName = mContext.getString(R.string.no_wifi);
		}

		// Strips the surrounding quotes the platform puts around SSIDs: "\"Home\"" becomes Home. A
		// bare pair of quotes is left unchanged.
		if (displayName.length() > 2 && displayName.charAt(0) == '"' && displayName.charAt(displayName.length() - 1) == '"'){
			displayName = displayName.substring(1, displayName.length() - 1);
		}

		mTxtWifi.setText(displayName);

        mTxtIPInWindows.setText(getConnectAddress(ipAddr));
        mTxtIPInMac.setText(getConnectAddress(ipAddr));

		// The choice uses the raw SSID and address rather than the display text, so the "no Wi-Fi"
		// label never makes the view look connected.
		if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(ipAddr)){
			mHasnoWifiRegion.setVisibility(VISIBLE);
			mHasWifiRegion.setVisibility(GONE);
		}else {
			mHasWifiRegion.setVisibility(VISIBLE);
			mHasnoWifiRegion.setVisibility(GONE);

		}
	}

	private String getConnectAddress(String ipAddr) {
		if (TextUtils.isEmpty(ipAddr)){
			return "";
		}

		return String.format("http://%s:%s", ipAddr, String.valueOf(Constant.PORT_WEBDAV_SERVER));
	}
}
