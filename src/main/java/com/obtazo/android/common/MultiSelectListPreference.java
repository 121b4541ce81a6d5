/*
 * A list preference whose dialog lets the user check several entries, saved as one string mapping
 * each key to a selected flag and a label. When the dialog opens, the stored string is decoded
 * into mValueList and turned into sorted entry arrays plus a checked-state array. On close, the
 * checks are copied back and the map is re-encoded. Each record is key, space, flag, space, label,
 * then '/'. Static methods read and update the same format in default shared preferences.
 */
package com.obtazo.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MultiSelectListPreference extends ListPreference
{
	private static final String LOG_TAG = MultiSelectListPreference.class.getSimpleName();
	/**
	 * Any of these four characters inside a key, flag or label is written as '&', its decimal char
	 * code, then ';', e.g. a space becomes "&32;" and '/' becomes "&47;".
	 */
	private static final char ESCAPE_START = '&', ESCAPE_END=';', VALUE_SEPARATOR='/',STRING_SEPARATOR=' '; 
	private static final char SPECIAL_CHARS[]={ESCAPE_START,ESCAPE_END,VALUE_SEPARATOR,STRING_SEPARATOR };
	
	public static class MultiSelectListValue 
	{
		public boolean isSelected;
		public String label;
	}
	
	protected HashMap<CharSequence,MultiSelectListValue> mValueList;
	/**
	 * Checked state per dialog row, in the same order as the entry arrays built by prepareEntries;
	 * the dialog listener updates it in place.
	 */
	private boolean[] mClickedDialogEntryIndices;
	
	/**
	 * The placeholder key is the empty string; getValue refuses it, so it is never stored by that
	 * path.
	 */
	private static final String DUMMY_LABEL = "";
	private static final String DUMMY_KEY = DUMMY_LABEL;
	
	public HashMap<CharSequence, MultiSelectListValue> getValues() {
		return mValueList;
	}
	
	public MultiSelectListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultiSelectListPreference(Context context)
	{
		this(context, null);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// prepareEntries replaces the entries and entry values with ones built from the stored
		// value, so it must run before they are read.
		prepareEntries();
		
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if (entries == null || entryValues == null || entries.length != entryValues.length ) {
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
		}else{
			// The listener writes each toggle back into the same array that onDialogClosed later
			// reads.
			builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean val) {
					mClickedDialogEntryIndices[which] = val;
				}
			});
		}
	}

	private void prepareEntries() {
		mValueList = getValueList(getValue());
		// The placeholder is removed only when other keys exist, so the dialog always has at least
		// one row.
		if (mValueList.containsKey(DUMMY_KEY) && mValueList.size() != 1) {
			mValueList.remove(DUMMY_KEY);
		}
		Vector<String> sortedValues = new Vector<String>(); 
		int posIns=0;
		String address;
		Iterator<CharSequence>iterator = mValueList.keySet().iterator();
		while (iterator.hasNext()) {
			address=""+iterator.next();
			posIns=0;
			// insertion sort of the keys
			for (String s:sortedValues) {
				if (s.compareTo(address)>0) {
					sortedValues.insertElementAt(address, posIns);
					address=null;
					break;
				}	
				posIns++;
			}
			if (address!=null) {
				sortedValues.add(address);
			}
		}
		// Row i of all three arrays describes sortedValues[i], so a checkbox index maps straight
		// to its key.
		mClickedDialogEntryIndices = new boolean[sortedValues.size()];
		CharSequence[] entries = new CharSequence[sortedValues.size()];
		CharSequence[] entryValues = new CharSequence[sortedValues.size()];
		int i = 0;
		for (String key : sortedValues) {
			MultiSelectListValue value = mValueList.get(key);
			mClickedDialogEntryIndices[i] = value.isSelected; 
			entries[i] = value.label;
			entryValues[i++] = key;
		}
		setEntries(entries);
		setEntryValues(entryValues);
	}

	private HashMap<CharSequence, MultiSelectListValue> getValueList(String akeyValues) {
		HashMap<CharSequence, MultiSelectListValue> valueList;
		try {
			valueList = decodeValues(akeyValues);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Failed to parse key value");
			valueList = new HashMap<CharSequence, MultiSelectListValue>();
		}
		if (valueList.isEmpty()) {
			//Always add a dummy value, so the list is never empty.
			MultiSelectListValue valueObj = new MultiSelectListValue();
			valueObj.label = DUMMY_LABEL;
			valueList.put(DUMMY_KEY, valueObj);
		}
		return valueList;
	}

	@Override
	protected synchronized void onDialogClosed(boolean positiveResult) {
		// Keys in the stored value but absent from mValueList are copied in, so re-encoding does
		// not drop them.
		HashMap<CharSequence, MultiSelectListValue> savedValueList = getValueList(getValue());
		//Don't lose unknown values.
		for (CharSequence key:savedValueList.keySet()) {
			if (mValueList.containsKey(key)==false) {
				mValueList.put(key, savedValueList.get(key));
			}
		}
		//Check changed values
		CharSequence[]entryValues = getEntryValues();
		int pos=0;
		for ( CharSequence entryKey : entryValues ) {
			// Checks are copied into mValueList even on cancel; only a positive result re-encodes
			// and stores them.
			mValueList.get(entryKey).isSelected = mClickedDialogEntryIndices[pos++];
		}
		
		if (positiveResult && entryValues != null)
		{
			String value = encodeValues(mValueList);
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}
	
	/**
	 * Splits the string at each '/' and decodes every record; null or empty input gives an empty
	 * map, and a later record with the same key replaces an earlier one.
	 */
	static HashMap<CharSequence, MultiSelectListValue> decodeValues(CharSequence  aSequence) throws ParseException {
		HashMap<CharSequence, MultiSelectListValue>result = new HashMap<CharSequence, MultiSelectListValue>();
		if (TextUtils.isEmpty(aSequence)) return result;
		String keyValues=new String()+aSequence;
		int pos=0,nextPos;
		int length = keyValues.length();
		while (pos<length) {
			// Each record is expected to end with '/', as encodeValues writes it; pos then moves
			// past that separator.
			nextPos = keyValues.indexOf(VALUE_SEPARATOR, pos);
			String substring = keyValues.substring(pos, nextPos);
			decodeValue(substring,result,pos);
			pos=nextPos+1;
		}
		return result;
	}
		
	/**
	 * Every entry is written as a record followed by '/', in the map's iteration order.
	 */
	static String encodeValues(HashMap<CharSequence, MultiSelectListValue> in) {
		StringBuffer	sb = new StringBuffer();
		for (CharSequence key:in.keySet()) {
			encodeValue(sb, key,in);
			sb.append(VALUE_SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * The key must be non-empty, and the flag goes through Boolean.parseBoolean, so anything but a
	 * case-insensitive "true" reads as false; error offsets add aStartPos to point into the whole
	 * string.
	 */
	static void decodeValue(String substring,HashMap<CharSequence, MultiSelectListValue> in, int aStartPos) throws ParseException {
		MultiSelectListValue value = new MultiSelectListValue();
		int posValue,posNext;
		posValue=substring.indexOf(STRING_SEPARATOR);
		if (posValue<=0) {
			throw new ParseException("Invalid value format",aStartPos+0);
		}		
		CharSequence keyEncoded = substring.subSequence(0, posValue);
		if (TextUtils.isEmpty(keyEncoded)) {
			throw new ParseException("Invalid value format",aStartPos+0);
		} 
		CharSequence keyValue = decodeString(keyEncoded,aStartPos+0);
		posValue++;
		posNext=substring.indexOf(STRING_SEPARATOR, posValue);
		if (posNext<=0) {
			posNext=substring.length();
		}
		CharSequence isSelectedValue = substring.substring(posValue,posNext);
		if (TextUtils.isEmpty(isSelectedValue)) {
			throw new ParseException("Invalid value format",posValue+aStartPos);
		} 
		value.isSelected = Boolean.parseBoolean(decodeString(isSelectedValue,posValue+aStartPos));
		// The label starts after the second space; an empty label leaves value.label null.
		posNext++;
		CharSequence labelEncoded = substring.substring(posNext);
		if (TextUtils.isEmpty(labelEncoded)==false) {
			value.label=decodeString(labelEncoded,posNext+aStartPos);
		}
		in.put(keyValue, value);
	}


	static void encodeValue(StringBuffer sb, CharSequence in, HashMap<CharSequence, MultiSelectListValue> kvlist) {
		MultiSelectListValue value=kvlist.get(in);
		
		sb.append(encodeString(in));
		sb.append(STRING_SEPARATOR);
		
		sb.append(encodeString(""+value.isSelected));
		sb.append(STRING_SEPARATOR);
		
		sb.append(encodeString(value.label));
	}

	/**
	 * Returns true if there are no values stored for the preference.
	 * 
	 * @param context  the application context
	 * @param preferenceResourceId  string resource ID for the key
	 * @synchronized
	 */
	public synchronized static boolean isEmpty(Context context, int preferenceResourceId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(preferenceResourceId);
		HashMap<CharSequence, MultiSelectListValue> list = getValues(prefs, key );
		return (list == null || list.size() == 0);
	}
	/**
	 * Returns the value for the given key within the preference, and adds 
	 * the value with the given default selection if not previously included in the preference.
	 *  
	 * @param context  the application context
	 * @param preferenceResourceId  string resource ID for the key
	 * @param valueKey  key of the preference entry to check
	 * @param valueLabel  label of the preference entry 
	 * @param defaultValue  if not already in the preference, the selection state to associate with the key
	 * @return  the  selection state of the entry 
	 * @synchronized
	 */
	public synchronized static boolean getValue(Context context, int preferenceResourceId, String valueKey, String valueLabel, boolean defaultValue) {
		// An empty or placeholder key is never stored and always reports false.
		if (TextUtils.isEmpty(valueKey) || TextUtils.equals(valueKey,DUMMY_KEY)) {
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefsKey = context.getString(preferenceResourceId);
		HashMap<CharSequence, MultiSelectListValue> values = getValues(prefs, prefsKey);
		boolean update=false;
		if (values == null) {
			//Shouldn't really happen.
			return false; 
		}
		MultiSelectListValue value = values.get(valueKey);
		if (value!=null) {
			// A changed label is rewritten but the existing selection is kept; a new key takes
			// defaultValue.
			if (!TextUtils.equals(value.label, valueLabel)) {
				value.label=valueLabel;
				update = true;
			}
		} else {
			value = new MultiSelectListValue();
			value.label = valueLabel;
			value.isSelected = defaultValue;
			values.put(valueKey, value);
			update=true;
		}
		if (update) {
			String encodedValues = encodeValues(values);
			prefs.edit().putString(prefsKey, encodedValues).commit();
		} 
		return value.isSelected;
	}

	private static HashMap<CharSequence, MultiSelectListValue> getValues(
			SharedPreferences prefs, String k) {
		// A missing preference reads as null, which decodes to an empty map, as does a parse
		// failure.
		String keyValues = prefs.getString(k, null);
		HashMap<CharSequence, MultiSelectListValue> values;
		try{
			values = decodeValues(keyValues);
		}catch (ParseException e) {
			e.printStackTrace();
			values  = new HashMap<CharSequence, MultiSelectListValue>();
		}
		return values;
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
	}

	/**
	 * Copies each char, replacing the four special chars with escapes, e.g. "a b" becomes
	 * "a&32;b".
	 */
	public static String encodeString(CharSequence keyValueString) {
		StringBuffer sb = new StringBuffer();
		char ch;
		for(int i=0; i<keyValueString.length();i++) {
			boolean print=true;
			ch=keyValueString.charAt(i);
			for (char c:SPECIAL_CHARS) {
				if (ch==c) {
					print = false;
					break;
				}
			}
			if (print) {
				sb.append(ch);
			} else {
				sb.append(ESCAPE_START).append((int)ch).append(ESCAPE_END);
			}
		}
		return sb.toString(); 
	}
	
	/**
	 * After each '&' the digits up to the next ';' are parsed as a char code; any failure surfaces
	 * as a ParseException with offset 0.
	 */
	public static String decodeString(CharSequence cleartext, int aStartPos) throws ParseException {
		char ch;
		try{
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<cleartext.length();i++) {
				ch=cleartext.charAt(i);
				if (ch==ESCAPE_START) {
					String s="";
					i++;
					s= ""+cleartext.subSequence(i,cleartext.length());
					if (TextUtils.isEmpty(cleartext)) {
						throw new ParseException("Missing escape value",i+aStartPos);
					}
					int endPos = s.indexOf(ESCAPE_END);
					if (endPos<=0) {
						throw new ParseException("Escape format error",i+aStartPos);
					}
					try{
						sb.append((char) Integer.parseInt(s.substring(0,endPos)));
						// endPos counts the digits, so i lands on the ';' and the loop step moves
						// past it; e.g. "&47;x" gives "/x".
						i+=endPos;
					}catch(NumberFormatException e){
						throw new ParseException("Escape format error",i+aStartPos);
					}
				} else {
					sb.append(ch);
				}
			}
			return sb.toString(); 
		}catch(Exception e) {
			throw new ParseException("Value format error",0);
		}
	}
	
	/**
	 * Appends each written byte to the wrapped StringBuffer as the char with that value.
	 */
	static class StringBufferOutputStream extends OutputStream {
		private final StringBuffer mBuffer;

		StringBufferOutputStream(StringBuffer sb) {
			mBuffer = sb;
		}

		@Override
		public void write(int oneByte) throws IOException {
			mBuffer.append((char) oneByte);
		}
	}	
	
}
