/*
 * Shows a radar view over a pager of discovered devices. onCreateView creates the pager's
 * DevicesAdapter, hands it to the fragment-scoped RadarVM, and binds that view model to the
 * layout. A tap on the radar view starts it. DevicesAdapter keeps the device list, and addDevice
 * turns an NSD service into a Device. Each page is a DevicesViewHolder whose DeviceItemVM shows
 * one device, and DevicesPageTransformer shrinks pages as they move away from the center.
 */
package com.obtazo.discover.fragment;

import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.obtazo.common.entity.Device;
import com.obtazo.discover.R;
import com.obtazo.discover.databinding.DiscoverFragmentRadarBinding;
import com.obtazo.discover.databinding.DiscoverItemDeviceBinding;
import com.obtazo.discover.fragment.viewmodel.DeviceItemVM;
import com.obtazo.discover.fragment.viewmodel.RadarVM;
import com.obtazo.discover.view.devicesviewpager.OnSendFileClick;

import java.util.ArrayList;
import java.util.List;

public class RadarFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DiscoverFragmentRadarBinding binding = DiscoverFragmentRadarBinding.inflate(LayoutInflater.from(getContext()));
        RadarVM radarVM = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(RadarVM.class);

        DevicesAdapter devicesAdapter = new DevicesAdapter();
        binding.devicesViewPage.setPageTransformer(new DevicesPageTransformer());
        // Keeps up to two pages on each side of the current one created and laid out rather than
        // recycled.
        binding.devicesViewPage.setOffscreenPageLimit(2);

        binding.devicesViewPage.setAdapter(devicesAdapter);

        // A new adapter is made for each view, so a view model kept across view re-creation has
        // its adapter replaced here.
        radarVM.setAdapter(devicesAdapter);
        binding.setViewModel(radarVM);

        binding.radarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.radarView.start(50000L);
            }
        });

        return binding.getRoot();
    }

    /**
     * This is an inner class so that it can call the fragment's getActivity and getContext.
     * addDevice changes the list only through the main thread.
     */
    public class DevicesAdapter extends RecyclerView.Adapter<DevicesViewHolder> {

        private List<Device> mDeviceListData = new ArrayList<>();

        /**
         * Starts with four entries that are the same Device object, so the pager shows four
         * identical pages before any service is found.
         */
        public DevicesAdapter() {
            Device device = new Device();
            device.setName("aa");
            device.setIp("12333");
            device.setPort(19999);
            mDeviceListData.add(device);
            mDeviceListData.add(device);
            mDeviceListData.add(device);
            mDeviceListData.add(device);
        }

        /**
         * May be called from a non-UI thread. The list append and the refresh are both posted to
         * the UI thread. info must carry a host.
         */
        public void addDevice(NsdServiceInfo info) {
            // The fields are read on the calling thread. Only the list change moves to the main
            // thread, because RecyclerView adapters must be changed and notified there.
            final Device device = new Device();
            device.setName(info.getServiceName());
            device.setPort(info.getPort());
            device.setIp(info.getHost().getHostAddress());

            // getActivity returns null once the fragment is detached, so a call that arrives after
            // that throws NullPointerException.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDeviceListData.add(device);
                    // notifyDataSetChanged rebinds every page, not only the one just added.
                    notifyDataSetChanged();
                }
            });
        }

        @NonNull
        @Override
        public DevicesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
            // The view is inflated against the pager's RecyclerView with attachToRoot false, so
            // the parent supplies the layout params and the RecyclerView attaches the view itself.
            DiscoverItemDeviceBinding discoverItemDeviceBinding = DataBindingUtil.inflate(LayoutInflater.from(getContext()),
                    R.layout.discover_item_device, viewGroup, false);
            return new DevicesViewHolder(discoverItemDeviceBinding);
        }

        @Override
        public void onBindViewHolder(@NonNull DevicesViewHolder devicesViewHolder, int position) {
            devicesViewHolder.bind(mDeviceListData.get(position));
        }

        @Override
        public int getItemCount() {
            return mDeviceListData.size();
        }
    }

    /**
     * Each holder owns one DeviceItemVM for its whole life. bind swaps the device inside it
     * instead of creating a view model for each position.
     */
    class DevicesViewHolder extends RecyclerView.ViewHolder {

        DiscoverItemDeviceBinding mBinding;

        public DevicesViewHolder(DiscoverItemDeviceBinding discoverItemDeviceBinding) {
            super(discoverItemDeviceBinding.getRoot());

            this.mBinding = discoverItemDeviceBinding;

            discoverItemDeviceBinding.setViewModel(new DeviceItemVM(new OnSendFileClick() {
                @Override
                public void onSendFileClick(Device device) {

                }
            }));
        }

        public DiscoverItemDeviceBinding getBinding() {
            return mBinding;
        }

        public void bind(Device device) {
            mBinding.getViewModel().setDevice(device);
            // Applies the new field values now rather than on the next frame, so a recycled page
            // does not briefly show the previous device's text.
            mBinding.executePendingBindings();
        }
    }

    /**
     * Scales each page linearly from full size at position 0 down to minScale one page away; pages
     * further out stay at minScale. For example, position 0.5 gives 0.5 × 0.75 + 1 − 0.5 = 0.875,
     * and position −0.5 gives −0.5 + 1 + 0.375 = 0.875, so both sides shrink the same way.
     */
    public class DevicesPageTransformer implements ViewPager2.PageTransformer {

        float minScale = 0.75f;
        float minAlpha = 0.1f;

        @Override
        public void transformPage(@NonNull View page, float position) {
            // This is the value for pages more than one page away on either side.
            float scaleFactor = minScale;
            if (0 <= position && position <= 1) {
                scaleFactor = position * minScale + 1 - position;
            } else if (-1 <= position && position < 0) {
                scaleFactor = position + 1 - position * minScale;
            }
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
