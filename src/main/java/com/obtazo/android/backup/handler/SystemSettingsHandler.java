/*
 * Backs up and restores Android system state as one stream: the system locale, the rows of the
 * Settings.System table, a fixed block of AudioManager values, and the telephony APN table with
 * its preferred-APN entries. backup writes these sections in that order and restore reads them
 * back in the same order, so any change to what one side writes must be mirrored on the other.
 * verify reads only the locale and the settings rows. Settings rows pass through
 * SystemSettingsBackuper, which swaps media content URIs for display names, and through
 * SystemSettingsRowRestorer, which keeps only whitelisted names and maps media names back to URIs.
 */
package com.obtazo.android.backup.handler;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.Globals;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.activity.UpdateDisplaySettingsActivity;
import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.handler.rows.NopRowRemover;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;
import com.obtazo.android.backup.util.MediaHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class SystemSettingsHandler implements BackupHandler {

    public static final String LOG_TAG = "SystemSettingsHandler";

    /**
     * Restore audio mode and music, system and voice call volumes
     */
    public static final int RESTORE_OTHER_VOLUME = 1;
    /**
     * Restore audio manager ringer settings
     */
    public static final int RESTORE_RINGTONE_VOLUME = 1 << 1;
    /**
     * Restore speakerphone, microphone, Bluetooth SCO and wired headset state
     */
    public static final int RESTORE_EXTERNAL_VOLUME = 1 << 2;
    /**
     * Restore all audio settings
     */
    public static final int RESTORE_ALL_VOLUME = RESTORE_OTHER_VOLUME | RESTORE_RINGTONE_VOLUME
            | RESTORE_EXTERNAL_VOLUME;

    public static final String NAME = "SystemSettings";

    /**
     * Used for system services, the content resolver and MediaHelper lookups; restore also starts
     * an activity from it.
     */
    private final Context mContext;

    /**
     * Telephony carriers table; backupAPN reads all its columns, and restoreAPN empties and
     * refills it.
     */
    private static final Uri APN_TABLE_URI = Uri
            .parse("content://telephony/carriers");

    /**
     * Preferred-APN view of the carriers provider; restoreAPN clears it and inserts rows that it
     * looks up by name.
     */
    private static final Uri PREFERED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Column set handed to DatabasesHandlerUtils.restore and SystemSettingsRowRestorer;
     * restoreRowValues reads only "name" and "value" from each row.
     */
    private static final String[] mColumns = { "_id", "name", "value" };
    /**
     * Settings.System table that the settings-row passes of backup, restore and verify all work
     * on.
     */
    private final Uri mUri = Settings.System.CONTENT_URI;

    private final static String[] APNProjection = { "name", "apn", "proxy", "port", "mmsproxy", "mmsport",
            "server", "user", "password", "mmsc", "mcc", "mnc", "numeric", "type", "current" };

    private final static String[] apnPrefProjection = { "name" };
    private final static String[] APNIDProjection = { "_id" };

    public SystemSettingsHandler(Context context) {
        mContext = context;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public String getLocalizedName() {
        return BackupHandler.Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        return R.string.libbackup_handler_systemsettings;
    }

    @Override
    public boolean isBackupSupported() throws BackupException {
        return true;
    }

    @Override
    public boolean isRestoreSupported() throws BackupException {
        return true;
    }

    /**
     * Does nothing; restore itself calls DatabasesHandlerUtils.clearDatabases before it reads any
     * section.
     */
    @Override
    public void prepareRestore(ProgressHandler progressHandler) throws BackupException {

    }

    private static void readRawBytes(CodedInputStream input, ContentValues values, String key)
            throws IOException {
        int length = input.readInt32();
        if (length == 0) {
            return;
        }
        byte[] bytes = input.readRawBytes(length);
        values.put(key, bytes);
    }

    /**
     * 
     * Stores string into system settings.
     **/
    private static String readString(CodedInputStream input, ContentResolver resolver, String key)
            throws IOException {
        String value = input.readString();
        if (value != null && value.length() > 0) {
            Settings.System.putString(resolver, key, value);
        }
        return value;
    }

    private static void readInt(CodedInputStream input, ContentResolver resolver, String key)
            throws IOException {
        int value = input.readInt32();
        if (value != Integer.MIN_VALUE) {
            Settings.System.putInt(resolver, key, value);
        }
    }

    private static void readFloat(CodedInputStream input, ContentResolver resolver, String key)
            throws IOException {
        float value = input.readFloat();
        if (value != Float.MIN_VALUE) {
            Settings.System.putFloat(resolver, key, value);
        }
    }

    private static void readLongI(CodedInputStream input, ContentResolver resolver, String key)
            throws IOException {
        long value = input.readInt64();
        if (value != Long.MIN_VALUE) {
            Settings.System.putInt(resolver, key, (int) value);
        }
    }

    private static void writeRawBytes(CodedOutputStream output, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            output.writeInt32NoTag(0);
            return;
        }
        output.writeInt32NoTag(bytes.length);
        output.writeRawBytes(bytes);
    }

    /**
     * Writes null as an empty string, so a null value and an empty one look the same in the
     * stream; readString(CodedInputStream) turns both back into null.
     */
    private static void writeString(CodedOutputStream output, String string) throws IOException {
        if (string == null)
            output.writeStringNoTag("");
        else
            output.writeStringNoTag(string);
    }

    /**
     * Inverse of writeString: an empty string becomes null, so an original empty value also comes
     * back as null.
     */
    private static String readString(CodedInputStream input) throws IOException {
        String string = input.readString();
        if (string.length() == 0)
            return null;
        return string;
    }

    /**
     * Writes {@link BitSet} as its bit count followed by 64-bit words.
     **/
    private static void writeBitSet(CodedOutputStream output, BitSet bs) throws IOException {
        if (bs == null) {
            output.writeInt32NoTag(0);
            return;
        }

        // length() is one past the highest set bit, so the word count the reader derives,
        // (bitCount - 1) / 64 + 1, covers every set bit.
        final int bitCount = bs.length();
        output.writeInt32NoTag(bitCount);
        if (bitCount == 0)
            return;

        // Words are built from the lowest index up. For set bits {1, 70}, bitCount is 71 and bit 1
        // makes word 2. Bit 70 lies one word ahead, so 2 is stored and a new word gets 1L << 6 =
        // 64. The end of the set bits stores 64, giving [2, 64]: the two words readBitSet expects.
        final Vector<Long> v = new Vector<Long>();
        long word = 0;
        int prevBitIndex = 0;
        while (true) {
            // Once prevBitIndex reaches bitCount no further set bit can exist, so the scan ends
            // without calling nextSetBit.
            final int bitIndex = (prevBitIndex < bitCount) ? bs.nextSetBit(prevBitIndex) : -1;

            if (bitIndex == -1) {
                v.add(word);
                // pad with empty words up to the word holding the last bit
                final int trailingWordsCount = (bitCount - 1) / 64 - (prevBitIndex - 1) / 64;
                for (int i = 0; i < trailingWordsCount; ++i) {
                    v.add((long) 0);
                }
                break;
            }

            // When the next set bit lies in a later 64-bit word, the current word is stored, plus
            // one zero word for each fully empty word skipped, so word positions stay aligned with
            // bit positions.
            final int wordsAdvanced = bitIndex / 64 - prevBitIndex / 64;
            if (wordsAdvanced > 0) {
                v.add(word);
                for (int i = 0; i < wordsAdvanced - 1; ++i) {
                    v.add((long) 0);
                }
                word = 0;
            }

            word |= 1L << (bitIndex % 64);
            prevBitIndex = bitIndex + 1;
        }

        for (Long l : v) {
            output.writeInt64NoTag(l.longValue());
        }
    }

    /**
     * Reads {@link BitSet} written by writeBitSet.
     **/
    private static BitSet readBitSet(CodedInputStream input) throws IOException {
        // A zero count yields an empty set and no words are read. This matches what writeBitSet
        // writes for a null or empty set, so both come back as an empty BitSet, not null.
        final int bitCount = input.readInt32();
        if (bitCount == 0)
            return new BitSet(0);
        if (bitCount < 0)
            throw new IOException("Invalid bit count: " + bitCount);

        BitSet bs = new BitSet();

        // Reads exactly (bitCount - 1) / 64 + 1 words (71 bits read two words) and stops assigning
        // bits at bitCount, even inside the last word.
        for (int wordIndex = 0, wordCount = (bitCount - 1) / 64 + 1, bitIndex = 0; wordIndex < wordCount
                && bitIndex < bitCount; ++wordIndex) {
            long word = input.readInt64();
            for (int k = 0; k < 64 && bitIndex < bitCount; ++k, ++bitIndex, word >>= 1) {
                // The test is % 2 != 0 so it also holds for negative words: with the sign bit set,
                // the remainder is -1. The arithmetic shift only smears bits above the 64
                // positions examined.
                if (word % 2 != 0) {
                    bs.set(bitIndex);
                }
            }
        }

        return bs;
    }

    @Override
    public void backup(CodedOutputStream output, ProgressHandler progressListener)
            throws BackupException {

        /** Backup locale **/
        try {
            // Takes the locale from the system Resources configuration and falls back to this
            // context's configuration only when that is null. Language, country and variant are
            // written as three strings, which restore and verify read back in that order.
            Locale loc = Resources.getSystem().getConfiguration().locale;
            if (loc == null)
                loc = mContext.getResources().getConfiguration().locale;
            output.writeStringNoTag(loc.getLanguage());
            output.writeStringNoTag(loc.getCountry());
            output.writeStringNoTag(loc.getVariant());
        } catch (IOException e) {
            throw new BackupIOException("Error storing locale.", e);
        }

        // Settings rows go through SystemSettingsBackuper, which logs each row and rewrites
        // media-setting values. This section must follow the locale directly, because restore and
        // verify read it there.
        DatabasesHandlerUtils.backup(mContext, mUri, new SystemSettingsBackuper(), output,
                progressListener, getLocalizedName());

        // Writes the fixed 15-int audio block that restoreVolume consumes next during restore.
        backupVolume(mContext, output, progressListener);

        try {
            // The APN block is written last, after the audio block, which is the position where
            // restore calls restoreAPN.
            backupAPN(output, progressListener);
        } catch (IOException e) {
            throw new BackupIOException("Error storing locale.", e);
        }
    }

    private void backupAPN(CodedOutputStream output, ProgressHandler progressListener)
            throws IOException {

        try {
            final Cursor cursor;
            final ContentResolver cResolver = mContext.getContentResolver();

            // The first query has no projection, so the provider reports its full column list. The
            // names go out as a count plus one string each; then the cursor is closed and a second
            // query fetches values in exactly that column order.
            cursor = cResolver.query(APN_TABLE_URI, null, null, null, null);
            if (cursor != null) {
                String[] fieldNames = cursor.getColumnNames();
                {
                    output.writeInt32NoTag(fieldNames.length);
                    for (int i = 0; i < fieldNames.length; i++) {
                        String name = fieldNames[i];
                        writeString(output, name);
                    }
                }
                cursor.close();

                // now backup values
                final Cursor valuesCursor = cResolver.query(APN_TABLE_URI, fieldNames,
                        null, null, null);
                if (valuesCursor != null) {
                    try {
                        // The row count comes from getCount before iterating. Every column of
                        // every row is written via getString and writeString, so all values,
                        // numeric ones included, travel as strings, and nulls travel as empty
                        // strings.
                        output.writeInt32NoTag(valuesCursor.getCount());
                        while (valuesCursor.moveToNext()) {
                            for (int i = 0; i < fieldNames.length; i++) {
                                String value = valuesCursor.getString(i);
                                writeString(output, value);
                            }
                        }
                    } finally {
                        // Closed in finally so that a write failure while streaming rows does not
                        // leave the cursor open.
                        valuesCursor.close();
                    }
                } else {
                    output.writeInt32NoTag(0);
                }
            } else {
                // record zero columns and zero rows
                output.writeInt32NoTag(0);
                output.writeInt32NoTag(0);
            }
            // Preferred APNs are stored by name only, as a count followed by the names; restoreAPN
            // resolves each name against the restored carriers table.
            Cursor preferredCursor = cResolver.query(PREFERED_APN_URI, apnPrefProjection, null, null, null);

            if (preferredCursor != null) {
                output.writeInt32NoTag(preferredCursor.getCount());

                while (preferredCursor.moveToNext()) {
                    String name = preferredCursor.getString(0);

                    writeString(output, name);
                }
                preferredCursor.close();
            } else {
                // write zero number of entries
                output.writeInt32NoTag(0);
            }
        } catch (Exception e) {
            // A provider failure, such as a missing telephony provider or a refused query, is
            // logged and a single zero count is written instead of raising an error.
            Log.e(SystemSettingsHandler.class.getSimpleName(), "backupAPN", e);

            output.writeInt32NoTag(0);
        }

    }

    private void backupWifi(CodedOutputStream output, ProgressHandler progressListener)
            throws IOException {

        final WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        final List<WifiConfiguration> nets = wm.getConfiguredNetworks();

        output.writeInt32NoTag(nets.size());
        for (WifiConfiguration net : nets) {
            output.writeInt32NoTag(net.networkId);
            writeString(output, net.SSID);
            writeString(output, net.BSSID);
            output.writeInt32NoTag(net.priority);
            writeBitSet(output, net.allowedProtocols);
            writeBitSet(output, net.allowedKeyManagement);
            writeBitSet(output, net.allowedAuthAlgorithms);
            writeBitSet(output, net.allowedPairwiseCiphers);
            writeBitSet(output, net.allowedGroupCiphers);
        }
    }

    public static void backupVolume(final Context context, final CodedOutputStream output,
                                    final ProgressHandler progressListener) throws BackupException {

        try {
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Writes 15 ints in a fixed order: mode, ringer mode, then the alarm, DTMF, music,
            // notification, ring, system and voice-call volumes, then the two vibrate settings.
            // Last come Bluetooth SCO, wired headset, speakerphone and microphone mute as 1 or 0.
            // restoreVolume reads them in this order.
            output.writeInt32NoTag(am.getMode());
            output.writeInt32NoTag(am.getRingerMode());
            output.writeInt32NoTag(am.getStreamVolume(AudioManager.STREAM_ALARM));
            // Below Eclair a placeholder 0 fills the DTMF slot, so the block length does not
            // depend on the SDK version.
            if (Globals.SDK_VERSION >= Build.VERSION_CODES.ECLAIR) {
                output.writeInt32NoTag(am.getStreamVolume(AudioManager.STREAM_DTMF));
            } else {
                output.writeInt32NoTag(0);
            }
            output.writeInt32NoTag(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            output.writeInt32NoTag(am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            output.writeInt32NoTag(am.getStreamVolume(AudioManager.STREAM_RING));
            output.writeInt32NoTag(am.getStreamVolume(AudioManager.STREAM_SYSTEM));
            output.writeInt32NoTag(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            output.writeInt32NoTag(am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
            output.writeInt32NoTag(am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));

            output.writeInt32NoTag(am.isBluetoothScoOn() ? 1 : 0);
            
			try {
            	// isWiredHeadsetOn is looked up by reflection; if the lookup or the call fails, 0
            	// is written so the slot is still filled.
            	final Method headset = am.getClass().getMethod("isWiredHeadsetOn");
                output.writeInt32NoTag(((Boolean) headset.invoke(am)).booleanValue() ? 1 : 0);
            } catch (Exception e) {
                Log.w(LOG_TAG, "AudioManager#isWiredHeadsetOn() not available.");
                output.writeInt32NoTag(0);
            }
            output.writeInt32NoTag(am.isSpeakerphoneOn() ? 1 : 0);
            output.writeInt32NoTag(am.isMicrophoneMute() ? 1 : 0);
            
		} catch (IOException e) {
			throw new BackupIOException("Error storing locale.", e);
		}
	}

    @SuppressWarnings("unused")
	private void restoreWifi(CodedInputStream input, ProgressHandler progressListener)
			throws IOException {
		
		final WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		Set<String> existingSsids = new HashSet<String>();
		List<WifiConfiguration> existingNets = wm.getConfiguredNetworks();
		for (WifiConfiguration net : existingNets) {
			existingSsids.add(net.SSID);
		}
		int count = input.readInt32();
		for (int i = 0; i < count; ++i) {
			WifiConfiguration net = new WifiConfiguration();
			net.networkId = input.readInt32();
			net.SSID = readString(input);
			net.BSSID = readString(input);
			net.priority = input.readInt32();
			net.allowedProtocols = readBitSet(input);
			net.allowedKeyManagement = readBitSet(input);
			net.allowedAuthAlgorithms = readBitSet(input);
			net.allowedPairwiseCiphers = readBitSet(input);
			net.allowedGroupCiphers = readBitSet(input);

			if (!existingSsids.contains(net.SSID)) {
				wm.addNetwork(net);
				existingSsids.add(net.SSID);
			}
		}
	}

    /**
     * Existing APNs are deleted before the block is read. A failure before that, such as a device
     * that refuses the delete, is only logged. A failure after it, including a read error, is
     * logged and thrown, and rows inserted so far remain.
     */
    private void restoreAPN(CodedInputStream input, ProgressHandler progressListener)
            throws IOException {
        // Tells the catch block whether the carriers table has already been emptied by the delete
        // below.
        boolean deleted = false;
        try {
            final int count;
            final ContentResolver cResolver = mContext.getContentResolver();

            // delete existing APNs
            cResolver.delete(APN_TABLE_URI, null, null);
            deleted = true;

            // A negative count is rejected before any list is built from it. The column names read
            // here, in backup order, are the keys for every row value that follows.
            final int colCount = input.readInt32();
            if (colCount < 0) {
                throw new IOException("Invalid column count: " + colCount);
            }
            final List<String> fieldNameList = new ArrayList<String>();
            for (int i = 0; i < colCount; i++) {
                fieldNameList.add(readString(input));
            }
            final String[] fieldNames = fieldNameList.toArray(new String[fieldNameList.size()]);

            count = input.readInt32();

            ContentValues cv = new ContentValues();
            // One ContentValues instance is cleared and reused for each row. Null or empty values
            // are left out, so those columns are omitted from the insert instead of receiving
            // empty strings.
            for (int i = 0; i < count; ++i) {
                cv.clear();
                for (int j = 0; j < colCount; j++) {
                    String s = readString(input);
                    if (s != null && s.length() > 0) {
                        cv.put(fieldNames[j], s);
                    }
                }
                cResolver.insert(APN_TABLE_URI, cv);
            }

            // now reset default APN

            cResolver.delete(PREFERED_APN_URI, null, null);

            // For each saved name, every restored carriers row with that name is copied column by
            // column into the preferred-APN URI. A name matching two rows causes two inserts, and
            // a name with no match causes none.
            int prefCount = input.readInt32();
            for (int i = 0; i < prefCount; ++i) {
                String name = readString(input);
                Cursor c = cResolver.query(APN_TABLE_URI, fieldNames, "name=?", new String[] { name },
                        null);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            cv.clear();
                            for (int j = 0; j < colCount; j++) {
                                String s = c.getString(j);
                                if (s != null && s.length() > 0) {
                                    cv.put(fieldNames[j], s);
                                }
                            }
                            cResolver.insert(PREFERED_APN_URI, cv);
                        }
                    } finally {
                        // Closed in finally so that a failed insert still releases the lookup
                        // cursor.
                        c.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(SystemSettingsHandler.class.getSimpleName(), "backupAPN", e);
            if (deleted) {
                throw new IOException("APNs could not be restored.", e);
            }
        }
    }

    public static void restoreVolume(final Context context, final int restoreFlags,
                                     final CodedInputStream input, final ProgressHandler progressListener)
            throws BackupException {
        // A flags value of 0 means all groups, so passing 0 behaves like passing
        // RESTORE_ALL_VOLUME (7). For example, 6 (ringtone plus external) leaves the mode and the
        // music, system and call volumes untouched.
        final int flags = (restoreFlags == 0) ? RESTORE_ALL_VOLUME : restoreFlags;

        try {
            // All 15 ints are read before any flag is checked, so the stream advances past the
            // whole audio block even when some groups are skipped.
            final int audioMode = input.readInt32();
            final int ringerMode = input.readInt32();
            final int alarmVolume = input.readInt32();
            final int dtmfVolume = input.readInt32();
            final int musicVolume = input.readInt32();
            final int notificationVolume = input.readInt32();
            final int ringVolume = input.readInt32();
            final int systemVolume = input.readInt32();
            final int callVolume = input.readInt32();
            final int vibrateNotification = input.readInt32();
            final int vibrateRingerMode = input.readInt32();

            boolean bluetoothOn = input.readInt32() != 0;
            boolean headsetOn = input.readInt32() != 0;
            boolean speakerOn = input.readInt32() != 0;
            boolean microphoneMute = input.readInt32() != 0;

            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Mode and the music, system and voice-call streams belong to RESTORE_OTHER_VOLUME.
            // Ringer mode, the alarm, DTMF, notification and ring streams, and both vibrate
            // settings belong to RESTORE_RINGTONE_VOLUME.
            if ((flags & RESTORE_OTHER_VOLUME) != 0) {
                am.setMode(audioMode);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                am.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume, 0);
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, 0);
            }

            if ((flags & RESTORE_RINGTONE_VOLUME) != 0) {
                am.setRingerMode(ringerMode);
                am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);
                // Below Eclair the DTMF value, which backup wrote as 0 on such devices, is read
                // but not applied.
                if (Globals.SDK_VERSION >= Build.VERSION_CODES.ECLAIR) {
                    am.setStreamVolume(AudioManager.STREAM_DTMF, dtmfVolume, 0);
                }
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationVolume, 0);
                am.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);

                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrateNotification);
                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateRingerMode);
            }

            if ((flags & RESTORE_EXTERNAL_VOLUME) != 0) {
                am.setSpeakerphoneOn(speakerOn);
                am.setMicrophoneMute(microphoneMute);
                am.setBluetoothScoOn(bluetoothOn);
				try {
					// setWiredHeadsetOn is called through reflection; a failure is only logged,
					// and the external settings applied above stay in effect.
					final Method wiredHeadsetOn = am.getClass().getMethod("setWiredHeadsetOn", Boolean.TYPE );
					wiredHeadsetOn.invoke(am, headsetOn);
				} catch (Exception e) {
	                Log.w(LOG_TAG, "AudioManager#setWiredHeadsetOn() not available.");
				}
                
            }
            
		} catch (IOException e) {
			throw new BackupIOException("Error restoring Audio Manager settings.", e);
		}
	}

    @Override
    public RestoreResult restore(CodedInputStream input, ProgressHandler progressListener)
            throws BackupException {

        // Runs DatabasesHandlerUtils.clearDatabases with a NopRowRemover on the settings table
        // before any section is read from the stream.
        DatabasesHandlerUtils.clearDatabases(mContext, mUri, new NopRowRemover(), progressListener,
                getLocalizedName());

        /** Restore locale **/
        try {
            // The locale is applied through the activity manager's configuration, with
            // userSetLocale set to true. A RemoteException from that service becomes a
            // BackupDatabaseWriteException, while a stream read failure becomes a
            // BackupIOException.
            String lang = input.readString();
            String country = input.readString();
            String variant = input.readString();
            Log.i(SystemSettingsHandler.class.getSimpleName(), "Restoring system locale: ["
                    + lang + "," + country + "," + variant + "]");
            IActivityManager activityManagerService = ActivityManagerNative.getDefault();
            Configuration config;
            try {
                config = activityManagerService.getConfiguration();
                config.locale = new Locale(lang, country, variant);
                config.userSetLocale = true;
                activityManagerService.updateConfiguration(config);
            } catch (RemoteException e) {
                throw new BackupDatabaseWriteException(e);
            }
        } catch (IOException e) {
            throw new BackupIOException("Locale validation failed.", e);
        }

        // Settings rows are read next through SystemSettingsRowRestorer, then the audio block with
        // flags 0 (all groups), then the APN block, mirroring the order backup wrote them.
        DatabasesHandlerUtils.restore(mContext, mUri, mColumns, new SystemSettingsRowRestorer(
                mColumns), null, input, progressListener, getLocalizedName());
        restoreVolume(mContext, 0, input, progressListener);

        try {
            restoreAPN(input, progressListener);
        } catch (IOException e) {
            throw new BackupIOException("Error storing locale.", e);
        }

        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-activity context. A failure to
        // start it is logged and does not fail the restore.
        try {
            final Intent intent = new Intent(mContext, UpdateDisplaySettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not update display settings");
        }
        // Returns null as its RestoreResult once every section has been processed.
        return null;
    }

    /**
     * Writes each restored settings row by name. Only names in mSettingsWhiteList are written:
     * existing rows are updated, missing ones are inserted, and ringtone-type values are mapped
     * back to media URIs.
     */
    public class SystemSettingsRowRestorer extends SimpleRowRestorer {
        private final String[] ProjectionID = new String[] { "_id" };
        private static final String UpdateSelection = "name=?";
        final HashSet<String> mSettingsWhiteList = new HashSet<String>();

        public SystemSettingsRowRestorer(String[] fields) {
            super(fields);
            final String[] sysSettings = new String[] { "accelerometer_rotation", "airplane_mode_on",
                    "airplane_mode_radios", "alarm_alert", "always_finish_activities",
                    "_last_audible", "auto_time", "bluetooth_discoverability",
                    "bluetooth_discoverability_timeout", "date_format", "debug_app", "dim_screen",
                    "dtmf_tone", "end_button_behavior", "font_scale", "haptic_feedback_enabled",
                    "mode_ringer", "mode_ringer_streams_affected", "mute_streams_affected",
                    "next_alarm_formatted", "notification_sound", "bluetooth", "cell", "wifi",
                    "ringtone", "screen_brightness", "screen_brightness_mode", "screen_off_timeout",
                    "setup_wizard_has_run", "SHOW_GTALK_SERVICE_STATUS", "show_processes",
                    "show_web_suggestions", "sound_effects_enabled", "stay_on_while_plugged_in",
                    "sys.settings_system_version", "auto_caps", "auto_punctuate", "auto_replace",
                    "show_password", "time_12_24", "transition_animation_scale", "vibrate_on",
                    "volume_alarm", "volume_bluetooth_sco", "volume_music", "volume_notification",
                    "volume_ring", "volume_system", "volume_voice", "wait_for_debugger",
                    "wallpaper_activity", "wifi_sleep_policy", "wifi_static_dns1",
                    "wifi_static_dns2", "wifi_static_gateway", "wifi_static_ip",
                    "wifi_static_netmask", "wifi_use_static_ip", "window_animation_scale",
                    "notifications_use_ring_volume", "tty_mode", "time_source" };
            for (int i = 0; i < sysSettings.length; ++i) {
                mSettingsWhiteList.add(sysSettings[i]);
            }
            // On Froyo and later the whitelist also accepts auto_answer.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
                final String[] sysSettings8 = new String[] { "auto_answer" };
                for (int i = 0; i < sysSettings8.length; ++i) {
                    mSettingsWhiteList.add(sysSettings8[i]);
                }
            }
        }

        @Override
        public Uri restoreRowValues(ContentResolver cResolver, Uri uri, ContentValues values)
                throws BackupException {
            try {
                final ContentValues cv = new ContentValues();
                final String value = values.getAsString("value");
                final String settingName = values.getAsString("name");
                String[] selectionArgs = new String[] { settingName };

                // This throw happens inside the try, so a null name reaches callers as a
                // BackupDatabaseWriteException, just like provider errors.
                if (settingName == null) {
                    throw new IllegalArgumentException("System setting name must not be null.");
                }
                // Names outside the whitelist are logged and skipped by returning null, without
                // touching the provider.
                if (!mSettingsWhiteList.contains(settingName)) {
                    Log.d(LOG_TAG, settingName + ": " + value + " [skipped]");
                    return null;
                }

                Log.d(LOG_TAG, settingName + ": " + value);
                if (value != null) {
                    cv.put("value", value);
                } else {
                    cv.putNull("value");
                }
                // Media settings are patched before writing, so a stored display name is turned
                // back into a media URI.
                patchMediaValues(settingName, cv);
                // Updates by name first. Zero updated rows means the setting is absent, so it is
                // inserted with its name and the insert URI is returned. Otherwise the row's _id
                // is queried and appended to the table URI; an _id of 42, for example, returns the
                // settings URI with /42.
                int rows = cResolver.update(uri, cv, UpdateSelection, selectionArgs);
                if (rows == 0) {
                    cv.put("name", settingName);
                    return cResolver.insert(uri, cv);
                } else {
                    final Cursor c = cResolver.query(uri, ProjectionID, "name=?",
                            selectionArgs, null);
                    if (c != null) {
                        c.moveToFirst();
                        Uri returnUri = Uri.withAppendedPath(uri, c.getString(0));
                        c.close();
                        return returnUri;
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                throw new BackupDatabaseWriteException(uri, e);
            } catch (SQLiteException e) {
                e.printStackTrace();
                throw new BackupDatabaseWriteException(uri, e);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                throw new BackupDatabaseWriteException(uri, e);
            }
            return null;
        }

        /**
         * Only notification_sound, alarm_alert and ringtone are patched, each with its matching
         * MediaHelper media type; other names and empty names leave the values unchanged.
         */
        public void patchMediaValues(String name, ContentValues values) throws BackupException {
            if (TextUtils.isEmpty(name)) {
                return;
            }

            if (name.equals(Settings.System.NOTIFICATION_SOUND)) {
                patchMediaValue(values, MediaHelper.MEDIATYPE_NOTIFICATION);
            } else if (name.equals(Settings.System.ALARM_ALERT)) {
                patchMediaValue(values, MediaHelper.MEDIATYPE_ALARM);
            } else if (name.equals(Settings.System.RINGTONE)) {
                patchMediaValue(values, MediaHelper.MEDIATYPE_RINGTONE);
            }
        }

        public void patchMediaValue(ContentValues values, final int ringtoneType)
                throws BackupException {
            // Empty values and values that are already content URIs are kept. Any other value,
            // such as a display name written by backupMediaRow, is replaced with the URI that
            // MediaHelper.getMediaUri returns for it.
            final String value = (String) values.get("value");
            if (TextUtils.isEmpty(value) || MediaHelper.isContentUri(value)) {
                return;
            }

            final String mediaUri = MediaHelper.getMediaUri(mContext, value, ringtoneType)
                    .toString();
            values.remove("value");
            values.put("value", mediaUri);
        }
    }

    /**
     * Backs up settings rows through SimpleRowBackuper, logging each row and replacing the value
     * column of media settings.
     */
    public class SystemSettingsBackuper extends SimpleRowBackuper {

        @Override
        public void backupRow(Cursor c, Uri uri, CodedOutputStream output) throws BackupException {
            logRow(c);

            super.backupRow(c, uri, output);
        }

        @Override
        public void backupRowValue(final Cursor c, final Uri uri, final int i,
                final CodedOutputStream output) throws IOException, BackupException {
            // Only the value column is intercepted; when backupMediaRow returns false, the default
            // SimpleRowBackuper encoding is written instead.
            if (i == c.getColumnIndex("value") && backupMediaRow(c, output)) {
                return;
            }

            super.backupRowValue(c, uri, i, output);
        }

        /**
         * Returns true only after writing the value itself, as the three strings "value", "string"
         * and the value. For a media content URI the value is the item's display name, or an empty
         * string when none is found; other values are written unchanged.
         */
        public boolean backupMediaRow(final Cursor c, final CodedOutputStream output)
                throws IOException, BackupException {
            // check for empty setting name
            final String name = c.getString(c.getColumnIndex("name"));

            // return for empty name
            if (name == null) {
                return false;
            }

            // check if current setting used to store media
            if (!name.equals(Settings.System.NOTIFICATION_SOUND)
                    && !name.equals(Settings.System.ALARM_ALERT)
                    && !name.equals(Settings.System.RINGTONE)) {
                return false;
            }

            // return if value equals to NULL for same reason
            String value = c.getString(c.getColumnIndex("value"));
            if (value == null) {
                return false;
            }

            // obtain display name of the media item
            if (MediaHelper.isMediaContentUri(value)) {
                value = MediaHelper.getMediaDisplayName(mContext, value);
                if (value == null) {
                    value = "";
                }
            }

            // write out patched value of the row
            output.writeStringNoTag("value");
            output.writeStringNoTag("string");
            output.writeStringNoTag(value);

            return true;
        }

        /**
         * Builds a verbose log line such as Backup name="screen_brightness"=value="100" from the
         * current row.
         */
        private void logRow(Cursor c) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Backup ");
            logColumn(c, buffer, c.getColumnIndex("name"));
            buffer.append("=");
            logColumn(c, buffer, c.getColumnIndex("value"));

            Log.v(LOG_TAG, buffer.toString());
        }

        private void logColumn(Cursor c, StringBuffer buffer, int idx) {
            buffer.append(c.getColumnName(idx));
            buffer.append("=");

            // Null columns log as null. If getString throws, a readable blob logs as blob;
            // otherwise getString is tried once more, and a second failure logs as null, so
            // logging never throws SQLiteException.
            if (c.isNull(idx)) {
                buffer.append("null");
                return;
            }

            try {
                String value = c.getString(idx);
                buffer.append("\"");
                buffer.append(value);
                buffer.append("\"");
            } catch (SQLiteException e) {
                try {
                    c.getBlob(idx);
                    buffer.append("blob");
                    return;
                } catch (SQLiteException e2) {}

                try {
                    String value = c.getString(idx);
                    buffer.append("\"");
                    buffer.append(value);
                    buffer.append("\"");
                } catch (SQLiteException e3) {
                    buffer.append("null");
                    return;
                }
            }
        }
    }

    @Override
    public void verify(CodedInputStream input, ProgressHandler progressListener)
            throws BackupException {

        /** Validate locale **/
        try {
            // Reads the locale in the same three-string order as backup, but only sets it as the
            // process default Locale. DatabasesHandlerUtils.verify then checks the settings rows;
            // the audio and APN blocks are not read here.
            String lang = input.readString();
            String country = input.readString();
            String variant = input.readString();
            Locale.setDefault(new Locale(lang, country, variant));
        } catch (IOException e) {
            throw new BackupIOException("Locale validation failed.", e);
        }

        DatabasesHandlerUtils.verify(mContext, mUri, null, input, progressListener,
                getLocalizedName());
    }

    class Carriers {
        /**
         * The row ID of the APN
         */
        public static final String APN_ID = "_id";

        /**
         * The user visible name of the APN
         */
        public static final String NAME = "name";

        /**
         * The name of the APN
         */
        public static final String APN = "apn";

        /**
         * The proxy address of the APN
         */
        public static final String PROXY = "proxy";

        /**
         * The proxy port of the APN
         */
        public static final String PORT = "port";

        /**
         * The MMSC address of the APN
         */
        public static final String MMSC = "mmsc";

        /**
         * The SERVER address of the APN
         */
        public static final String SERVER = "server";

        /**
         * The username of the APN
         */
        public static final String USER = "user";

        /**
         * The password of the APN
         */
        public static final String PASSWORD = "password";

        /**
         * The proxy address of the MMSC
         */
        public static final String MMSPROXY = "mmsproxy";

        /**
         * The proxy port of the MMSC
         */
        public static final String MMSPORT = "mmsport";

        /**
         * The MCC of the carrier
         */
        public static final String MCC = "mcc";

        /**
         * The MNC of the carrier
         */
        public static final String MNC = "mnc";

        /**
         * The Numeric (MCC + MNC) of the carrier
         */
        public static final String NUMERIC = "numeric";

        /**
         * The TYPE of the APN
         */
        public static final String TYPE = "type";

        /**
         * Is this the current APN the phone is using
         */
        public static final String CURRENT = "current";

    }

}
