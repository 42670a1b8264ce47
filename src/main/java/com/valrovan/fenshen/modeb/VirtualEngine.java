package com.valrovan.fenshen.modeb;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * 乙分身的黑盒引擎接入点。
 */
public interface VirtualEngine {

    /** 引擎是否可用。 */
    boolean isAvailable();

    /** 该包是否已装进该虚拟用户。 */
    boolean isInstalled(String packageName, int userId);

    /** 引擎显示名。 */
    String engineName();

    /** 初始化引擎。 */
    boolean init(Context context);

    /** 向黑盒引擎安装一个 APK。 */
    boolean installApk(File apkPath, int userId);

    /**
     * 分包应用的安装入口。apkFiles 是 base + 全部 split。
     * 失败返回 false。
     */
    boolean installSplitApks(List<File> apkFiles, int userId);

    /** 用黑盒启动一个已安装的应用。 */
    boolean launchApp(String packageName, int userId);

    /** 查询目标包在该虚拟用户下是否在运行。 */
    boolean isRunning(String packageName, int userId);

    /** 卸载。 */
    boolean uninstallPackage(String packageName, int userId);

    /** 清除数据。 */
    boolean clearData(String packageName, int userId);

    /** 已安装到该虚拟用户的包名列表。 */
    List<String> getInstalledPackages(int userId);

    /** 把主资料里已装的应用装进该虚拟用户。 */
    boolean installPackageAsUser(String packageName, int userId);

    /** 引擎里该包已装的分包数，-1 表示查询失败。 */
    int installedSplitCount(String packageName, int userId);

    /** 是否已有所有文件访问权限。 */
    boolean hasAllFilesAccess();
}
