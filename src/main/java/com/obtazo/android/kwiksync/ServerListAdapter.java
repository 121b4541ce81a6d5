/*
 * Feeds the server list view with one row per server that the client holder reports. Each row
 * carries a local connect status. The cached list is rebuilt from the holder on every getCount and
 * notifyDataSetChanged. The rebuild keeps entries whose status is not NotConnected, so an
 * in-progress or established status survives the SDK refresh. setConnectStatus changes an entry's
 * status by server id, and getView shows either a progress bar or a status icon for each row.
 */
package com.obtazo.android.kwiksync;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.util.ClientHolder;
import com.obtazo.android.kwiksync.entity.CustomServerInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerListAdapter extends BaseAdapter {
    
    /**
     * Per instance, so each adapter inflates with the inflater of its own activity.
     */
    private LayoutInflater inflater = null;
    private Activity mActivity;

    private ClientHolder mClientHolder;
    /**
     * CopyOnWriteArrayList lets the rebuild loops iterate over their own snapshot while the list
     * itself is cleared and refilled.
     */
    private CopyOnWriteArrayList<CustomServerInfo> mLastSnapshot;
    private WifiSyncApplication mApplication;

    public ServerListAdapter(Activity mainActivity) {
        super();
        mActivity = mainActivity; 
        mApplication = WifiSyncApplication.getInstance();
        
        inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mClientHolder = mApplication.getClientHolder();
        mLastSnapshot = new CopyOnWriteArrayList<>();
    }

    @Override
    public final int getCount() {
        
        // Without a client holder the count is 0, so the list shows no rows.
        if(null != mClientHolder) {
            // Rebuilding here means every count query from the list view pulls the holder's
            // current server list.
            CopyServerInfoListFromSDK();

            return mLastSnapshot.size();
        }
        return 0;
    }

    @Override
    public final Object getItem(final int id) {
        // Positions at or past the end return null instead of throwing.
        if(id < mLastSnapshot.size()) {

            return mLastSnapshot.get(id);
        }

        return null;
    }

    @Override
    public final long getItemId(final int id) {
        // The row position is the id, which is why hasStableIds reports false.
        return id;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    
    @Override
    public void notifyDataSetChanged() {
        // The snapshot is refreshed before observers are told, so views that redraw read the new
        // list.
        if(null != mClientHolder) {
            CopyServerInfoListFromSDK();
        }
        
        super.notifyDataSetChanged();
    }

    /**
     * Example: the snapshot is [A Connecting, B NotConnected] and the SDK reports [B, C]. A is
     * kept aside but not listed again; B and C get new NotConnected entries. If the SDK instead
     * reports [A, C], the same A object with Connecting returns, followed by C NotConnected.
     */
    private void CopyServerInfoListFromSDK() {
        // keep entries whose connect status is in progress or established
        List<CustomServerInfo> connectServerList = new LinkedList<>();
        for (CustomServerInfo customServerInfo : mLastSnapshot) {
            if (customServerInfo.getStatus() != CustomServerInfo.ConnectStatus.NotConnected) {
                connectServerList.add(customServerInfo);
            }
        }

        // After the clear, only servers the holder still reports come back, so a server that
        // disappears loses its status even if it was connecting.
        mLastSnapshot.clear();
        for (ABServerInfo info : mClientHolder.getServerList()) {
            boolean found = false;
            for (CustomServerInfo customServerInfo : connectServerList) {
                // Matching uses ABServerInfo.equals, so the kept status carries over only when the
                // SDK's object compares equal to the stored one.
                if (customServerInfo.getABServerInfo().equals(info)) {
                    mLastSnapshot.add(customServerInfo);
                    found = true;
                    break;
                }
            }
            if (!found) {
                mLastSnapshot.add(new CustomServerInfo(info, CustomServerInfo.ConnectStatus.NotConnected));
            }
        }
    }

    @Override
    public View getView(final int id, final View view, final ViewGroup parent) {
        View rowView = view;
        final ImageView statusIcon;
        final TextView tv;
        final ProgressBar connectProgressBar;
        if (null == rowView) {
            // A new row is inflated only when the list view has none to recycle.
            rowView = inflater.inflate(R.layout.server_list_item_ex, null);
        }

        statusIcon = (ImageView)rowView.findViewById(R.id.iv_server_status);
        tv = (TextView)rowView.findViewById(R.id.server_title);
        tv.setTypeface(mApplication.getTypeRegular());
        connectProgressBar = (ProgressBar)rowView.findViewById(R.id.pb_connecting);

        CustomServerInfo connectServerInfo = (CustomServerInfo) getItem(id);
        if (null != connectServerInfo) {
            tv.setText(connectServerInfo.getABServerInfo().getInstanceName());
            // The checkmark follows the SDK's connected flag, not the local status.
            if (connectServerInfo.getABServerInfo().isConnected()) {
                statusIcon.setImageResource(R.drawable.wifisync_pc_checked);
            } else {
                statusIcon.setImageDrawable(null);
            }
            switch (connectServerInfo.getStatus()) {
                // While connecting, the progress bar takes the icon's place; every other status
                // shows the icon.
                case Connecting:
                    connectProgressBar.setVisibility(View.VISIBLE);
                    statusIcon.setVisibility(View.GONE);
                    break;
                default:
                    connectProgressBar.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return rowView;
    }

    public void setConnectStatus(CustomServerInfo.ConnectStatus status, int serverId) {
        for (CustomServerInfo customServerInfo : mLastSnapshot) {
            // Every entry with this id is updated. An unknown id changes nothing, but the list is
            // still rebuilt and redrawn.
            if (customServerInfo.getABServerInfo().getId() == serverId) {
                customServerInfo.setStatus(status);
            }
        }
        // The rebuild keeps this entry only if the new status is not NotConnected; setting
        // NotConnected gives the same result, because the server returns as a fresh NotConnected
        // entry.
        notifyDataSetChanged();
    }
}
