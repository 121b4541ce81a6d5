/*
 * A base fragment for file lists: it inflates the file picker layout, binds itself as the layout's
 * view model, picks a three-column grid or a linear list with a divider, then observes the file
 * list a subclass supplies through getFiles. Each delivery updates three observable fields the
 * layout reads and, when the list is non-empty, feeds a FilePickerAdapter that is created on first
 * use and configured from the overridable hooks. onCreateView resets the observables, creates the
 * binding and layout manager, and only then calls initData, which needs the binding.
 */
package com.obtazo.mediabrowser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obtazo.mediabrowser.FilePickerAdapter;
import com.obtazo.mediabrowser.R;
import com.obtazo.mediabrowser.databinding.MediabrowserActivityFilePickerBinding;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;

/**
 * 文件选择器
 */
public abstract class AbstractFilePickerFragment extends Fragment {
    /**
     * Type codes 0 to 9 a subclass can return from getFileType; initData stores the result in
     * mFileType.
     */
    protected static final int FILE_TYPE_LARGE_FILES_NO_FOLDER = 0;
    protected static final int FILE_TYPE_FILES = 1;
    protected static final int FILE_TYPE_DOWNLOAD = 2;
    protected static final int FILE_TYPE_GALLERY = 3;
    protected static final int FILE_TYPE_IMAGE = 4;
    protected static final int FILE_TYPE_VIDEO = 5;
    protected static final int FILE_TYPE_AUDIO = 6;
    protected static final int FILE_TYPE_RECENT = 7;
    protected static final int FILE_TYPE_SPECIFIC_FOLDER = 8;
    protected static final int FILE_TYPE_APPLICATIONS = 9;

    private static final String ORDER_ASCENDING = "ASCENDING";
    private static final String ORDER_DESCENDING = "DESCENDING";

    /**
     * Created in onCreateView; initData and its observer use it, so neither may run before that.
     */
    private MediabrowserActivityFilePickerBinding binding;
    /**
     * Built on the first non-empty delivery and kept on the fragment, so a later view of the same
     * fragment reuses it.
     */
    private FilePickerAdapter mAdapter;

    /**---------------参数相关---------------**/
    public static final String KEY_IDENTITY_PARAM = "identify_param";
    public static final String KEY_SELECTED_FILES = "selected_files";
    public static final String KEY_SELECTED_POSITION = "selected_file_position";
    public static final String KEY_MAX_FILE_COUNT = "max_file_count";
    public static final String KEY_MIN_FILE_SIZE = "min_file_size";
    public static final String KEY_MAX_SELECT_COUNT = "max_select_count";
    public static final String KEY_FILE_TYPE = "file_type";

    private MutableLiveData<ArrayList<File>> mLiveFiles = null;
    private int mFileType; // 文件类型
    private FilePickerAdapter.SortType mSortType; // 排序功能

    private String[] mSortTypes;
    private ArrayList<File> mSelectedFiles = new ArrayList<>();
    /**
     * Holds the size of the latest non-empty list; an empty or null delivery leaves it unchanged.
     */
    public ObservableField<Integer> mSelectCount = new ObservableField<Integer>();
    public ObservableField<Boolean> mIsLoading = new ObservableField<>();
    public ObservableField<Boolean> mHasFile = new ObservableField<>();

    private CompositeDisposable mSubscribes;

    /**
     * The four hooks below are read when the adapter is created; isGridLayout is also read in
     * onCreateView to choose the layout manager.
     */
    protected boolean isGridLayout() {
        return true;
    }

    protected boolean isSelectMode() {
        return true;
    }

    protected boolean canBrowser() {
        return false;
    }

    protected boolean hasClickEvent() {
        return false;
    }

    public abstract String getFragmentName();

    /**
     * Observed once per created view; each emitted list, including null, goes through the observer
     * in initData.
     */
    protected abstract LiveData<ArrayList<File>> getFiles();

    protected FilePickerAdapter.SortType getSortType() {
        return FilePickerAdapter.SortType.DateDescending;
    }

    protected abstract int getFileType();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reset before the layout is bound so it starts from zero and false instead of unset
        // values.
        mSelectCount.set(0);
        mIsLoading.set(false);
        mHasFile.set(false);

        // The inflater and container passed in are not used; the unattached root is returned for
        // the fragment to place.
        binding = MediabrowserActivityFilePickerBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        binding.setViewmodel(this);

        if (isGridLayout()) {
            // Three columns; both branches add the same vertical divider drawable.
            binding.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.common_listview_divider));
            binding.recyclerView.addItemDecoration(itemDecoration);
        } else {
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.common_listview_divider));
            binding.recyclerView.addItemDecoration(itemDecoration);
        }
        initData();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The fragment's view is the lifecycle owner, so deliveries arrive only while it is at least
     * started.
     */
    protected void initData() {
        mFileType = getFileType();
        mIsLoading.set(true);
        mSortType = getSortType();
        // Reattaches an adapter kept from an earlier view to the new RecyclerView; on the first
        // view it is still null.
        if (null != mAdapter) {
            binding.recyclerView.setAdapter(mAdapter);
        }
        getFiles().observe(getViewLifecycleOwner(), new Observer<ArrayList<File>>() {
            @Override
            public void onChanged(ArrayList<File> files) {
                // Example: a list of 5 files sets the count to 5, creates the adapter if needed,
                // hands it the files with the sort type and marks files present; null or an empty
                // list passes null to an existing adapter and marks no files.
                if (null != files && files.size() > 0) {
                    mSelectCount.set(files.size());

                    if (null == mAdapter) {
                        Log.d("******", "null == mAdapter start" + toString());
                        // Hook values are copied into the adapter only here, before it is
                        // attached.
                        mAdapter = new FilePickerAdapter(getContext());
                        mAdapter.isGridLayout(isGridLayout());
                        mAdapter.isSelectMode(isSelectMode());
                        mAdapter.setCanBrowser(canBrowser());
                        mAdapter.hasClickEvent(hasClickEvent());
                        binding.recyclerView.setAdapter(mAdapter);
                        Log.d("******", "null == mAdapter end" + toString());
                    }
                    Log.d("******", "setFiles start" + toString());
                    mAdapter.setFiles(files, mSortType);
                    mHasFile.set(true);
                    Log.d("******", "setFiles end" + toString());
                }
                else {
                    if (null != mAdapter) {
                        Log.d("******", "null != mAdapter start" + toString());
                        mAdapter.setFiles(null, mSortType);
                        Log.d("******", "null != mAdapter end" + toString());
                    }
                    mHasFile.set(false);
                }
                // Runs for every delivery, so loading ends whether the list was empty or not.
                mIsLoading.set(false);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
