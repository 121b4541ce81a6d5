/*
 * Holds a list of path strings and a list of CFileItem. Both constructors leave both lists
 * non-null, because a null argument keeps the empty default. A list that is passed in is stored by
 * reference.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

import java.util.ArrayList;
import java.util.List;

public class CResult {
    public List<String> Paths = new ArrayList<String>();
    public List<CFileItem> Files = new ArrayList<CFileItem>();

    public CResult() {
    }

    public CResult(ArrayList<String> paths, ArrayList<CFileItem> files) {
        if (null != paths) {
            this.Paths = paths;
        }

        if (null != files) {
            this.Files = files;
        }
    }
}
