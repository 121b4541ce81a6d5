/*
 * Multiple-choice dialog for picking handlers, showing the keys in the given order. Each row is
 * labelled by the key's entry in the handler map, or by the key itself. Initial checks come from
 * the boolean array by position. The OK button is enabled only while at least one row is checked,
 * which is re-evaluated on start and on every row click. OK forwards to a listener set through
 * setOnPositiveButtonClickListener, from which the caller reads the checked keys with
 * getSelectedHandlers, and Cancel cancels the dialog.
 */
package com.obtazo.android.backupapp.activity.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.backupapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PickHandlersDialog extends AlertDialog {
	/**
	 * Optional; when null, pressing OK just closes the dialog as any AlertDialog button does.
	 */
	private OnClickListener mOnPositiveButtonClickListener;
	private ListAdapter mAdapter;
	private ListView mListView;

	public PickHandlersDialog(Context context, String[] sortedKeys, HashMap<String, String> backupHandlers, boolean[] checked) {
		super(context);
		mAdapter = new ListAdapter(sortedKeys, backupHandlers);
		mListView = new ListView(context);
		mListView.setId(android.R.id.list);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		// Multiple choice mode is what makes getCheckedItemPositions return the checked rows read
		// in getSelectedHandlers and updateButtonState.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateButtonState();
			}
		});
		// Entries apply to rows by index, so the array should line up with sortedKeys; a true
		// entry past the last key would later make getSelectedHandlers index beyond the key array.
		if (checked != null) {
			for (int i = 0; i < checked.length; i++) {
				mListView.setItemChecked(i, checked[i]);
			}
		}
		// The listener field is read at click time, so it can be set after construction.
		setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mOnPositiveButtonClickListener != null) {
					mOnPositiveButtonClickListener.onClick(dialog, which);
				}
			}				
		});
		setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(android.R.string.cancel), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PickHandlersDialog.this.cancel();
			}				
		});
		setView(mListView);
		setTitle(R.string.dlg_restore_data_title);
        setInverseBackgroundForced(true);
	}
	
	/**
	 * Adapter over the key array: getItem returns the raw key, and getName turns it into the
	 * displayed text.
	 */
	private class ListAdapter extends BaseAdapter {
		HashMap<String, String> mBackupHandlers;
		private String[] mSortedKeys;

		public ListAdapter(String[] sortedKeys, HashMap<String, String> backupHandlers) {
			mSortedKeys = sortedKeys;
			mBackupHandlers = backupHandlers;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView text;

			if (convertView == null) {
				// This platform layout is a checkable text row, so the list view's checked state
				// drives the check marks.
				view = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			} else {
				view = convertView;
			}
			try {
				text = (TextView) view.findViewById(android.R.id.text1);
			} catch (ClassCastException e) {
				Log.e("ListAdapter", "You must supply a resource ID for a TextView");
				throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
			}

			text.setText(getName(getItem(position)));
			text.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light));
			return view;
		}

		protected String getName(String key) {
			String name = mBackupHandlers.get(key);
			// Keys missing from the map are shown as is, for example a key "sms" with no entry
			// displays "sms".
			return name != null ? name : key;
		}

		@Override
		public int getCount() {
			return mSortedKeys.length;
		}

		@Override
		public String getItem(int position) {
			return mSortedKeys[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Buttons exist only once the dialog has been created, so the initial check state is
		// applied to OK here; before that getButton returns null and updateButtonState does
		// nothing.
		updateButtonState();
	}

	public void setOnPositiveButtonClickListener(OnClickListener onPositiveButtonClickListener) {
		mOnPositiveButtonClickListener = onPositiveButtonClickListener;
	}

	/**
	 * A position that was checked and then cleared stays in the sparse array with value false, so
	 * only true values are kept, mapped back to keys in ascending row order. For example, rows 0
	 * and 2 checked and row 1 checked then cleared gives keys[0] and keys[2].
	 */
	public ArrayList<String> getSelectedHandlers() {
		SparseBooleanArray checkItemPositions = mListView.getCheckedItemPositions();
		final int N = checkItemPositions.size();
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < N; ++i) {
			if (checkItemPositions.valueAt(i)) {
				String handlerName = mAdapter.getItem(checkItemPositions.keyAt(i));
				result.add(handlerName);
			}
		}
		return result;
	}

	/**
	 * The loop stops at the first true value; an empty or all-false array disables OK.
	 */
	private void updateButtonState() {
		Button button = getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
			boolean anyStringChecked = false;
			SparseBooleanArray checkItemPositions = mListView.getCheckedItemPositions();
			final int N = checkItemPositions.size();
			for (int i = 0; !anyStringChecked && (i < N); i++) {
				anyStringChecked = checkItemPositions.valueAt(i);
			}
			button.setEnabled(anyStringChecked);
		}
	}
}
