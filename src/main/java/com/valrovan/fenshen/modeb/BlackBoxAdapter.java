/*
 * Adapts the BlackBoxCore engine to VirtualEngine so callers can install, launch, query, uninstall
 * and clear apps inside a virtual user. Most engine calls are wrapped in a catch of Throwable, so
 * failures come back as false, -1 or an empty list instead of exceptions. Failing methods usually
 * leave a readable reason in lastError. The two split-aware install paths finish by comparing the
 * split count from BEnvironment.getInstalledSplitPaths against an expected count.
 */
package com.valrovan.fenshen.modeb;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.niunaijun.blackbox.BlackBoxCore;
import top.niunaijun.blackbox.core.env.BEnvironment;
import top.niunaijun.blackbox.entity.pm.InstallResult;

/**
 * Mode B 引擎适配器：基于 top.niunaijun.blackbox 的 BlackBoxCore。
 */
public class BlackBoxAdapter implements VirtualEngine {

    /** 引擎类在 classpath 上才返回实例，否则返回 null。 */
    public static BlackBoxAdapter create() {
        // Loading the engine class by name checks that the library is on the classpath, so callers
        // of create() must handle a null result.
        try {
            Class.forName("top.niunaijun.blackbox.BlackBoxCore");
            return new BlackBoxAdapter();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Holds the message from the latest failure. Successful calls never reset it, so read it only
     * right after a call returned false.
     */
    public String lastError;

    @Override
    public String engineName() {
        return "NewBlackbox";
    }

    @Override
    public boolean isInstalled(String packageName, int userId) {
        try {
            // Any engine exception is reported as not installed, so a broken engine and an absent
            // package look the same here.
            return BlackBoxCore.get().isInstalled(packageName, userId);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean init(Context context) {
        try {
            // The context argument is not used. This is the same check as isAvailable, but it
            // records the exception text in lastError.
            return BlackBoxCore.get() != null;
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            return BlackBoxCore.get() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 走主资料已装的 apk 路径装进引擎；引擎里的分包数少于宿主时卸掉并报错。
     */
    @Override
    public boolean installPackageAsUser(String packageName, int userId) {
        ApplicationInfo appInfo;
        try {
            // Any exception from this lookup is reported as the app no longer being in the main
            // profile.
            appInfo = BlackBoxCore.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Throwable e) {
            lastError = "主资料里没有这个应用了";
            return false;
        }
        if (appInfo == null || appInfo.sourceDir == null) {
            lastError = "读不到这个应用的安装包";
            return false;
        }
        // Only the base APK at sourceDir is handed to the engine. The host's split files are
        // counted below but not copied.
        File base = new File(appInfo.sourceDir);
        if (!base.isFile()) {
            lastError = "找不到这个应用的安装包文件";
            return false;
        }

        try {
            InstallResult result = BlackBoxCore.get().installPackageAsUser(base, userId);
            if (result != null && result.success) {
                // Example: the host lists 2 splitSourceDirs and the engine reports 1 path, so got
                // 1 < expect 2. The package is uninstalled again and the call fails. An error from
                // that uninstall is ignored so the split message is what gets reported.
                int expect = appInfo.splitSourceDirs == null ? 0 : appInfo.splitSourceDirs.length;
                String[] paths = BEnvironment.getInstalledSplitPaths(packageName);
                int got = paths == null ? 0 : paths.length;
                if (got < expect) {
                    try {
                        BlackBoxCore.get().uninstallPackageAsUser(packageName, userId);
                    } catch (Throwable ignored) {
                    }
                    lastError = "分包没装全：宿主有 " + expect + " 个分包，引擎只装了 "
                            + got + " 个，删掉重装一次试试";
                    return false;
                }
                return true;
            }
            // On a non-null failed result, the engine's own msg becomes lastError.
            lastError = result == null ? "installPackageAsUser 返回 null" : result.msg;
            return false;
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return false;
        }
    }

    @Override
    public boolean hasAllFilesAccess() {
        try {
            return BlackBoxCore.get().hasAllFilesAccess();
        } catch (Throwable e) {
            return true;   // 探测失败不阻断
        }
    }

    @Override
    public boolean installApk(File apkPath, int userId) {
        try {
            // Installs a single file with no split check. Use installSplitApks for split apps.
            InstallResult result = BlackBoxCore.get().installPackageAsUser(apkPath, userId);
            if (result != null && result.success) return true;
            lastError = result == null ? "installPackageAsUser 返回 null" : result.msg;
            return false;
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return false;
        }
    }

    /**
     * 先把 base 装进引擎，再把其余分包拷进引擎的 splits 目录，最后核对分包数。
     */
    @Override
    public boolean installSplitApks(List<File> apkFiles, int userId) {
        // A null or empty list fails without setting lastError.
        if (apkFiles == null || apkFiles.isEmpty()) return false;

        // base = 文件名是 base.apk 的那个，兜底取最大的那个
        File base = null;
        for (File f : apkFiles) {
            if ("base.apk".equalsIgnoreCase(f.getName())) {
                base = f;
                break;
            }
        }
        // Fallback when no file is named base.apk: take the largest file. Example: files of 30 MB,
        // 2 MB and 1 MB pick the 30 MB one. On equal sizes the earlier file wins, because the
        // comparison is strict.
        if (base == null) {
            base = apkFiles.get(0);
            for (File f : apkFiles) {
                if (f.length() > base.length()) base = f;
            }
        }

        InstallResult result;
        try {
            result = BlackBoxCore.get().installPackageAsUser(base, userId);
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return false;
        }
        // A package name is required because it locates the splits directory below.
        if (result == null || !result.success || result.packageName == null) {
            lastError = result == null ? "installPackageAsUser 返回 null" : result.msg;
            return false;
        }
        // 用安装结果里的包名定位 splits 目录
        String pkg = result.packageName;

        // These BEnvironment calls sit outside a try block, so an exception from them reaches the
        // caller.
        File dir = BEnvironment.getSplitApkDir(pkg);
        if (!dir.exists() && !dir.mkdirs()) {
            lastError = "建 splits 目录失败：" + dir.getAbsolutePath();
            return false;
        }
        for (File f : apkFiles) {
            // The base is skipped by File.equals, which compares paths, so a second list entry
            // with the same path is also skipped.
            if (f.equals(base)) continue;
            // Each split keeps its source file name inside the engine's splits directory.
            File dst = BEnvironment.getSplitApkFile(pkg, f.getName());
            try {
                copyFile(f, dst);
                dst.setReadOnly();   // 拷完设为只读
            } catch (Throwable e) {
                // The first failed copy stops the loop. Splits already copied and the installed
                // base stay in the engine.
                lastError = "拷分包失败 " + f.getName() + "：" + e;
                return false;
            }
        }
        // Every list entry except the base counts as a split. Example: 4 files give expect 3.
        // Unlike installPackageAsUser, a shortfall here does not uninstall the package.
        int expect = apkFiles.size() - 1;
        String[] paths = BEnvironment.getInstalledSplitPaths(pkg);
        int got = paths == null ? 0 : paths.length;
        if (got < expect) {
            lastError = "分包没拷全：提供了 " + expect + " 个分包，引擎里只有 " + got + " 个";
            return false;
        }
        return true;
    }

    /**
     * Copies in 64 KiB chunks until read reports no more bytes. FileOutputStream overwrites an
     * existing dst. Read or write errors propagate, while errors on close are swallowed.
     */
    private static void copyFile(File src, File dst) throws Exception {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            try { if (out != null) out.close(); } catch (Exception ignored) { }
        }
    }

    @Override
    public boolean launchApp(String packageName, int userId) {
        try {
            return BlackBoxCore.get().launchApk(packageName, userId);
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return false;
        }
    }

    @Override
    public boolean isRunning(String packageName, int userId) {
        try {
            return BlackBoxCore.isRunningApplication(packageName, userId);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean uninstallPackage(String packageName, int userId) {
        try {
            // Success means only that the engine call did not throw, whether or not the package
            // was installed.
            BlackBoxCore.get().uninstallPackageAsUser(packageName, userId);
            return true;
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return false;
        }
    }

    @Override
    public boolean clearData(String packageName, int userId) {
        try {
            // As with uninstall, true means only that no exception was thrown.
            BlackBoxCore.get().clearPackage(packageName, userId);
            return true;
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return false;
        }
    }

    @Override
    public int installedSplitCount(String packageName, int userId) {
        try {
            // userId is not passed to the engine query. The result is -1 when the query throws, so
            // callers can tell a failed query from 0 installed splits.
            String[] paths = BEnvironment.getInstalledSplitPaths(packageName);
            return paths == null ? 0 : paths.length;
        } catch (Throwable e) {
            return -1;
        }
    }

    @Override
    public List<String> getInstalledPackages(int userId) {
        try {
            // Null entries and entries without a package name are skipped. Any exception yields an
            // immutable empty list.
            List<ApplicationInfo> list = BlackBoxCore.get().getInstalledApplications(0, userId);
            List<String> out = new ArrayList<>();
            if (list != null) {
                for (ApplicationInfo ai : list) {
                    if (ai != null && ai.packageName != null) out.add(ai.packageName);
                }
            }
            return out;
        } catch (Throwable e) {
            return Collections.emptyList();
        }
    }
}
