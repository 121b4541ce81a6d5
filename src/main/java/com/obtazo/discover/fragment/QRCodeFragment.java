/*
 * Hosts two child fragments, a QR scanner and a QR display, in one container and switches between
 * them with two buttons. onCreateView builds the binding, then initFragments gathers the children,
 * then initListener wires the buttons, and only then shows the scan child. showFragment needs both
 * the binding and the filled list, so this order matters. Only one child is visible at a time:
 * showFragment hides the one in currentFragment and shows or adds the chosen one. The chosen
 * button gets the highlighted background and the other is reset.
 */
package com.obtazo.discover.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.discover.R;
import com.obtazo.discover.databinding.DiscoverFragmentQrcodeBinding;
import com.obtazo.discover.fragment.viewmodel.QRCodeVM;

import java.util.ArrayList;
import java.util.List;

public class QRCodeFragment extends Fragment {

    private static final String TAG = RadarFragment.class.getName();

    /**
     * These values double as indices into fragmentsContainer, so they must match the order in
     * which initFragments adds the children.
     */
    private final int QR_SCAN_FRAGMENT = 0;
    private final int QR_SHOW_FRAGMENT = 1;

    private DiscoverFragmentQrcodeBinding binding;

    private List<Fragment> fragmentsContainer;
    /**
     * Holds the child last shown. It starts as a new Fragment that the child manager does not
     * hold, and initFragments replaces it when it finds a restored child that is added and not
     * hidden.
     */
    private Fragment currentFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        binding = DiscoverFragmentQrcodeBinding.inflate(LayoutInflater.from(getContext()));
        binding.setViewModel(new QRCodeVM());

        initFragments();
        initListener();

        showFragment(QR_SCAN_FRAGMENT);

        return binding.getRoot();
    }

    private void initListener() {
        binding.scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(QR_SCAN_FRAGMENT);
            }
        });

        binding.showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(QR_SHOW_FRAGMENT);
            }
        });
    }

    private void initFragments() {
        currentFragment = new Fragment();
        fragmentsContainer = new ArrayList<>();
        // After a restore the child manager may still hold children under their tags. Reusing them
        // keeps one instance per position instead of adding a second copy. The fresh instance is
        // built either way and dropped when an existing one is found.
        fragmentsContainer.add(findOrCreate(QR_SCAN_FRAGMENT, new QRCodeScanFragment()));
        fragmentsContainer.add(findOrCreate(QR_SHOW_FRAGMENT, new QRCodeShowFragment()));
        // If more than one restored child is visible, the last one in list order wins.
        for (Fragment fragment : fragmentsContainer) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                currentFragment = fragment;
            }
        }
    }

    private Fragment findOrCreate(int position, Fragment fresh) {
        // The tag must be the same string that showFragment passes to add, or lookups after a
        // restore find nothing.
        Fragment existing = getChildFragmentManager().findFragmentByTag("currentFragmet" + position);
        return existing != null ? existing : fresh;
    }

    private void showFragment(int position) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // The switch only updates the button backgrounds. A position other than 0 or 1 is logged
        // here but still reaches fragmentsContainer.get below, which throws
        // IndexOutOfBoundsException.
        switch (position) {
            case QR_SCAN_FRAGMENT:
                resetButtonBackgrounds();
                binding.scanBtn.setBackground(getActivity().getDrawable(R.drawable.common_btn_background_green));
                break;
            case QR_SHOW_FRAGMENT:
                resetButtonBackgrounds();
                binding.showBtn.setBackground(getActivity().getDrawable(R.drawable.common_btn_background_green));
                break;
            default:
                Log.e(TAG, "Position error");
        }

        // A child added once is kept and only toggled between hidden and shown, so its view and
        // state survive switching. The first time, it is added to the container under its tag.
        if (fragmentsContainer.get(position).isAdded()) {
            transaction.hide(currentFragment)
                    .show(fragmentsContainer.get(position));
        } else {
            transaction.hide(currentFragment)
                    .add(R.id.fragment_container,
                            fragmentsContainer.get(position),
                            "currentFragmet" + position
                    );
        }
        // This is updated before commit so that the next call hides this child. commit is
        // asynchronous, so the change is applied on a later main-thread pass.
        currentFragment = fragmentsContainer.get(position);
        transaction.commit();
    }

    private void resetButtonBackgrounds() {
        binding.scanBtn.setBackground(getActivity().getDrawable(R.drawable.discover_hotspot_background));
        binding.showBtn.setBackground(getActivity().getDrawable(R.drawable.discover_hotspot_background));
    }
}
