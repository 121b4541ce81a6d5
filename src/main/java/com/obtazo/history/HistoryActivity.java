/*
 * Lists received files. It builds the WiFi+Transfer paths under the public Pictures, Movies and
 * Music folders and observes StorageFileManager's LiveData for the files in them, replacing the
 * whole list on each update. The ListView is created in code and added to the binding's container.
 * A tap hands the chosen File to MediaDetailActivity through its static SELECTED_FILE field before
 * that screen starts.
 */
package com.obtazo.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.history.databinding.HistoryActivityHistoryBinding;
import com.obtazo.mediabrowser.MediaDetailActivity;
import com.obtazo.mediabrowser.StorageFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The files received so far: what the media store holds under the WiFi+Transfer folders of
 * Pictures, Movies and Music. A tap opens the file's detail screen.
 */
public class HistoryActivity extends ToolbarActivity {
    private static final String SAVE_FOLDER = "WiFi+Transfer";

    private HistoryActivityHistoryBinding mBinding;
    private ArrayAdapter<File> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = HistoryActivityHistoryBinding.inflate(getLayoutInflater());
        setContentLayout(mBinding.getRoot());
        setToolbarTitle(getString(R.string.history_title));

        ListView listView = new ListView(this);
        // ArrayAdapter first fills text1 with the item's toString; getView then overwrites text1
        // with the file name and puts the parent path in text2. For …/Pictures/WiFi+Transfer/a.jpg
        // the rows read "a.jpg" and "…/Pictures/WiFi+Transfer".
        mAdapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                File file = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(file.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(file.getParent());
                return view;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen gets the file only through this static field, so it must be
                // set before startActivity; the Intent carries no extras.
                MediaDetailActivity.SELECTED_FILE = mAdapter.getItem(position);
                startActivity(new Intent(HistoryActivity.this, MediaDetailActivity.class));
            }
        });
        mBinding.containerLayout.addView(listView);

        // Observed with the activity as lifecycle owner, so updates arrive only while it is
        // started, and the observer is removed on destroy.
        StorageFileManager.getInstance().getFolderFiles(receiveFolders()).observe(this, new Observer<ArrayList<File>>() {
            @Override
            public void onChanged(ArrayList<File> files) {
                // Clearing first keeps files that left the folders from staying in the list.
                mAdapter.clear();
                mAdapter.addAll(files);
            }
        });
    }

    /**
     * One absolute path per media type, e.g. <public Pictures dir>/WiFi+Transfer, in the order
     * Pictures, Movies, Music.
     */
    private static String[] receiveFolders() {
        String[] types = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC};
        String[] folders = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            folders[i] = new File(Environment.getExternalStoragePublicDirectory(types[i]), SAVE_FOLDER).getAbsolutePath();
        }
        return folders;
    }
}
