/*
 * Saves and restores the sound files behind the ringtone, notification and alarm settings. backup
 * resolves each setting through the media store and keeps only sounds with a readable file. It
 * writes a count, then per sound its type, a name, the file name and the file bytes. verify reads
 * the same layout without using it. restore skips any sound whose display name the device already
 * has for that type. Otherwise it writes the file into that type's external media folder and
 * inserts a media-store row flagged with its type.
 */
package com.obtazo.android.backup.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.MediaHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Backs up the sound files that are set as ringtone, notification sound and alarm, so that the
 * SystemSettingsHandler, which stores these settings as display names, finds them again on the
 * restored device. Restore writes a file the device's media store doesn't know yet into the
 * external media folder of its type and adds it to the media store.
 * <p/>
 * Payload: int32 count; per sound int32 media type, display name, file name, length-prefixed bytes.
 */
public class RingtoneHandler implements BackupHandler {
    public static final String NAME = "Ringtone";
    private static final String LOG_TAG = RingtoneHandler.class.getSimpleName();

    /**
     * MEDIA_TYPES, MEDIA_SETTINGS and MEDIA_FLAGS are parallel: entry i of each describes the same
     * kind of sound, so reordering one means reordering all three.
     */
    private static final int[] MEDIA_TYPES = { MediaHelper.MEDIATYPE_RINGTONE,
            MediaHelper.MEDIATYPE_NOTIFICATION, MediaHelper.MEDIATYPE_ALARM };
    private static final String[] MEDIA_SETTINGS = { Settings.System.RINGTONE,
            Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
    private static final String[] MEDIA_FLAGS = { Media.IS_RINGTONE, Media.IS_NOTIFICATION,
            Media.IS_ALARM };

    private final Context mContext;

    public RingtoneHandler(Context context) {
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
        return R.string.libbackup_handler_ringtone;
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
     * Restore needs no preparation.
     */
    @Override
    public void prepareRestore(ProgressHandler progress) throws BackupException {
    }

    @Override
    public void backup(CodedOutputStream out, ProgressHandler progress) throws BackupException {
        final ContentResolver resolver = mContext.getContentResolver();
        // Filled compactly up to count. For example, with a readable ringtone, a silent
        // notification and a readable alarm, count is 2 and types holds ringtone then alarm.
        int[] types = new int[MEDIA_TYPES.length];
        String[] names = new String[MEDIA_TYPES.length];
        File[] files = new File[MEDIA_TYPES.length];
        int count = 0;
        for (int i = 0; i < MEDIA_TYPES.length; i++) {
            String uri = Settings.System.getString(resolver, MEDIA_SETTINGS[i]);
            // Only sounds of the media store have a file; silent or default settings have none.
            String path = MediaHelper.getMediaStoreValue(mContext, uri, Media.DATA);
            if (path == null || !new File(path).canRead()) {
                // Skipped sounds are left out of count, so the payload lists only sounds that were
                // readable here.
                continue;
            }
            types[count] = MEDIA_TYPES[i];
            names[count] = MediaHelper.getMediaDisplayName(mContext, uri);
            files[count] = new File(path);
            count++;
        }

        try {
            // The count comes first; verify and restore loop by it.
            out.writeInt32NoTag(count);
            for (int i = 0; i < count; i++) {
                out.writeInt32NoTag(types[i]);
                // Falls back to the file name when the media store gives no display name. restore
                // matches existing sounds by this value.
                out.writeStringNoTag(names[i] != null ? names[i] : files[i].getName());
                out.writeStringNoTag(files[i].getName());
                // The whole file is read into memory.
                out.writeBytesNoTag(ByteString.copyFrom(readFile(files[i])));
            }
        } catch (IOException e) {
            throw new BackupIOException(e);
        }
    }

    @Override
    public void verify(CodedInputStream in, ProgressHandler progress) throws BackupException {
        try {
            int count = in.readInt32();
            for (int i = 0; i < count; i++) {
                // Reads and discards every field in write order, so a truncated or malformed
                // payload throws as BackupIOException.
                in.readInt32();
                in.readString();
                in.readString();
                in.readBytes();
            }
        } catch (IOException e) {
            throw new BackupIOException(e);
        }
    }

    @Override
    public RestoreResult restore(CodedInputStream in, ProgressHandler progress) throws BackupException {
        try {
            int count = in.readInt32();
            for (int i = 0; i < count; i++) {
                int type = in.readInt32();
                String displayName = in.readString();
                // Only the last path element is kept, so "a/b/song.ogg" becomes "song.ogg" and the
                // file lands directly in the media folder.
                String fileName = new File(in.readString()).getName();
                byte[] data = in.readBytes().toByteArray();

                HashMap<String, String> known = MediaHelper.getMediaFiles(mContext, type);
                // A null map skips the check, so the sound is written.
                if (known != null && known.containsKey(displayName)) {
                    Log.d(LOG_TAG, "Sound \"" + displayName + "\" is already on the device.");
                    continue;
                }
                File dir = MediaHelper.getExternalMediaDir(type);
                // Creates the folder if missing. If there is no folder or it cannot be made, only
                // this sound is skipped.
                if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                    Log.w(LOG_TAG, "No folder for sound \"" + displayName + "\".");
                    continue;
                }
                File file = new File(dir, fileName);
                // A file of the same name in the folder is overwritten.
                writeFile(file, data);

                ContentValues values = new ContentValues();
                values.put(Media.DATA, file.getAbsolutePath());
                values.put(Media.DISPLAY_NAME, displayName);
                values.put(Media.TITLE, displayName);
                values.put(Media.SIZE, data.length);
                // Sets the flag of the sound's own type to 1 and the other two to 0. A type
                // outside the three leaves all three flags at 0.
                for (int t = 0; t < MEDIA_TYPES.length; t++) {
                    values.put(MEDIA_FLAGS[t], MEDIA_TYPES[t] == type ? 1 : 0);
                }
                mContext.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            throw new BackupIOException(e);
        }
        // Returns null as the result.
        return null;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // A read may return fewer bytes than asked, so it loops until the array is full. End
            // of stream before that throws.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("Unexpected end of " + file);
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
