package com.obtazo.mediabrowser.fragment;

import androidx.lifecycle.LiveData;

import com.obtazo.common.BaseApplication;
import com.obtazo.mediabrowser.R;
import com.obtazo.mediabrowser.StorageFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The media browser's tab of the media store's videos, shown as a grid of thumbnails.
 */
public class VideoFragment extends AbstractFilePickerFragment {

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    public String getFragmentName() {
        // Asked for the tab title before the fragment is attached, so the application context reads it.
        return BaseApplication.getInstance().getString(R.string.mediabrowser_tab_video);
    }

    @Override
    protected LiveData<ArrayList<File>> getFiles() {
        return StorageFileManager.getInstance().getVideoFiles();
    }

    @Override
    protected int getFileType() {
        return FILE_TYPE_VIDEO;
    }
}
