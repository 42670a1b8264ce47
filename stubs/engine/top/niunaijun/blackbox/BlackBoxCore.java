package top.niunaijun.blackbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import top.niunaijun.blackbox.app.configuration.ClientConfiguration;
import top.niunaijun.blackbox.core.env.BEnvironment;
import top.niunaijun.blackbox.entity.pm.InstallResult;

/**
 * Stand-in for the virtual-app engine (not served by any registry). It keeps installs as files under
 * the host's files dir (see BEnvironment) and marks launched packages as running; it runs no
 * foreign code.
 */
public class BlackBoxCore {

    private static final BlackBoxCore INSTANCE = new BlackBoxCore();

    private Context context;
    /** "userId/package" of each launched package. */
    private final Set<String> running = new HashSet<>();

    public static BlackBoxCore get() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public static PackageManager getPackageManager() {
        return INSTANCE.context.getPackageManager();
    }

    public void doAttachBaseContext(Context base, ClientConfiguration configuration) {
        context = base;
        synchronized (running) {
            running.clear();
        }
    }

    public void doCreate() {
        BEnvironment.getAppsDir().mkdirs();
        BEnvironment.getUsersDir().mkdirs();
    }

    public synchronized InstallResult installPackageAsUser(File apk, int userId) {
        InstallResult result = new InstallResult();
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null || info.packageName == null) {
            result.msg = "not a readable APK: " + apk.getName();
            return result;
        }
        String pkg = info.packageName;
        result.packageName = pkg;
        try {
            File splits = BEnvironment.getSplitApkDir(pkg);
            deleteTree(splits);
            splits.mkdirs();
            Files.copy(apk.toPath(), BEnvironment.getBaseApkFile(pkg).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // The host's installed copy brings its splits along.
            ApplicationInfo host = hostApplication(pkg);
            if (host != null && host.splitSourceDirs != null
                    && apk.getAbsolutePath().equals(host.sourceDir)) {
                for (String s : host.splitSourceDirs) {
                    File split = new File(s);
                    Files.copy(split.toPath(), BEnvironment.getSplitApkFile(pkg, split.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            BEnvironment.getUserDataDir(pkg, userId).mkdirs();
        } catch (IOException e) {
            result.msg = "install of " + pkg + " failed: " + e;
            return result;
        }
        result.success = true;
        return result;
    }

    private static ApplicationInfo hostApplication(String pkg) {
        try {
            return getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isInstalled(String packageName, int userId) {
        return BEnvironment.getUserDataDir(packageName, userId).isDirectory()
                && BEnvironment.getBaseApkFile(packageName).isFile();
    }

    public List<ApplicationInfo> getInstalledApplications(int flags, int userId) {
        List<ApplicationInfo> out = new ArrayList<>();
        File[] apps = BEnvironment.getAppsDir().listFiles();
        if (apps == null) return out;
        for (File app : apps) {
            if (!isInstalled(app.getName(), userId)) continue;
            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = app.getName();
            ai.sourceDir = BEnvironment.getBaseApkFile(app.getName()).getAbsolutePath();
            out.add(ai);
        }
        return out;
    }

    /** Drops the user's install and data, and the package's files once no user has it. */
    public synchronized void uninstallPackageAsUser(String packageName, int userId) {
        stop(packageName, userId);
        deleteTree(BEnvironment.getUserDataDir(packageName, userId));
        File[] users = BEnvironment.getUsersDir().listFiles();
        if (users != null) {
            for (File user : users) {
                if (new File(user, packageName).exists()) return;
            }
        }
        deleteTree(BEnvironment.getAppDir(packageName));
    }

    /**
     * Only adds userId/package to running and starts nothing, unlike the real engine, which starts
     * the package's launcher activity in a virtual process.
     */
    public boolean launchApk(String packageName, int userId) {
        if (!isInstalled(packageName, userId)) return false;
        synchronized (running) {
            running.add(userId + "/" + packageName);
        }
        return true;
    }

    public static boolean isRunningApplication(String packageName, int userId) {
        synchronized (INSTANCE.running) {
            return INSTANCE.running.contains(userId + "/" + packageName);
        }
    }

    /** Empties the user's data for the package and stops it. */
    public void clearPackage(String packageName, int userId) {
        stop(packageName, userId);
        File[] data = BEnvironment.getUserDataDir(packageName, userId).listFiles();
        if (data != null) {
            for (File f : data) deleteTree(f);
        }
    }

    public boolean hasAllFilesAccess() {
        return Environment.isExternalStorageManager();
    }

    private void stop(String packageName, int userId) {
        synchronized (running) {
            running.remove(userId + "/" + packageName);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }
}
