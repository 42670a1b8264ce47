package top.niunaijun.blackbox.core.env;

import java.io.File;

import top.niunaijun.blackbox.BlackBoxCore;

/**
 * Stand-in for the virtual-app engine (not served by any registry): the engine's folders under the
 * host app's files dir. app/PKG holds base.apk and splits/; data/user/USER/PKG is one user's install.
 */
public class BEnvironment {

    private static File getRoot() {
        return new File(BlackBoxCore.get().getContext().getFilesDir(), "blackbox");
    }

    public static File getAppsDir() {
        return new File(getRoot(), "app");
    }

    public static File getUsersDir() {
        return new File(getRoot(), "data/user");
    }

    public static File getAppDir(String packageName) {
        return new File(getAppsDir(), packageName);
    }

    public static File getBaseApkFile(String packageName) {
        return new File(getAppDir(packageName), "base.apk");
    }

    public static File getUserDataDir(String packageName, int userId) {
        return new File(new File(getUsersDir(), String.valueOf(userId)), packageName);
    }

    public static File getSplitApkDir(String packageName) {
        return new File(getAppDir(packageName), "splits");
    }

    public static File getSplitApkFile(String packageName, String name) {
        return new File(getSplitApkDir(packageName), name);
    }

    /** The split files now in the package's splits folder; null when there is none. */
    public static String[] getInstalledSplitPaths(String packageName) {
        File[] files = getSplitApkDir(packageName).listFiles();
        if (files == null) return null;
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
        return paths;
    }
}
