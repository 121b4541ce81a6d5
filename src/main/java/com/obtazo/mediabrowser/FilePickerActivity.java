/*
 * Shows files in a three-column grid and tracks which of them the user has selected. initView
 * inflates the binding and sets up the RecyclerView, and initData relies on that binding when it
 * observes a LiveData list from StorageFileManager and creates the FilePickerAdapter on the first
 * non-empty list. The adapter reads and changes mSelectedFiles through onCheckedChanged and
 * isFileSelected, while the ObservableField flags mirror loading, emptiness and selection. RxJava
 * disposables registered through putSubscribes are cleared in onDestroy.
 */
package com.obtazo.mediabrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;

import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.mediabrowser.databinding.MediabrowserActivityFilePickerBinding;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks files from local storage.
 */
public class FilePickerActivity extends ToolbarActivity implements FilePickerAdapter.OnFileInteractionListener {
    public static final String KEY_SELECTED_FILES = "selected_files"; // The key of selected list.
    public static final String KEY_SELECTED_POSITION = "selected_file_position";
    public static final String KEY_IDENTITY_PARAM = "identify_param";
    public static final String KEY_FILE_TYPE = "file_type"; // Incoming file type to filter. The type must be predefines below.
    public static final String KEY_MIN_FILE_SIZE = "min_file_size"; // File size to filter.
    public static final String KEY_MAX_SELECT_COUNT = "max_select_count"; // Max select files count.
    public static final String KEY_MAX_FILE_COUNT = "max_file_count";
    /**
     * Values carried under KEY_FILE_TYPE; the static openers below pass 0 or 2.
     */
    static final int FILE_TYPE_LARGE_FILES_NO_FOLDER = 0;
    static final int FILE_TYPE_FILES = 1;
    static final int FILE_TYPE_DOWNLOAD = 2;
    static final int FILE_TYPE_GALLERY = 3;
    static final int FILE_TYPE_IMAGE = 4;
    static final int FILE_TYPE_VIDEO = 5;
    static final int FILE_TYPE_AUDIO = 6;
    static final int FILE_TYPE_RECENT = 7;
    static final int FILE_TYPE_SPECIFIC_FOLDER = 8;
    static final int FILE_TYPE_APPLICATIONS = 9;
    private static final String ORDER_ASCENDING = "ASCENDING";
    private static final String ORDER_DESCENDING = "DESCENDING";
    private MutableLiveData<ArrayList<File>> mLiveFiles = null;
    private FilePickerAdapter mAdapter;
    private String[] mSortTypes = null;
    /**
     * Order passed to the adapter each time the observer delivers files.
     */
    private FilePickerAdapter.SortType mSortType;
    private ArrayList<File> mSelectedFiles = new ArrayList<>(); // currently selected files
    private int mFileType;

    private MediabrowserActivityFilePickerBinding binding;

    // Flag of cleanup state.
    public ObservableField<Boolean> mIsCleanupState = new ObservableField<>();
    /**
     * Size of mSelectedFiles, refreshed on every toggle and whenever a non-empty list arrives.
     */
    public ObservableField<Integer> mSelectCount = new ObservableField<>();
    public ObservableField<Boolean> mIsLoading = new ObservableField<>();
    /**
     * True only while the most recently observed list was non-empty.
     */
    public ObservableField<Boolean> mHasFile = new ObservableField<>();
    /**
     * Created lazily by putSubscribes, so it stays null until the first subscription.
     */
    private CompositeDisposable mSubscribes = null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Defaults are set first so none of the flags holds null before data arrives.
        mIsCleanupState.set(false);
        mSelectCount.set(0);
        mIsLoading.set(false);
        mHasFile.set(false);

        binding = MediabrowserActivityFilePickerBinding.inflate(getLayoutInflater());
        setContentLayout(binding.getRoot());
        binding.recyclerView.setLayoutManager(new GridLayoutManager(FilePickerActivity.this, 3));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.common_listview_divider));
        binding.recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to FILE_TYPE_LARGE_FILES_NO_FOLDER when the extra is absent.
            mFileType = intent.getIntExtra(KEY_FILE_TYPE, FILE_TYPE_LARGE_FILES_NO_FOLDER);
        }
        mFileType = FILE_TYPE_DOWNLOAD;

        mIsLoading.set(true);
        // On a fresh instance mSelectedFiles is still empty, so this sets false.
        mIsCleanupState.set(mSelectedFiles.size() > 0);

        mSortType = FilePickerAdapter.SortType.SizeDescending;

        // Observing with the activity as lifecycle owner stops delivery once it is destroyed, so
        // the callback does not run against a destroyed screen.
        StorageFileManager.getInstance().getAudioFiles().observe(this, new Observer<ArrayList<File>>() {
            @Override
            public void onChanged(ArrayList<File> files) {
                if (files != null && files.size() > 0) {
                    mSelectCount.set(mSelectedFiles.size());
                    // The adapter is created once, on the first non-empty list; later lists reuse
                    // it.
                    if (null == mAdapter) {
                        mAdapter = new FilePickerAdapter(FilePickerActivity.this);
                        binding.recyclerView.setAdapter(mAdapter);
                    }
                    mAdapter.setFiles(files, mSortType);

                    mHasFile.set(true);
                } else {
                    // A null or empty list clears an existing adapter; before any adapter exists
                    // the grid simply stays without one.
                    if (null != mAdapter) {
                        mAdapter.setFiles(null, mSortType);
                    }

                    mHasFile.set(false);
                }
                // Loading ends after every delivery, whether the list was empty or not.
                mIsLoading.set(false);
            }
        });
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
    }

    @Override
    protected void process() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroySubscribes();
    }

    private void sortFilesWithSelect() {
        if (null == mAdapter) {
            return;
        }

        mSortType = mapSortTypeAndOrder(0, "");
        mAdapter.sortFiles(mSortType);
    }

    /**
     * Maps index 0 to 3 onto size, name, date and type, choosing the ascending variant only when
     * order equals ASCENDING ignoring case and the descending one for any other non-empty order.
     * Example, once past the range check: (2, "ascending") gives DateAscending and (1,
     * "DESCENDING") gives NameDescending.
     */
    private FilePickerAdapter.SortType mapSortTypeAndOrder(int sortType, String order) {
        // Negative indexes, indexes above the array length and empty orders all fall back to
        // SizeAscending, as does any index above 3.
        if (sortType < 0 || sortType > mSortTypes.length
                || TextUtils.isEmpty(order)) {
            return FilePickerAdapter.SortType.SizeAscending;
        }
        if (0 == sortType) {
            return order.equalsIgnoreCase(ORDER_ASCENDING) ? FilePickerAdapter.SortType.SizeAscending : FilePickerAdapter.SortType.SizeDescending;
        } else if (1 == sortType) {
            return order.equalsIgnoreCase(ORDER_ASCENDING) ? FilePickerAdapter.SortType.NameAscending : FilePickerAdapter.SortType.NameDescending;
        } else if (2 == sortType) {
            return order.equalsIgnoreCase(ORDER_ASCENDING) ? FilePickerAdapter.SortType.DateAscending : FilePickerAdapter.SortType.DateDescending;
        } else if (3 == sortType) {
            return order.equalsIgnoreCase(ORDER_ASCENDING) ? FilePickerAdapter.SortType.TypeAscending : FilePickerAdapter.SortType.TypeDescending;
        }

        return FilePickerAdapter.SortType.SizeAscending;
    }

    /**
     * Both openers go through here, so the file type always travels under KEY_FILE_TYPE.
     */
    private static Intent getFilePickerIntent(Activity act, int type) {
        Intent intent = new Intent(act, FilePickerActivity.class);
        intent.putExtra(KEY_FILE_TYPE, type);
        return intent;
    }

    public static void openLargeFilesPickerActivity(Activity act) {
        act.startActivity(getFilePickerIntent(act, FILE_TYPE_LARGE_FILES_NO_FOLDER));
    }

    public static void openDownloadPickerActivity(Activity act) {
        act.startActivity(getFilePickerIntent(act, FILE_TYPE_DOWNLOAD));
    }

    /**
     * Drops the given files from the selection, then toggles the selection of {@code file}.
     *
     * @param selectedList Files to remove from the selection.
     * @return True if {@code file} is selected afterwards.
     */
    @Override
    public boolean onCheckedChanged(ArrayList<File> selectedList, File file) {
        boolean isSelect = false;
        if (null != selectedList) {
            // Removal happens before the toggle, so a file that appears in selectedList and is
            // also passed as file ends up selected: it is removed here, then re-added below and
            // true is returned.
            mSelectedFiles.removeAll(selectedList);
        }
        if (null != file) {
            // The add only runs when contains is false, so this path never puts the same file in
            // the list twice.
            if (!mSelectedFiles.contains(file)) {
                mSelectedFiles.add(file);
                isSelect = true;
            } else {
                mSelectedFiles.remove(file);
            }
        }

        mSelectCount.set(mSelectedFiles.size());
        // Cleanup state is on exactly when at least one file remains selected.
        mIsCleanupState.set(mSelectedFiles.size() > 0 ? true : false);
        return isSelect;
    }

    @Override
    public boolean isFileSelected(File file) {
        // File.equals compares path names, so two File objects with the same path count as one
        // selection.
        return mSelectedFiles.contains(file);
    }

    @Override
    public void onFileClick(ArrayList<File> selectedList, File file, int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the container on first use and ignores null disposables.
     */
    public void putSubscribes(Disposable d) {
        if (mSubscribes == null)
            mSubscribes = new CompositeDisposable();
        if (d != null)
            mSubscribes.add(d);
    }

    public void destroySubscribes() {
        if (mSubscribes != null) {
            try {
                // clear disposes every held disposable but keeps the container usable; any
                // exception is caught and ignored so teardown in onDestroy proceeds.
                mSubscribes.clear();
            } catch (Exception e) {
            }
        }
    }
}
