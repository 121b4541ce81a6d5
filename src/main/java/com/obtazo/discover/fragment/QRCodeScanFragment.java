/*
 * Shows the QR scanner screen by inflating its layout and binding it to a QRCodeScanVM built with
 * the host activity, which holds the scan listener and the onScan binding adapter.
 */
package com.obtazo.discover.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtazo.discover.databinding.DiscoverFragmentQrcodeScanBinding;
import com.obtazo.discover.fragment.viewmodel.QRCodeScanVM;

public class QRCodeScanFragment extends Fragment {

    private DiscoverFragmentQrcodeScanBinding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DiscoverFragmentQrcodeScanBinding.inflate(LayoutInflater.from(getContext()));

        // The view model needs the activity to connect to Wi-Fi and to close the screen on
        // success. onCreateView runs after attach, so getActivity is set here.
        binding.setViewModel(new QRCodeScanVM(getActivity()));
        return binding.getRoot();
    }

}
