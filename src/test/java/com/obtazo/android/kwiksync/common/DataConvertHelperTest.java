/*
 * Checks two DataConvertHelper conversions: a disk file item into a Disk, whose free size is read
 * from the file system rather than taken from the item, and an HTTP status code into a NanoHTTPD
 * status, including a code that NanoHTTPD has no constant for.
 */
package com.obtazo.android.kwiksync.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obtazo.android.kwiksync.entity.Disk;
import com.obtazo.android.kwiksync.nativeLayer.CGlobalService;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import fi.iki.elonen.NanoHTTPD;

@RunWith(com.obtazo.AppTestRunner.class)
public class DataConvertHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void diskTakesItsFreeSizeFromTheFileSystem() {
        // init runs first, as in the other tests that build CFileItem objects through the native
        // layer.
        CGlobalService.init();
        // The item says 7 free bytes, and the conversion is expected to ignore that value.
        CFileItem item = CFileItem.createDiskFileItem("Storage", tmp.getRoot().getPath(), CEnumObject.DiskType.External, 5000L, 7L, true);
        Disk disk = DataConvertHelper.convertToDisk("dev1", item);
        assertEquals(CEnumObject.DiskType.External, disk.type);
        assertEquals(5000L, disk.totalSize);
        // The 64 MiB tolerance covers changes in free space between the conversion and this second
        // read.
        assertEquals(tmp.getRoot().getUsableSpace(), disk.freeSize, 64L * 1024 * 1024);
        assertTrue(disk.isSupport());
        // A disk path that does not exist gives a free size of 0 instead of failing.
        assertEquals(0L, DataConvertHelper.convertToDisk("dev1",
                CFileItem.createDiskFileItem("Gone", "/no/such/disk", CEnumObject.DiskType.REMOTE, 1L, 1L, false)).freeSize);
    }

    @Test
    public void httpStatesKeepCodesNanoHttpdHasNoConstantFor() {
        // A code that has a constant maps to that very enum instance.
        assertSame(NanoHTTPD.Response.Status.NOT_FOUND, DataConvertHelper.convertHttpState(404));
        // 507 has no NanoHTTPD constant, yet the returned status still reports 507.
        assertEquals(507, DataConvertHelper.convertHttpState(507).getRequestStatus());
    }
}
