/*
 * Hosts photo, video and music picker pages in a ViewPager2 with matching tabs, and keeps the set
 * of chosen files for them. It implements OnFileInteractionListener, which FilePickerAdapter looks
 * for on its context, so selection checks and toggles land in mSelectedFiles. The toolbar's send
 * button returns that list as a result extra and finishes the activity.
 */
package com.obtazo.mediabrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.mediabrowser.databinding.MediabrowserActivityMediaStoreBinding;
import com.obtazo.mediabrowser.fragment.AbstractFilePickerFragment;
import com.obtazo.mediabrowser.fragment.MusicFragment;
import com.obtazo.mediabrowser.fragment.PhotoFragment;
import com.obtazo.mediabrowser.fragment.VideoFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaBrowserActivity extends ToolbarActivity
        implements FilePickerAdapter.OnFileInteractionListener {

    /**
     * The constant MEDIA_BROWSER_SELECT_FILES_EXTRA.
     */
    public static final String MEDIA_BROWSER_SELECT_FILES_EXTRA = "com.obtazo.mediabrowser.selected.files.EXTRA";

    private MediabrowserActivityMediaStoreBinding binding;

    /**
     * Membership uses File.equals, which compares paths, so two File objects for the same path
     * count as one selection.
     */
    private ArrayList<File> mSelectedFiles = new ArrayList<File>();

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        binding = MediabrowserActivityMediaStoreBinding.inflate(getLayoutInflater());
        setContentLayout(binding.getRoot());

        setToolbarTitle(getString(R.string.mediabrowser_my_library));

        // The fragments are built once per initView and handed out by position, so the pager, the
        // tabs and this list share one order.
        final List<AbstractFilePickerFragment> fragments = new ArrayList<>();
        fragments.add(PhotoFragment.newInstance());
        fragments.add(VideoFragment.newInstance());
        fragments.add(MusicFragment.newInstance());

        binding.viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return fragments.get(position);
            }

            @Override
            public int getItemCount() {
                return fragments.size();
            }
        });

        // With three pages and a limit of 3, every page stays created while the user swipes
        // between them.
        binding.viewPager.setOffscreenPageLimit(3);
        // Tab titles come from each fragment's own name, taken from the same list by position.
        new TabLayoutMediator(binding.tabLayout, binding.viewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(fragments.get(position).getFragmentName());
            }
        }).attach();

        setRightView(R.string.mediabrowser_send, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBrowserFinish();
            }
        });
    }

    @Override
    public void onFileClick(ArrayList<File> files, File file, int position) {
    }

    @Override
    public boolean onCheckedChanged(ArrayList<File> removedItems, File changedFile) {
        boolean isSelected = false;

        // Removed items are dropped first, then the changed file is toggled. For example, with {a}
        // selected, a call with (null, b) adds b and returns true, and a second call with (null,
        // b) removes b and returns false.
        if (removedItems != null) {
            mSelectedFiles.removeAll(removedItems);
        }

        if (changedFile != null) {
            if (!mSelectedFiles.contains(changedFile)) {
                mSelectedFiles.add(changedFile);
                isSelected = true;
            } else {
                mSelectedFiles.remove(changedFile);
            }
        }

        int selectedCount = mSelectedFiles.size();
        // Send is enabled only while at least one file is selected, and the title shows the
        // current count.
        setRightViewEnable(selectedCount > 0);
        setToolbarTitle(String.format(getString(R.string.mediabrowser_files_selected), selectedCount));
        return isSelected;
    }

    @Override
    public boolean isFileSelected(File file) {
        return mSelectedFiles.contains(file);
    }

    public void onBrowserFinish() {
        Intent intent = new Intent();
        // ArrayList is Serializable, so the list travels as a Serializable extra.
        intent.putExtra(MEDIA_BROWSER_SELECT_FILES_EXTRA, mSelectedFiles);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
