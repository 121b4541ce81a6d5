package com.obtazo.mediabrowser.fragment;

import androidx.lifecycle.LiveData;

import com.obtazo.common.BaseApplication;
import com.obtazo.mediabrowser.R;
import com.obtazo.mediabrowser.StorageFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The media browser's tab of the media store's music files, shown as a list (audio has no picture for a grid).
 */
public class MusicFragment extends AbstractFilePickerFragment {

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    public String getFragmentName() {
        // Asked for the tab title before the fragment is attached, so the application context reads it.
        return BaseApplication.getInstance().getString(R.string.mediabrowser_tab_audio);
    }

    @Override
    protected LiveData<ArrayList<File>> getFiles() {
        return StorageFileManager.getInstance().getAudioFiles();
    }

    @Override
    protected int getFileType() {
        return FILE_TYPE_AUDIO;
    }

    @Override
    protected boolean isGridLayout() {
        return false;
    }
}
