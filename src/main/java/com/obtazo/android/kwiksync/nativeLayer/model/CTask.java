/*
 * Describes a task through an id, a TaskType, targets, files and paths. CTaskExecutor.init passes
 * it to native code and reads Type from it.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

import java.util.ArrayList;
import java.util.List;

public class CTask {
    public String ID;
    public CEnumObject.TaskType Type;
    public List<CTarget> Targets = new ArrayList<CTarget>();
    public List<CFileItem> Files = new ArrayList<CFileItem>();
    public List<String> Paths = new ArrayList<String>();

    public CTask() {
    }

    public CTask(String ID, int Type, ArrayList<CTarget> Targets, ArrayList<CFileItem> Files, ArrayList<String> Paths) {
        this.ID = ID;
        // An unknown number becomes a null Type, and CTaskExecutor.init then records that null.
        this.Type = CEnumObject.TaskType.from(Type);
        // Null lists keep the empty defaults, so the three lists are never null after
        // construction.
        if (null != Targets) {
            this.Targets = Targets;
        }
        if (null != Files) {
            this.Files = Files;
        }
        if (null != Paths) {
            this.Paths = Paths;
        }
    }
}
