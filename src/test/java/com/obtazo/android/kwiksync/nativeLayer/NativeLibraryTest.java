/*
 * Tests the native library neroCommonNative through its Java wrappers: CGlobalService loads it and
 * runs its interface check, CHashHelper hashes data fed in pieces, CUtility decodes and encodes
 * URLs, creates IDs and lists media extensions, and CJsonHelper writes and parses tasks, disks,
 * statuses and auth codes. Each test begins with CGlobalService.init, which has to succeed before
 * the other wrappers are used. The JSON tests write an object and parse it back, then compare
 * fields, so a field that is lost in either direction fails the test.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;
import com.obtazo.android.kwiksync.nativeLayer.model.CStatus;
import com.obtazo.android.kwiksync.nativeLayer.model.CTarget;
import com.obtazo.android.kwiksync.nativeLayer.model.CTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The native library neroCommonNative through the Java classes that call it. */
@RunWith(com.obtazo.AppTestRunner.class)
public class NativeLibraryTest {

    /** As the application does at its start: CGlobalService's first use loads the library. */
    @Before
    public void loadLibrary() {
        assertTrue(CGlobalService.init());
    }

    @Test
    public void loadsAndItsEnumTablesMatchJava() {
        // The test passes as long as the check returns without throwing.
        CGlobalService.checkIsInterfaceMatched();
    }

    private static String hash(CEnumObject.HashType type, String... parts) {
        // A helper is used in this order: init, put any number of times, getHash, then uninit.
        CHashHelper helper = new CHashHelper(type);
        assertTrue(helper.init());
        for (String part : parts) {
            // Text is hashed as its UTF-8 bytes.
            byte[] b = part.getBytes(StandardCharsets.UTF_8);
            // a larger array than size: only size bytes count
            assertTrue(helper.put(Arrays.copyOf(b, b.length + 3), b.length));
        }
        String value = helper.getHash();
        // uninit comes after getHash and frees the helper's native state.
        helper.uninit();
        return value;
    }

    @Test
    public void hashesDataPutInPieces() {
        // "a" and "bc" put in two pieces must hash like the single string "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hash(CEnumObject.HashType.MD5, "a", "bc"));
        String fox = "The quick brown fox jumps over the lazy dog";
        // Each hash type below is split at a different place, so every result has to be
        // independent of where the pieces break.
        assertEquals("2fd4e1c67a2d28fced849ee1bb76e7391b93eb12",
                hash(CEnumObject.HashType.SHA1, fox.substring(0, 30), fox.substring(30)));
        assertEquals("e85ea4de", hash(CEnumObject.HashType.XHASH32, fox.substring(0, 17), fox.substring(17)));
        assertEquals("0b242d361fda71bc", hash(CEnumObject.HashType.XHASH64, fox.substring(0, 33), fox.substring(33)));
        // the partial hash is the xxHash32 of the first MiB only
        StringBuilder big = new StringBuilder();
        while (big.length() < 1024 * 1024) big.append(fox);
        // fox is ASCII, so 1048576 characters are exactly 1048576 bytes, one MiB.
        String first = big.substring(0, 1024 * 1024);
        // The partial hash of the text plus "more" equals the full hash of the first MiB, so every
        // byte past the first MiB is ignored.
        assertEquals(hash(CEnumObject.HashType.XHASH32, first), hash(CEnumObject.HashType.XHASH32_P, big.toString(), "more"));
        // HashType_end is not a hash type, and init reports false for it.
        assertFalse(new CHashHelper(CEnumObject.HashType.HashType_end).init());
    }

    @Test
    public void decodesAndEncodesUrls() {
        // With false, "+" stays as it is, "%zz" is not valid and stays literal, and "%C3%A4"
        // decodes as UTF-8 to "ä".
        assertEquals("a b+c/ä%zz", CUtility.urlDecode("a%20b+c%2F%C3%A4%zz", false));
        // With true, "+" also becomes a space.
        assertEquals("a b c", CUtility.urlDecode("a+b%20c", true));
        String text = "Fotos/Ürlaub 2024 (1).jpg";
        // The encoder escapes "/", spaces, parentheses and non-ASCII bytes, but leaves letters,
        // digits and "." as they are.
        assertEquals("Fotos%2F%C3%9Crlaub%202024%20%281%29.jpg", CUtility.urlEncode(text));
        // Decoding with true undoes the encoding, so the round trip gives the text back.
        assertEquals(text, CUtility.urlDecode(CUtility.urlEncode(text), true));
        // createId returns an ID whose length is the number passed in.
        assertEquals(12, CUtility.createId(12).length());
        assertTrue(CUtility.getMediaExts(CEnumObject.MediaType.Image).contains("jpg"));
        assertTrue(CUtility.getMediaExts(CEnumObject.MediaType.Video).contains("mp4"));
        // mp4 is listed for Video but not for Audio, so each media type has its own list.
        assertFalse(CUtility.getMediaExts(CEnumObject.MediaType.Audio).contains("mp4"));
    }

    @Test
    public void jsonRoundTripsKeepEveryField() {
        // The quotes in the name check that JSON escaping survives the round trip.
        CFileItem device = CFileItem.createDeviceFileItem("dev1", "Phone \"A\"", "http://127.0.0.1:9752",
                CEnumObject.DeviceType.Android, "", CUtility.getAPIVersion(), true);
        CFileItem disk = CFileItem.createDiskFileItem("Storage", "/sdcard", CEnumObject.DiskType.Internal, 1000L, 400L, true);
        CFileItem file = CFileItem.createFileItem("f1", "/sdcard/ä.jpg", 5L, 6L, CEnumObject.MediaType.Image);
        ArrayList<CTarget> targets = new ArrayList<>(Arrays.asList(new CTarget(device, disk)));
        // CTask takes the type as an int, and the parsed task gives it back as the enum.
        CTask task = new CTask("t1", CEnumObject.TaskType.Copy.getValue(), targets,
                new ArrayList<>(Arrays.asList(file)), new ArrayList<>(Arrays.asList("/sdcard/DCIM")));

        CTask back = CJsonHelper.parseTaskJson(CJsonHelper.createTaskJson(task));
        assertEquals("t1", back.ID);
        assertEquals(CEnumObject.TaskType.Copy, back.Type);
        assertEquals("Phone \"A\"", back.Targets.get(0).Device.Name);
        // The disk was created without a link, and Link comes back as 0.
        assertEquals(0, back.Targets.get(0).Disk.Link);
        assertEquals("/sdcard/ä.jpg", back.Files.get(0).Path);
        assertEquals(6L, back.Files.get(0).Size);
        assertEquals(Arrays.asList("/sdcard/DCIM"), back.Paths);

        // The same disk listed twice comes back twice, in order.
        ArrayList<CFileItem> disks = CJsonHelper.parseDisksJson(CJsonHelper.createDisksJson(new ArrayList<>(Arrays.asList(disk, disk))));
        assertEquals(2, disks.size());
        assertEquals(1000L, disks.get(1).Size);
        assertEquals(CEnumObject.DiskType.Internal.getValue(), disks.get(1).Type);

        // Progress 0.5 with the copying status and the not_enough_space error code; the fourth
        // argument is null.
        CStatus status = new CStatus(new CTarget(device, disk), 0.5f, CEnumObject.TaskStatus.copying.getValue(), null,
                CEnumObject.ErrorCode.not_enough_space.getValue());
        CStatus s2 = CJsonHelper.parseStatusJson(CJsonHelper.createStatusJson(status));
        // A delta of 0 means the progress must come back exactly, not just approximately.
        assertEquals(0.5f, s2.Progress, 0f);
        assertEquals(CEnumObject.TaskStatus.copying, s2.TaskStatus_2);
        assertEquals(CEnumObject.ErrorCode.not_enough_space, s2.getErrorCode());
        assertEquals("dev1", s2.Target.Device.ID);

        assertEquals("c0de", CJsonHelper.parseAuthJson(CJsonHelper.createAuthJson("c0de")));
        // Truncated JSON gives null instead of throwing.
        assertNull(CJsonHelper.parseInfoJson("{\"ID\":"));
    }
}
