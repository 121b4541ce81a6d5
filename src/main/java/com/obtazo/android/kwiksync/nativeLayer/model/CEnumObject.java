/*
 * Groups the integer-coded enums that are shared with native code. Each constant carries an int
 * value that getValue returns. Most enums also build a static map from value to constant in a
 * static block, so from(int) can turn a native number back into a constant and returns null for
 * numbers that no constant has. Every enum ends with a *_end sentinel, which
 * CGlobalService.checkIsInterfaceMatched compares with the values that native code reports.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

import java.util.HashMap;
import java.util.Map;

public class CEnumObject {

    /**
     * Used by CFileItem.createDeviceFileItem.
     */
    public enum DeviceType {
        PC(0),
        MAC(1),
        iOS(2),
        Android(3),
        OneDrive(4),
        DeviceType_end(10000);

        private int value;
        /**
         * Enum static fields are initialized only after all constants are built, so the
         * constructor cannot fill this map; the static block below fills it instead.
         */
        private static final Map<Integer, DeviceType> map = new HashMap<Integer, DeviceType>();

        DeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (DeviceType deviceType: DeviceType.values()) {
                map.put(deviceType.value, deviceType);
            }
        }

        /**
         * Returns null for any value not listed, for example from(7).
         */
        public static DeviceType from(int value) {
            return map.get(value);
        }
    }


    /**
     * There is no map and no from here, so conversion only goes from Java to int through getValue.
     * The trailing ",;" is legal Java.
     */
    public enum COTType {
        PC_Transfer(0),
        MAC_Transfer(1),
        iOS_DriveSpan(2),
        iOS_Transfer(3),
        Andriod_DriveSpan(4),
        Andriod_Transfer(5),
        COTType_end(10000),;
        private int value;

        public int getValue() {
            return value;
        }

        COTType(int value) {
            this.value = value;
        }
    }


    public enum TaskStatus {
        not_start(0),
        in_progress(1),
        scanning(10),
        comparing(11),
        copying(12),
        done(20),
        stopped(21),
        error(30),
        disconnect(31),
        TaskStatus_end(10000);

        private int value;
        private static final Map<Integer, TaskStatus> map = new HashMap<Integer, TaskStatus>();

        TaskStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The map keys are taken once in the static block, so a later change does not update
         * lookups. For example, after done.setValue(25), from(20) still returns done and from(25)
         * returns null. The change also affects every user of the constant.
         */
        public void setValue(int value) {
            this.value = value;
        }

        static {
            for (TaskStatus taskStatus : TaskStatus.values()) {
                map.put(taskStatus.value, taskStatus);
            }
        }

        public static TaskStatus from(int value) {
            return map.get(value);
        }
    }


    /**
     * The values are not in declaration order and include a negative one: source_disk_not_exist
     * (8100) is declared after 8109. The sentinel is 10001, not 10000. All values are distinct, so
     * each one maps back to exactly one constant; with a duplicate, from would return the constant
     * declared later.
     */
    public enum ErrorCode {
        success(0),
        timeout(-1),
        http_success(299),
        http_unauthorized(401),
        http_file_not_exist(404),
        http_file_read_error(409),
        http_disk_not_exist(410),
        http_request_error(499),
        http_server_error(599),
        cot_error_start(8000),
        no_respond(8002),
        access_denied(8008),
        file_not_exist(8101),
        file_read_error(8102),
        file_write_errror(8103),
        not_enough_space(8104),
        max_file_size_exceeded(8105),
        max_folder_reached(8106),
        max_file_reached(8107),
        max_folder_depth_reached(8109),
        source_disk_not_exist(8100),
        target_disk_not_exist(8112),
        ErrorCode_end(10001);

        private int value;
        private static final Map<Integer, ErrorCode> map = new HashMap<Integer, ErrorCode>();

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (ErrorCode errorCode : ErrorCode.values()) {
                map.put(errorCode.value, errorCode);
            }
        }

        public static ErrorCode from(int value) {
            return map.get(value);
        }
    }


    /**
     * Used by CFileItem.createDiskFileItem.
     */
    public enum DiskType {
        System(0),
        Internal(1),
        External(2),
        CDROM(3),
        REMOTE(4),
        RAMDISK(5),
        READONLY(6),
        DiskType_end(10000);

        private int value;
        private static final Map<Integer, DiskType> map = new HashMap<Integer, DiskType>();

        DiskType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (DiskType diskType : DiskType.values()) {
                map.put(diskType.value, diskType);
            }
        }

        public static DiskType from(int value) {
            return map.get(value);
        }
    }


    /**
     * Used by CUtility.getMediaExts and by the file factories in CFileItem.
     */
    public enum MediaType {
        Image(0),
        Audio(1),
        Video(2),
        Document(3),
        Other(4),
        MediaType_end(10000);

        private int value;
        private static final Map<Integer, MediaType> map = new HashMap<Integer, MediaType>();

        MediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (MediaType mediaType : MediaType.values()) {
                map.put(mediaType.value, mediaType);
            }
        }

        public static MediaType from(int value) {
            return map.get(value);
        }
    }


    /**
     * The sentinel is 10001 here, as in ErrorCode; the other enums end at 10000.
     */
    public enum HashType {
        MD5(0),
        SHA1(1),
        XHASH32(2),
        XHASH64(3),
        XHASH32_P(4),
        HashType_end(10001);

        private int value;
        private static final Map<Integer, HashType> map = new HashMap<Integer, HashType>();

        HashType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (HashType hashType : HashType.values()) {
                map.put(hashType.value, hashType);
            }
        }

        public static HashType from(int value) {
            return map.get(value);
        }
    }


    /**
     * Like COTType, this has no from; CTaskHandler.handleTask takes the enum, while the listener's
     * onHttpCallback receives a plain int.
     */
    public enum HttpMethod {
        GET(0),
        POST(1),
        PUT(2),
        DELETE(3),
        HttpMethod_end(10000),;
        private int value;

        HttpMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * CTask's int constructor converts its type through from, so an unknown number becomes null
     * there.
     */
    public enum TaskType {
        Scan(0),
        Hash(1),
        Copy(2),
        Consolidate(3),
        Link(4),
        TaskType_end(10000);

        private int value;
        private static final Map<Integer, TaskType> map = new HashMap<Integer, TaskType>();

        TaskType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static {
            for (TaskType taskType : TaskType.values()) {
                map.put(taskType.value, taskType);
            }
        }

        public static TaskType from(int value) {
            return map.get(value);
        }
    }
}
