/*
 * Formats byte counts as readable sizes in binary multiples of 1024. toString truncates to whole
 * units, while the float variants keep one decimal from MB up; one of them puts a line break
 * before the unit. getSpace derives the unit by repeated division instead, and getSpaceUnit and
 * convertSpace share the same thresholds so the unit and scaled value can be taken separately.
 */
package com.obtazo.common.utils;

import java.text.DecimalFormat;

public class SpaceFormatUtil {
    /**
     * Thresholds are 1024, 1048576, 1073741824 and 1099511627776 bytes; they are not final, so
     * reassigning one changes every method below.
     */
    public static long OneKB = 1024L;
    public static long OneMB = 1024L * 1024L;
    public static long OneGB = OneMB * 1024L;
    public static long OneTB = OneMB * 1024L * 1024L;

    public static final String B = "B";
    public static final String KB = "KB";
    public static final String MB = "MB";
    public static final String GB = "GB";
    public static final String TB = "TB";

    /**
     * Integer division truncates: 1536 gives "1 KB" and 1048575 gives "1023 KB".
     */
    public static String toString(long space) {
        String str;

        if (space < OneKB) {
            str = String.format("%d B", space);
        } else if (space < OneMB) {
            str = String.format("%d KB", space / OneKB);
        } else if (space < OneGB) {
            str = String.format("%d MB", space / OneMB);
        } else if (space < OneTB) {
            str = String.format("%d GB", space / OneGB);
        } else {
            str = String.format("%d TB", space / OneTB);
        }

        return str;
    }

    /**
     * Bytes and KB stay whole; from MB on one decimal is shown, so 1572864 gives "1.5 MB".
     * String.format uses the default locale, so the separator may be a comma.
     */
    public static String toStringFloat(long space) {
        String str;

        if (space < OneKB) {
            str = String.format("%d B", space);
        } else if (space < OneMB) {
            str = String.format("%d KB", space / OneKB);
        } else if (space < OneGB) {
            float tmp = space * 1f / OneMB;
            str = String.format("%.1f MB", tmp);
        } else if (space < OneTB) {
            float tmp = space * 1f / OneGB;
            str = String.format("%.1f GB", tmp);
        } else {
            float tmp = space * 1f / OneTB;
            str = String.format("%.1f TB", tmp);
        }

        return str;
    }

    /**
     * Same values as toStringFloat, with a newline between number and unit for two-line display.
     */
    public static String toStringFloatWithBreak(long space) {
        String str;

        if (space < OneKB) {
            str = String.format("%d\nB", space);
        } else if (space < OneMB) {
            str = String.format("%d\nKB", space / OneKB);
        } else if (space < OneGB) {
            float tmp = space * 1f / OneMB;
            str = String.format("%.1f\nMB", tmp);
        } else if (space < OneTB) {
            float tmp = space * 1f / OneGB;
            str = String.format("%.1f\nGB", tmp);
        } else {
            float tmp = space * 1f / OneTB;
            str = String.format("%.1f\nTB", tmp);
        }

        return str;
    }

    /**
     * Any unit other than B, KB, MB or GB, including null, is treated as TB.
     */
    public static float convertSpace(long space, String unit) {
        if (B.equals(unit)) {
            return space;
        } else if (KB.equals(unit)) {
            return (space * 1f) / OneKB;
        } else if (MB.equals(unit)) {
            return (space * 1f) / OneMB;
        } else if (GB.equals(unit)) {
            return (space * 1f) / OneGB;
        } else {
            return (space * 1f) / OneTB;
        }
    }

    /**
     * Uses the same thresholds as toString, so convertSpace(space, getSpaceUnit(space)) lies in
     * [1, 1024) for sizes from 1 KB up to just under 1 TB.
     */
    public static String getSpaceUnit(long space) {
        if (space < OneKB) {
            return B;
        } else if (space < OneMB) {
            return KB;
        } else if (space < OneGB) {
            return MB;
        } else if (space < OneTB) {
            return GB;
        } else {
            return TB;
        }
    }

    /**
     * The loop counts how often the value can be divided by 1024 before it reaches 0, capped at
     * the last unit, and that count indexes Unit. For example, 1536 gives 1, so "1.5 KB"; anything under 1024 stays at
     * "B".
     */
    public static String getSpace(long byteSize) {
        long temp = byteSize;
        int unitIndex = 0;
        //得到规格
        do {
            temp = temp / 1024;

            // Zero or negative input breaks on the first pass and stays in B; the cap keeps the
            // index inside Unit, so very large sizes are still shown in TB.
            if (temp <= 0 || unitIndex == Unit.values().length - 1) break;
            unitIndex++;
        } while (true);

        double fsize = byteSize * 1.0f;
        DecimalFormat format = new DecimalFormat("0.0");
        // DecimalFormat "0.0" always shows one decimal, so 500 gives "500.0 B".
        String value = format.format(fsize / Math.pow(1024, unitIndex));

        return value + " " + Unit.values()[unitIndex];
    }

    /**
     * Declaration order must follow the powers of 1024, because getSpace uses the ordinal as the
     * exponent.
     */
    enum Unit {
        B, KB, MB, GB, TB
    }
}
