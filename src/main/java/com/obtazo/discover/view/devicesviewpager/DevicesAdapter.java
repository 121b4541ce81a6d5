/*
 * Holds the found devices as the pages of a RecyclerView-backed pager, one card per device.
 * addDevice and removeDevice can be called from any thread: runOnMain applies each change to
 * mDevices on the main looper and notifies the adapter in the same step. Cards are matched by id
 * without regard to case, so a device found again replaces its entry instead of adding a second
 * card. Each view holder builds one DeviceItemVM around the shared click callback, and bind only
 * swaps the device inside it.
 */
package com.obtazo.discover.view.devicesviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.common.entity.Device;
import com.obtazo.discover.R;
import com.obtazo.discover.databinding.DiscoverItemDeviceBinding;
import com.obtazo.discover.fragment.viewmodel.DeviceItemVM;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the found devices, one card each. A device is known by its id (compared without case):
 * finding it again updates its card, losing it removes the card. A tap on a card goes to the
 * OnSendFileClick given here.
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DevicesViewHolder> {

    private final Context mContext;
    private final OnSendFileClick mOnSendFileClick;
    private final List<Device> mDevices = new ArrayList<>();
    /**
     * Carries list changes from other threads to the main thread, where the adapter's reads and
     * notifications happen.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DevicesAdapter(Context context, OnSendFileClick onSendFileClick) {
        mContext = context;
        mOnSendFileClick = onSendFileClick;
    }

    /**
     * When posted, the change runs later on the main thread, after this method has returned and
     * released its lock.
     */
    public synchronized void addDevice(Device device) {
        runOnMain(() -> {
            // A known id is replaced in place, so its card keeps its page. With [A, b] in the
            // list, adding a device with id "B" sets index 1; a new id is appended as the last
            // page.
            int index = indexOf(device.getId());
            if (index >= 0) {
                mDevices.set(index, device);
            } else {
                mDevices.add(device);
            }
            // Redraws every page, since a replaced device may change any field its card shows.
            notifyDataSetChanged();
        });
    }

    /**
     * An unknown or null id changes nothing and sends no notification.
     */
    public synchronized void removeDevice(String id) {
        runOnMain(() -> {
            int index = indexOf(id);
            if (index >= 0) {
                mDevices.remove(index);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs the action at once on the main thread, otherwise posts it. In the posted case,
     * getItemCount called right after the add or remove can still return the old size.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mMainHandler.post(action);
        }
    }

    public synchronized Device getDevice(int position) {
        return mDevices.get(position);
    }

    /**
     * Linear scan over the list. A null id gives -1, so addDevice appends a device whose id is
     * null every time it is called.
     */
    private int indexOf(String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < mDevices.size(); i++) {
            if (id.equalsIgnoreCase(mDevices.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public DevicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        DiscoverItemDeviceBinding binding = DataBindingUtil.inflate(LayoutInflater.from(mContext),
                R.layout.discover_item_device, parent, false);
        return new DevicesViewHolder(binding, mOnSendFileClick);
    }

    @Override
    public void onBindViewHolder(@NonNull DevicesViewHolder holder, int position) {
        holder.bind(getDevice(position));
    }

    @Override
    public synchronized int getItemCount() {
        return mDevices.size();
    }

    public static class DevicesViewHolder extends RecyclerView.ViewHolder {
        private final DiscoverItemDeviceBinding mBinding;

        DevicesViewHolder(DiscoverItemDeviceBinding binding, OnSendFileClick onSendFileClick) {
            super(binding.getRoot());
            mBinding = binding;
            // One view model per holder, reused each time the holder is bound to another device.
            mBinding.setViewModel(new DeviceItemVM(onSendFileClick));
        }

        public DiscoverItemDeviceBinding getBinding() {
            return mBinding;
        }

        void bind(Device device) {
            mBinding.getViewModel().setDevice(device);
            // Applies the binding now, so a recycled card does not show the previous device's data
            // for a frame.
            mBinding.executePendingBindings();
        }
    }
}
