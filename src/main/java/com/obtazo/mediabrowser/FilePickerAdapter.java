/*
 * Shows media files in a RecyclerView, either as a grid or as list rows grouped by date, with
 * sorting and name filtering. setFiles stores the list and calls sortFiles, which sorts a copy off
 * the main thread and writes the order back on the main thread before refreshing. The Filter from
 * getFilter narrows rows by a case-insensitive name match into a separate list. getShownFiles
 * picks that filtered list when there is one, else the whole list, and getItemCount,
 * getItemViewType and onBindViewHolder all read rows through it. Selection state and clicks go to
 * the context when it implements OnFileInteractionListener.
 */
package com.obtazo.mediabrowser;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.common.utils.DisposableObserver;
import com.obtazo.common.utils.FileUtil;
import com.obtazo.common.utils.SpaceFormatUtil;
import com.obtazo.common.viewcontrols.GlideImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Adapter to display media files
 *
 */
public class FilePickerAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * These are the view types. A list row whose day differs from the row above it is a group row
     * and carries a date header; the other rows are normal rows.
     */
    private static final int GROUP_ITEM = 0;
    private static final int NORMAL_ITEM = 1;
    private Context mContext;

    /**
     * mOriginalFiles is the list that gets sorted. setFiles stores the caller's list itself, so
     * sorting reorders the caller's list as well. mFiles holds the filter's result; rows are
     * counted and bound from it once a filter has run, else from mOriginalFiles.
     */
    private ArrayList<File> mFiles, mOriginalFiles;

    private Filter mFilter;
    private String mFilterString;
    /**
     * The pattern has day precision, so two rows fall in one group when they were modified on the
     * same calendar day. The same format fills the time column and the group titles.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Only onCreateViewHolder reads this, so it sets the holder type just for holders created
     * after the value is set.
     */
    private boolean mIsGrid = true;
    private boolean mIsShowGridName = false;
    /**
     * mIsSelectMode shows the checkboxes, mCanBrowser shows the list details button and
     * mHasClickEvent shows the list click area. Each takes effect on the next bind.
     */
    private boolean mIsSelectMode = true;
    private boolean mCanBrowser = false;
    private boolean mHasClickEvent = false;

    /**
     * Every comparator below puts directories before files in both directions, so a descending
     * sort still lists folders first. Only entries of the same kind are compared on the sort key.
     */
    private Comparator<File> mNameAscendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // The comparison ignores case, so "apple.jpg" sorts before "Banana.jpg".
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        }
    };

    private Comparator<File> mNameDescendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // The operands are swapped to reverse the name order, while directories still
                // lead.
                return rhs.getName().compareToIgnoreCase(lhs.getName());
            }
        }
    };

    private Comparator<File> mTypeAscendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // Extensions are compared without regard to case. When both are empty the names
                // decide. Equal non-empty extensions return 0, so the stable sort keeps their
                // earlier relative order.
                String type1 = FileUtil.getFileExtension(lhs.getAbsolutePath());
                String type2 = FileUtil.getFileExtension(rhs.getAbsolutePath());
                if (TextUtils.isEmpty(type1) && TextUtils.isEmpty(type2)) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                } else {
                    return type1.compareToIgnoreCase(type2);
                }

            }
        }
    };

    private Comparator<File> mTypeDescendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                String type1 = FileUtil.getFileExtension(lhs.getAbsolutePath());
                String type2 = FileUtil.getFileExtension(rhs.getAbsolutePath());
                if (TextUtils.isEmpty(type1) && TextUtils.isEmpty(type2)) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                } else {
                    // This reverses the extension order, but a tie between two names without
                    // extensions still falls back to ascending name order.
                    return type2.compareToIgnoreCase(type1);
                }
            }
        }
    };

    private Comparator<File> mDateAscendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // The long difference is reduced to its sign. For example, modified times 5000 and
                // 3000 give a diff of 2000 and return 1, so the older file sorts first. Equal
                // times fall back to the name.
                long diff = lhs.lastModified() - rhs.lastModified();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                } else {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            }
        }
    };

    private Comparator<File> mDateDescendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // The operands are swapped so the newest file comes first, but ties on time are
                // still broken by ascending name.
                long diff = rhs.lastModified() - lhs.lastModified();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                } else {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            }
        }
    };

    private Comparator<File> mSizeAscendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // Byte lengths are compared by the sign of their difference. For a 10-byte and a
                // 4-byte file the diff is 6, so the larger file sorts after the smaller one. Equal
                // sizes fall back to the name.
                long diff = lhs.length() - rhs.length();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                } else {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            }
        }
    };

    private Comparator<File> mSizeDescendingComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // Larger files come first, and equal sizes fall back to ascending name.
                long diff = rhs.length() - lhs.length();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                } else {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            }
        }
    };

    /**
     * This is set only when the context implements the interface. Binding and the click handlers
     * call it directly.
     */
    private OnFileInteractionListener mListener;

    /**
     * The context inflates rows and supplies colours, and it also serves as the listener when it
     * implements OnFileInteractionListener.
     */
    public FilePickerAdapter(Context context) {
        super();
        mContext = context;
        if (mContext instanceof OnFileInteractionListener) {
            mListener = (OnFileInteractionListener) mContext;
        }
    }

    public void isGridLayout(boolean isGrid) {
        mIsGrid = isGrid;
    }

    public void isSelectMode(boolean isSelectMode) {
        mIsSelectMode = isSelectMode;
    }

    public void setCanBrowser(boolean canBrowser) {
        this.mCanBrowser = canBrowser;
    }

    public void hasClickEvent(boolean hasClickEvent) {
        mHasClickEvent = hasClickEvent;
    }

    /**
     * Returns the stored list itself, which sorting reorders in place. It is never the filtered
     * rows.
     */
    public ArrayList<File> getFiles() {
        return mOriginalFiles;
    }

    /**
     * @param files files
     * @param sortType SortType
     */
    public void setFiles(ArrayList<File> files, final SortType sortType) {
        // Clearing the filter result makes rows come from the new list until the filter runs
        // again. The lock is the same one that sortFiles and the filter take around the list.
        synchronized (this) {
            mOriginalFiles = files;
            mFiles = null;
        }
        // The adapter is notified only when sortFiles delivers, so the views refresh with the
        // sorted order.
        sortFiles(sortType);
    }

    /**
     * Sorting runs on a copy on the computation scheduler. observeOn moves writing the sorted
     * order back and notifyDataSetChanged to the main thread, where RecyclerView requires it. A
     * null sort type or an empty list still emits, so the adapter refreshes anyway.
     */
    public void sortFiles(final SortType sortType) {
        // The list reference is captured now. If setFiles swaps in another list before this sort
        // delivers, the result is written into the old list and the new one is left untouched.
        final ArrayList<File> files = mOriginalFiles;
        // The worker thread sorts this copy, so the live list keeps its order while RecyclerView
        // may still be reading it.
        final ArrayList<File> sorted = files != null ? new ArrayList<File>(files) : null;
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
            sortFilesImpl(sorted, sortType);
            e.onNext(true);
            e.onComplete();
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Boolean>() {

                    @Override
                    public void onNext(Boolean value) {
                        // Rewriting under the adapter lock keeps the snapshot in performFiltering
                        // from seeing the list half cleared.
                        if (files != null) {
                            synchronized (FilePickerAdapter.this) {
                                files.clear();
                                files.addAll(sorted);
                            }
                        }
                        // The filtered rows are a separate list, so they are sorted again here, on
                        // the main thread, with the same type.
                        if (mFiles != null) {
                            sortFilesImpl(mFiles, sortType);
                        }
                        notifyDataSetChanged();
                    }
                });
    }

    /**
     * Item view holder
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        GlideImageView thumbnail;
        View videoIndicator;
        CheckBox checkBox;
        View checkBoxContainer;
        TextView name;
        View layoutEventArea;

        ItemViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            videoIndicator = itemView.findViewById(R.id.video_indicator);
            checkBox = itemView.findViewById(R.id.cb_checked);
            checkBoxContainer = itemView.findViewById(R.id.checkbox_container);
            name = itemView.findViewById(R.id.tv_name);
            layoutEventArea = itemView.findViewById(R.id.layoutEventArea);
        }
    }

    /**
     * List item view holder
     */
    private class ListItemViewHolder extends ItemViewHolder {
        TextView time;
        TextView size;
        ImageButton btnDetails;

        ListItemViewHolder(View itemView) {
            super(itemView);

            // Get views.
            time = itemView.findViewById(R.id.tv_time);
            size = itemView.findViewById(R.id.tv_size);
            btnDetails = itemView.findViewById(R.id.btnDetails);
        }
    }

    /**
     * This holder uses the same list layout as a normal row. Only this holder looks up and fills
     * the date header.
     */
    private class GroupItemViewHolder extends ListItemViewHolder {
        TextView groupTitle;

        GroupItemViewHolder(View itemView) {
            super(itemView);

            // Get views.
            groupTitle = itemView.findViewById(R.id.txtGroupTitle);
        }
    }

    /**
     * Grid item view holder
     */
    private class GridItemViewHolder extends ItemViewHolder {
        TextView duration;

        GridItemViewHolder(View itemView) {
            super(itemView);
            duration = itemView.findViewById(R.id.tv_duration);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder viewHolder;
        // Grid mode ignores viewType, so every grid cell uses the grid layout and no date headers
        // appear.
        if (mIsGrid) {
            viewHolder = new GridItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.
                    mediabrowser_file_picker_grid_item, parent, false));
        } else {
            View listItemView;
            // Both list types inflate the same layout. The holder class decides whether
            // onBindViewHolder fills the header.
            if (viewType == GROUP_ITEM) {
                listItemView = LayoutInflater.from(mContext).inflate(R.layout.mediabrowser_file_picker_list_item, parent, false);
                viewHolder = new GroupItemViewHolder(listItemView);
            } else if (viewType == NORMAL_ITEM) {
                listItemView = LayoutInflater.from(mContext).inflate(R.layout.mediabrowser_file_picker_list_item, parent, false);
                viewHolder = new ListItemViewHolder(listItemView);
            } else {
                viewHolder = null;
            }
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // The first row always opens a group.
        if (position == 0) {
            viewType = GROUP_ITEM;
        } else {
            // Only neighbouring rows are compared. Unless the list is sorted by date, the same day
            // can open several groups; for example, rows from day A, day B and day A give three
            // group rows.
            String curDate = mDateFormat.format(new Date(getShownFiles().get(position).lastModified()));
            String prevDate = mDateFormat.format(new Date(getShownFiles().get(position - 1).lastModified()));
            viewType = curDate.equals(prevDate) ? NORMAL_ITEM : GROUP_ITEM;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Rows bind from the shown list, the same list getItemCount and getItemViewType read.
        final File file = getShownFiles().get(position);
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        if (holder instanceof GridItemViewHolder) {
            GridItemViewHolder gridItemViewHolder = (GridItemViewHolder) holder;
            if (mIsShowGridName) {
                gridItemViewHolder.name.setText(file.getName());
                gridItemViewHolder.name.setVisibility(View.VISIBLE);
            } else {
                gridItemViewHolder.name.setVisibility(View.GONE);
            }
            // The selected state comes from the listener on every bind, because a recycled cell
            // still carries the previous file's state.
            gridItemViewHolder.checkBox.setChecked(mListener.isFileSelected(file));
            // INVISIBLE keeps the checkbox's space in the grid, unlike the GONE used for list
            // rows.
            gridItemViewHolder.checkBox.setVisibility(mIsSelectMode ? View.VISIBLE : View.INVISIBLE);
            itemViewHolder.checkBoxContainer.setVisibility(mIsSelectMode ? View.VISIBLE : View.INVISIBLE);
            String mimeType = FileUtil.getMimeType(file.getAbsolutePath());
            // Only image and video MIME types set a grid thumbnail, each with its own icon
            // resource, and the video indicator follows the type.
            if (mimeType.startsWith("image")) {
                gridItemViewHolder.thumbnail.setImage(file, R.mipmap.icon_files_photos);
                gridItemViewHolder.videoIndicator.setVisibility(View.GONE);
            } else if (mimeType.startsWith("video")) {
                gridItemViewHolder.thumbnail.setImage(file, R.mipmap.icon_files_videos);
                gridItemViewHolder.videoIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            ListItemViewHolder listItemViewHolder = (ListItemViewHolder) holder;
            listItemViewHolder.name.setText(file.getName());
            // The indicator is hidden first, so a recycled row shows it only when this file is a
            // video.
            listItemViewHolder.videoIndicator.setVisibility(View.GONE);
            // Only group rows get the formatted day as a header.
            if (holder instanceof GroupItemViewHolder) {
                GroupItemViewHolder groupItemViewHolder = (GroupItemViewHolder) holder;
                groupItemViewHolder.groupTitle.setText(mDateFormat.format(new Date(file.lastModified())));
                groupItemViewHolder.groupTitle.setVisibility(View.VISIBLE);
            }

            // Directories skip the checkbox, size, details button and click area setup, and only
            // clear what a recycled row left behind.
            if (!file.isDirectory()) {
                listItemViewHolder.checkBox.setChecked(mListener.isFileSelected(file));
                listItemViewHolder.layoutEventArea.setVisibility(mHasClickEvent ? View.VISIBLE : View.GONE);
                listItemViewHolder.checkBox.setVisibility(mIsSelectMode ? View.VISIBLE : View.GONE);
                listItemViewHolder.btnDetails.setVisibility(mCanBrowser ? View.VISIBLE : View.GONE);
                // The background is reset to white on each bind of a file row.
                listItemViewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.common_white));
                String mimeType = FileUtil.getMimeType(file.getAbsolutePath());
                if (mimeType.startsWith("image")) {
                    listItemViewHolder.thumbnail.setImage(file, R.mipmap.common_icon_picture);
                } else if (mimeType.startsWith("video")) {
                    listItemViewHolder.thumbnail.setImage(file, R.mipmap.common_icon_movie);
                    listItemViewHolder.videoIndicator.setVisibility(View.VISIBLE);
                } else if (mimeType.startsWith("audio") ||
                        mimeType.startsWith("application/ogg")) {
                    listItemViewHolder.thumbnail.setAudioImage(file, R.mipmap.common_icon_music);
                } else if (mimeType.startsWith("text") ||
                        mimeType.startsWith("application/pdf")) {
                    listItemViewHolder.thumbnail.setImage(R.mipmap.common_icon_text);
                } else if (mimeType.startsWith("application/vnd.android.package-archive")) {
                    listItemViewHolder.thumbnail.setImage(R.mipmap.common_icon_others);
                } else {
                    listItemViewHolder.thumbnail.setImage(R.mipmap.common_icon_others);
                }

                listItemViewHolder.time.setText(mDateFormat.format(new Date(file.lastModified())));
                // The size text comes from SpaceFormatUtil. It is shown again here because
                // directory rows hide it.
                listItemViewHolder.size.setText(SpaceFormatUtil.toStringFloat(file.length()));
                listItemViewHolder.size.setVisibility(View.VISIBLE);

                // Passes the shown list together with the bound position, so the receiver can index
                // into the same list the row came from.
                listItemViewHolder.layoutEventArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the value captured at bind time, while the list is read
                        // again at click time.
                        mListener.onFileClick(getShownFiles(), file, position);
                    }
                });
            } else {
                // Resets the checkbox and removes the click handler that a recycled file row may
                // have left.
                listItemViewHolder.checkBox.setChecked(false);
                listItemViewHolder.size.setVisibility(View.GONE);
                listItemViewHolder.thumbnail.setImage(R.mipmap.common_icon_others);
                listItemViewHolder.layoutEventArea.setOnClickListener(null);
            }
        }

        // This is set for every row, directories included. Passing null removed items asks the
        // listener to toggle only this file.
        itemViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCheckedChanged(null, file);
            }
        });
    }

    @Override
    public int getItemCount() {
        // With no list yet, there are zero rows.
        return getShownFiles() != null ? getShownFiles().size() : 0;
    }

    /**
     * The filter's result once a filter has run on the current files, else the whole list.
     */
    private ArrayList<File> getShownFiles() {
        // After a filter with no matches, mFiles is empty rather than null, so zero rows show
        // instead of the whole list.
        return mFiles != null ? mFiles : mOriginalFiles;
    }

    /**
     * Sort the files.
     *
     * @param sortType SortType
     */
    private void sortFilesImpl(ArrayList<File> files, final SortType sortType) {
        // A null or empty list, or a null sort type, leaves the list as it is.
        if (files == null || files.size() <= 0 || sortType == null) {
            return;
        }
        // Collections.sort is stable and sorts in place, so the given list is reordered.
        switch (sortType) {
            case NameAscending:
                Collections.sort(files, mNameAscendingComparator);
                break;
            case NameDescending:
                Collections.sort(files, mNameDescendingComparator);
                break;
            case TypeAscending:
                Collections.sort(files, mTypeAscendingComparator);
                break;
            case TypeDescending:
                Collections.sort(files, mTypeDescendingComparator);
                break;
            case DateAscending:
                Collections.sort(files, mDateAscendingComparator);
                break;
            case DateDescending:
                Collections.sort(files, mDateDescendingComparator);
                break;
            case SizeAscending:
                Collections.sort(files, mSizeAscendingComparator);
                break;
            case SizeDescending:
                Collections.sort(files, mSizeDescendingComparator);
                break;
        }
    }

    @Override
    public Filter getFilter() {
        // The Filter is created once and reused, so repeated filter calls share one instance.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /**
     * ArrayFilter
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // The prefix is trimmed and lower-cased, so "  Cat " matches "MyCat.jpg". A prefix of
            // only spaces becomes empty and keeps all files.
            mFilterString = (prefix != null && prefix.length() > 0) ?
                    prefix.toString().trim().toLowerCase() : null;
            if (mOriginalFiles != null) {
                final File[] values;
                synchronized (FilePickerAdapter.this) {
                    // The snapshot is taken under the adapter lock because performFiltering runs
                    // on the Filter's worker thread, while sortFiles rewrites the list on the main
                    // thread.
                    values = mOriginalFiles.toArray(new File[0]);
                }
                int count = values.length;
                if (TextUtils.isEmpty(mFilterString)) {
                    results.values = values;
                    results.count = count;
                } else {
                    final ArrayList<File> newValues = new ArrayList<File>();
                    for (int i = 0; i < count; i++) {
                        final File value = values[i];
                        // This matches the text anywhere in the name, not only at its start.
                        if (value.getName().toLowerCase().contains(mFilterString)) {
                            newValues.add(value);
                        }
                    }
                    // With no matches, values stays null and count stays 0, which publishResults
                    // turns into an empty list.
                    if (!newValues.isEmpty()) {
                        results.values = newValues.toArray(new File[0]);
                        results.count = newValues.size();
                    }
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // mFiles is created on first use, and each result replaces the one before.
            if (mFiles == null) {
                mFiles = new ArrayList<File>();
            }
            mFiles.clear();
            // No values when nothing matched or there are no files
            if (results.values != null) {
                mFiles.addAll(Arrays.asList((File[]) results.values));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Sorting method constants
     */
    public enum SortType {
        /**
         * Sort by file name(ascending)
         */
        NameAscending,

        /**
         * Sort by file name(descending)
         */
        NameDescending,

        /**
         * Sort by file type(ascending)
         */
        TypeAscending,

        /**
         * Sort by file type(descending)
         */
        TypeDescending,

        /**
         * Sort by file date(ascending)
         */
        DateAscending,

        /**
         * Sort by file date(descending)
         */
        DateDescending,

        /**
         * Sort by file size(ascending)
         */
        SizeAscending,

        /**
         * Sort by file size(descending)
         */
        SizeDescending,
    }

    /**
     * Implemented by the host context. The adapter asks it for the selection state on each bind
     * and reports checkbox toggles and list-row clicks to it.
     */
    public interface OnFileInteractionListener {

        /**
         * @param file file to handle
         * @return true for selected, otherwise return false
         */
        boolean isFileSelected(final File file);

        /**
         * @param removedItems removedItems
         * @param file file whose check state has been changed
         * @return true when new file checked
         */
        boolean onCheckedChanged(final ArrayList<File> removedItems, final File file);
        /**
         * Receives the shown rows, filtered or not, together with the row's position in them.
         */
        void onFileClick(final ArrayList<File> files, final File file, final int position);
    }

}
