/*
 * Stands in for the engine when it is not connected, keeping no state. It reports itself
 * unavailable, every install, launch, uninstall and clear action returns false, and the status
 * queries return false, -1 or an empty list. hasAllFilesAccess returns true instead.
 */
package com.valrovan.fenshen.modeb;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * 引擎未接入时的占位实现：全部返回"未接入"态。
 */
public class StubVirtualEngine implements VirtualEngine {

    @Override
    public String engineName() {
        // The suffix marks in the display name that the engine is not connected.
        return "NewBlackbox（未接入）";
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isInstalled(String packageName, int userId) {
        return false;
    }

    @Override
    public boolean init(Context context) {
        // Returning false lets callers detect at init time that no engine is present.
        return false;
    }

    @Override
    public boolean installPackageAsUser(String packageName, int userId) {
        return false;
    }

    @Override
    public boolean hasAllFilesAccess() {
        return true;   // 返回 true，避免误报阻断
    }

    @Override
    public boolean installApk(File apkPath, int userId) {
        return false;
    }

    @Override
    public boolean installSplitApks(List<File> apkFiles, int userId) {
        return false;
    }

    @Override
    public boolean launchApp(String packageName, int userId) {
        return false;
    }

    @Override
    public boolean isRunning(String packageName, int userId) {
        return false;
    }

    @Override
    public boolean uninstallPackage(String packageName, int userId) {
        return false;
    }

    @Override
    public boolean clearData(String packageName, int userId) {
        return false;
    }

    @Override
    public int installedSplitCount(String packageName, int userId) {
        return -1;   // 引擎没接，自然答不出
    }

    @Override
    public List<String> getInstalledPackages(int userId) {
        // The returned list is immutable, so callers must copy it before adding entries.
        return Collections.emptyList();
    }
}
