/*
 * Detects whether a work profile made by this app exists, starts its creation, copies an app
 * already installed in the main profile into that work profile, and opens apps or the store there.
 * Most lookups start from getOurWorkProfileHandle, which counts a non-main profile as ours only
 * when this package is visible in it. Installation first tries the device-admin
 * installExistingPackage call by reflection. If that fails, it opens a PackageInstaller session as
 * the work-profile user; the result arrives through InstallStatusReceiver and is polled by session
 * id. Failures come back as InstallOutcome values with a readable reason rather than as
 * exceptions.
 */
package com.valrovan.fenshen.modea;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 只管“工作资料”这一件事：探测 / 创建 / 把分身装进工作资料 / 在工作资料里启动应用。
 */
public class WorkProfileManager {

    /** 跳去建工作资料的请求码。 */
    public static final int REQUEST_CREATE_WORK_PROFILE = 1001;

    /**
     * 工作资料这边的状态：
     *  - OURS：有【本应用】建的工作资料，分身可装到这里；
     *  - OTHER：有【别的应用】建的工作资料，分身装不进去；
     *  - NONE：还没建工作资料。
     */
    public enum WorkProfileState { NONE, OURS, OTHER }

    /** 安装结果：成功否、走的哪条路、失败原因。 */
    public static class InstallOutcome {
        /**
         * Set only by success(); fail() and failNeedsProfile() leave it false, so callers can
         * branch on this field alone.
         */
        public boolean ok;
        /** 成功时走的哪条路；失败时为 "none"。 */
        public String method;
        /** 失败时给人看的一句话原因。 */
        public String error;
        /** 失败是因为还没建工作资料（界面据此提示“去创建工作资料”而非重试）。 */
        public boolean needsProfile;

        /**
         * Builds a successful outcome; error stays null and needsProfile stays false.
         */
        public static InstallOutcome success(String method) {
            InstallOutcome o = new InstallOutcome();
            o.ok = true;
            o.method = method;
            return o;
        }

        /**
         * The method is fixed to "none" so it is never null on failure; needsProfile stays false
         * unless failNeedsProfile sets it.
         */
        public static InstallOutcome fail(String error) {
            InstallOutcome o = new InstallOutcome();
            o.ok = false;
            o.method = "none";
            o.error = error;
            return o;
        }

        /**
         * In this file it is used only when the profile state is not OTHER, so the screen can
         * offer to create a profile instead of reporting one made by another app.
         */
        public static InstallOutcome failNeedsProfile(String error) {
            InstallOutcome o = fail(error);
            o.needsProfile = true;
            return o;
        }
    }

    // ============================================================
    // 工作资料探测
    // ============================================================

    /**
     * 找出【本应用】建的工作资料用户，没有则返回 null。
     *
     * 判断办法：对主用户以外的每个资料，用 LauncherApps 问“那边有没有本 App”：
     *   · 问得到 —— 是本应用建的工作资料；
     *   · 问不到 —— 是别的应用建的，或根本没建。
     *
     * @return 工作资料用户句柄；没有本应用的工作资料返回 null。
     */
    public static UserHandle getOurWorkProfileHandle(Context context) {
        // If either service is missing, nothing can be looked up, and that is reported the same as
        // having no profile.
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (userManager == null || launcherApps == null) {
            return null;
        }
        List<UserHandle> profiles = userManager.getUserProfiles();
        if (profiles == null) {
            return null;
        }
        UserHandle main = android.os.Process.myUserHandle();
        String pkg = context.getPackageName();
        // Returns the first non-main profile in which this package answers; if two profiles
        // qualify, only the earlier one in the getUserProfiles list is used.
        for (UserHandle h : profiles) {
            if (h.equals(main)) {
                continue; // 跳过主用户，只看工作资料
            }
            // A lookup that throws, for example when the package is not found for that user,
            // counts as a miss so that one profile cannot stop the scan.
            try {
                // 问“这个资料里有没有本 App”。
                if (launcherApps.getApplicationInfo(pkg, 0, h) != null) {
                    return h;
                }
            } catch (Exception ignored) {
                // 问不到：换下一个继续看。
            }
        }
        return null;
    }

    /**
     * 这个资料是不是托管资料（工作资料）？
     *
     * 分辨办法：取该资料用户的带角标标签，与套上同一标签的系统托管资料角标字样比对。
     * 系统里找不到该字样资源或读取出错时，按托管资料处理。
     */
    private static boolean isManagedProfile(Context context, UserHandle handle) {
        try {
            // getIdentifier returns 0 when the system resources lack this string; that case and
            // any failure below both resolve to managed, so an unclassifiable profile is reported
            // as OTHER by getWorkProfileState.
            int id = Resources.getSystem().getIdentifier(
                    "managed_profile_label_badge", "string", "android");
            if (id == 0) {
                return true; // 分不清 → 按托管资料处理
            }
            String badge = Resources.getSystem().getString(id, "x"); // 系统托管角标字样套上 "x"
            String name = context.getPackageManager()
                    .getUserBadgedLabel("x", handle).toString();
            // The system string holds a placeholder for the label, so it is filled with the same
            // "x" before the exact comparison; any other badged text counts as not managed.
            return badge.equals(name);
        } catch (Exception e) {
            // 读不到 → 按托管资料处理。
            return true;
        }
    }

    /**
     * 工作资料这边的状态：有没有建、建的是不是本应用。
     */
    public static WorkProfileState getWorkProfileState(Context context) {
        // Our own profile is checked first, so OURS wins even if another app's managed profile
        // also exists.
        if (getOurWorkProfileHandle(context) != null) {
            return WorkProfileState.OURS;
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            return WorkProfileState.NONE;
        }
        List<UserHandle> profiles = userManager.getUserProfiles();
        if (profiles == null) {
            return WorkProfileState.NONE;
        }
        UserHandle main = android.os.Process.myUserHandle();
        // Any non-main profile judged managed is enough for OTHER; a profile whose badged label
        // differs is skipped and can leave the result NONE.
        for (UserHandle h : profiles) {
            if (h.equals(main)) {
                continue;
            }
            // 别的应用建的托管资料 → 分身装不进去
            if (isManagedProfile(context, h)) {
                return WorkProfileState.OTHER;
            }
            // 不是托管资料 → 忽略，视为没建
        }
        return WorkProfileState.NONE;
    }

    /** 有没有本应用建的工作资料。 */
    public static boolean hasWorkProfile(Context context) {
        // Rescans the profiles on each call; nothing is cached between calls.
        return getOurWorkProfileHandle(context) != null;
    }

    /** 本应用工作资料用户的句柄（没有则 null）。 */
    public static UserHandle getWorkProfileHandle(Context context) {
        return getOurWorkProfileHandle(context);
    }

    /**
     * 设备是否允许建工作资料：需支持托管用户，且系统当前允许发起托管资料配置。
     * 任何异常都返回 false，不抛出。
     */
    public static boolean isWorkProfileCreationAllowed(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return false;
            }
            // Devices without managed-user support cannot host a work profile, so the provisioning
            // check is only asked when the feature is present.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
                return false;
            }
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                return false;
            }
            // 问系统当前是否允许建托管资料。
            return dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        } catch (Throwable t) {
            // Catching Throwable covers errors as well as exceptions from the policy service, so
            // the caller only ever sees false.
            return false;
        }
    }

    /**
     * 跳系统的“建工作资料”流程，用本应用自己的设备管理员组件作为资料所有者。
     *
     * @param activity 发起界面（用它的 startActivityForResult 收结果）。
     * @return true = 已跳出；false = 系统里没有能处理该流程的界面，调用方显示手动引导。
     */
    public static boolean createWorkProfile(Activity activity) {
        // The admin component names WorkProfileAdminReceiver, the same component that
        // installToWorkProfile later passes to installExistingPackage.
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                new ComponentName(activity, WorkProfileAdminReceiver.class));
        // Checking resolveActivity first avoids an ActivityNotFoundException from
        // startActivityForResult when the device has no provisioning screen.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        // The result comes back to the activity's onActivityResult under
        // REQUEST_CREATE_WORK_PROFILE.
        activity.startActivityForResult(intent, REQUEST_CREATE_WORK_PROFILE);
        return true;
    }

    /** 这个包名（=分身）在【工作资料】里有没有。 */
    public static boolean isInstalledInWorkProfile(Context context, String packageName) {
        UserHandle workProfile = getOurWorkProfileHandle(context);
        if (workProfile == null) {
            return false;
        }
        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (apps == null) {
            return false;
        }
        try {
            // 带 MATCH_UNINSTALLED_PACKAGES 问，再看 FLAG_INSTALLED 确认是真的已装。
            ApplicationInfo info = apps.getApplicationInfo(
                    packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES, workProfile);
            // With MATCH_UNINSTALLED_PACKAGES the lookup can return info for a package that is on
            // the device but not installed for this user, which is why FLAG_INSTALLED must also be
            // set.
            if (info != null) {
                if ((info.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                    return true;
                }
            }
            // 否则看工作资料里有没有它的启动入口。
            List<LauncherActivityInfo> activities =
                    apps.getActivityList(packageName, workProfile);
            // A non-empty launcher list also counts as installed; an app that fails the flag check
            // and has no launcher activity reports false.
            return activities != null && !activities.isEmpty();
        } catch (Exception e) {
            // A lookup that throws, including a name-not-found, is read as not installed.
            return false;
        }
    }

    /**
     * 把主资料里已装的应用装进本应用的工作资料。
     * 先试 installExistingPackage（反射），不行再走 PackageInstaller 会话。
     *
     * @return 安装结果；失败时带给人看的原因。
     */
    public static InstallOutcome installToWorkProfile(Context context, String packageName) {
        // The handle is looked up once here and reused for route two.
        UserHandle workProfile = getOurWorkProfileHandle(context);
        if (workProfile == null) {
            // 区分真·没建 vs 别的 App 建的。
            if (getWorkProfileState(context) == WorkProfileState.OTHER) {
                return InstallOutcome.fail("这台手机已有别的应用建的工作资料（不是本应用建的），装不进去");
            }
            return InstallOutcome.failNeedsProfile("还没创建工作资料");
        }

        // 主资料里的这个应用 —— 安装包文件的来源。
        ApplicationInfo mainApp;
        try {
            // The lookup runs for the current user only; its sourceDir and splitSourceDirs supply
            // the APK files that route two writes.
            mainApp = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return InstallOutcome.fail("主资料里没有装这个应用，先在主资料装好再做分身");
        }

        // 已装就不再装。
        if (isInstalledInWorkProfile(context, packageName)) {
            return InstallOutcome.success("已装（复核通过）");
        }

        // --- 路线一：installExistingPackage（反射）。---
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getMethod throws NoSuchMethodException when the platform lacks this method; a null
            // dpm makes invoke throw, which the generic catch handles.
            Method m = DevicePolicyManager.class.getMethod(
                    "installExistingPackage", ComponentName.class, String.class);
            Object result = m.invoke(dpm,
                    new ComponentName(context, WorkProfileAdminReceiver.class), packageName);
            // 返回 true 还要复核一遍工作资料里确实有了。
            if (result != null && (Boolean) result && isInstalledInWorkProfile(context, packageName)) {
                return InstallOutcome.success("installExistingPackage");
            }
        } catch (NoSuchMethodException e) {
            // 系统没有该方法，换路线二。
        } catch (Exception e) {
            // 调用失败，换路线二。
        }

        // --- 路线二：PackageInstaller 会话装进工作资料。---
        String error;
        try {
            // installViaSession reports most problems as a failed outcome, but createSession,
            // openSession or commit can throw; those exceptions are turned into a message here.
            InstallOutcome installerOutcome = installViaSession(context, workProfile, mainApp);
            if (installerOutcome.ok) {
                return installerOutcome;
            }
            error = installerOutcome.error;
        } catch (Exception e) {
            error = "PackageInstaller 会话失败：" + shortMsg(e);
        }
        // The session outcome can carry a null error, so a generic message keeps the reason
        // non-empty.
        return InstallOutcome.fail(error == null ? "安装失败，原因不明" : error);
    }

    /**
     * 用工作资料侧的 PackageInstaller 建会话，写入分身的 base 与 split APK，提交后
     * 轮询 InstallStatusReceiver 收到的结果（最多等 2 分钟）。
     */
    private static InstallOutcome installViaSession(
            Context context, UserHandle workProfile, ApplicationInfo mainApp) throws Exception {

        // 以工作资料用户身份创建本应用的 Context，拿到那一侧的 PackageInstaller。
        Context workCtx;
        try {
            Method m = Context.class.getMethod(
                    "createPackageContextAsUser", String.class, int.class, UserHandle.class);
            // Called by reflection with this package name and flags 0, giving a context whose
            // PackageManager, and so whose PackageInstaller, acts for the work-profile user.
            workCtx = (Context) m.invoke(context, context.getPackageName(), 0, workProfile);
        } catch (Exception e) {
            return InstallOutcome.fail("拿不到工作资料侧安装器：" + shortMsg(e));
        }

        PackageInstaller installer = workCtx.getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Android 12+ 声明不要求用户确认（是否真的免确认由系统决定）。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        // This id keys everything that follows: the PendingIntent request code, the callback extra
        // and the status maps in InstallStatusReceiver.
        int sessionId = installer.createSession(params);

        // 要写进 session 的文件：base.apk 加所有 split，用文件名当写入名。
        List<File> files = new ArrayList<>();
        // The base APK goes first, followed by the splits in the order the system lists them; each
        // is written under its own file name.
        files.add(new File(mainApp.sourceDir));
        if (mainApp.splitSourceDirs != null) {
            for (String s : mainApp.splitSourceDirs) {
                files.add(new File(s));
            }
        }

        // 先把整个 session 写完 → 再 commit → 再等结果。
        InputStream in = null;
        PackageInstaller.Session session = null;
        boolean committed = false;
        try {
            session = installer.openSession(sessionId);
            // One 64 KiB buffer (1 << 16 = 65536 bytes) is reused for every file.
            byte[] buf = new byte[1 << 16];
            for (File f : files) {
                // Returning here runs the outer finally with committed still false, so the partly
                // written session is abandoned.
                if (!f.exists()) {
                    return InstallOutcome.fail("找不到安装包文件：" + f.getName());
                }
                OutputStream out = null;
                try {
                    // The declared length is the file's size, which tells the installer how many
                    // bytes to expect for this entry.
                    out = session.openWrite(f.getName(), 0, f.length());
                    in = new FileInputStream(f);
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    // fsync comes before close so the written bytes are flushed before the session
                    // is committed.
                    session.fsync(out);
                } finally {
                    // in is reset to null after closing, so the next file starts with a fresh
                    // stream and the finally never closes the same stream twice.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                        in = null;
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // 结果通过广播回调到 InstallStatusReceiver，按 sessionId 区分。
            Intent cb = new Intent(context, InstallStatusReceiver.class);
            // The explicit receiver class plus this action send the callback straight to
            // InstallStatusReceiver.
            cb.setAction(InstallStatusReceiver.ACTION_INSTALL_STATUS);
            // The receiver ignores any callback whose id is missing or negative, so this extra is
            // what lets a result reach the poll below.
            cb.putExtra(InstallStatusReceiver.EXTRA_SESSION_ID, sessionId);
            // 系统要往回调里填结果，所以必须是可变的 PendingIntent。
            PendingIntent callback = PendingIntent.getBroadcast(
                    context, sessionId, cb,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_MUTABLE);

            // 清掉旧状态，避免读到上一次的结果。
            InstallStatusReceiver.clear(sessionId);

            // Using sessionId as the request code keeps PendingIntents for different sessions
            // apart. Status was cleared just before this call, so a result for this commit cannot
            // be wiped by the clear.
            session.commit(callback.getIntentSender());
            // Set only after commit returns; if commit throws, the finally abandons the session.
            committed = true;
        } finally {
            // Closing this session handle after commit does not cancel the install already handed
            // to the system.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ignored) {
                }
            }
            if (!committed) {
                // A session that was never committed is abandoned, so it does not stay staged.
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
            }
        }

        // 轮询回调结果，最多等 2 分钟。
        // Wall-clock deadline of 120_000 ms = 2 minutes. With a 250 ms sleep that is about 480
        // checks, and the calling thread is blocked the whole time.
        long deadline = System.currentTimeMillis() + 120_000;
        // The receiver does not store STATUS_PENDING_USER_ACTION and only opens the confirmation
        // screen, so the loop keeps waiting while the user decides.
        while (System.currentTimeMillis() < deadline) {
            Integer status = InstallStatusReceiver.statusOf(sessionId);
            if (status != null) {
                // Success from the installer is checked again in the profile; if the app is still
                // missing there, the result is reported as a failure.
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    // 安装器说成功了，再复核一遍工作资料里确实有。
                    if (isInstalledInWorkProfile(context, mainApp.packageName)) {
                        return InstallOutcome.success("PackageInstaller");
                    }
                    return InstallOutcome.fail("安装器说装好了，但工作资料里还是查不到这个应用");
                } else {
                    String msg = InstallStatusReceiver.messageOf(sessionId);
                    // When the system gives no message, the numeric status is shown instead, for
                    // example 状态码 1 for STATUS_FAILURE.
                    return InstallOutcome.fail("安装器返回失败：" + (msg == null || msg.isEmpty() ? "状态码 " + status : msg));
                }
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
                // An interrupt ends the wait early and falls through to the timeout outcome below.
                break;
            }
        }
        // The session stays committed, so a result that arrives later is still recorded by the
        // receiver but is no longer read here.
        return InstallOutcome.fail("安装超时（2 分钟没等到系统回执），请点“再试一次”直接重装");
    }

    /** 取异常短文（最多 120 字；没有消息时用异常类名）。 */
    private static String shortMsg(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) {
            return e.getClass().getSimpleName();
        }
        // Cuts the message to its first 120 UTF-16 chars; a 200-char message keeps characters 0 to
        // 119.
        return m.length() > 120 ? m.substring(0, 120) : m;
    }

    // ============================================================
    // 工作资料里的商店与应用启动
    // ============================================================

    /** 工作资料里的商店包名（Play 商店）。 */
    private static final String PLAY_STORE_PKG = "com.android.vending";

    /** 工作资料里有没有商店的启动入口。 */
    public static boolean hasWorkProfileStore(Context context) {
        // The store counts as present only when it has a launcher activity in our profile; an
        // exception also gives false.
        UserHandle workProfile = getOurWorkProfileHandle(context);
        if (workProfile == null) {
            return false;
        }
        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (apps == null) {
            return false;
        }
        try {
            List<LauncherActivityInfo> acts =
                    apps.getActivityList(PLAY_STORE_PKG, workProfile);
            if (acts != null && !acts.isEmpty()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 打开工作资料里的商店。
     *
     * @return true = 已拉起；false = 没有本应用的工作资料、那边没有商店或拉起失败。
     */
    public static boolean openWorkProfileStore(Context context) {
        UserHandle workProfile = getOurWorkProfileHandle(context);
        if (workProfile == null) {
            return false;
        }
        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (apps == null) {
            return false;
        }
        try {
            List<LauncherActivityInfo> acts =
                    apps.getActivityList(PLAY_STORE_PKG, workProfile);
            if (acts != null && !acts.isEmpty()) {
                // The first launcher activity is started; null source bounds and null options
                // launch it with defaults.
                LauncherActivityInfo main = acts.get(0);
                apps.startMainActivity(main.getComponentName(), workProfile, null, null);
                return true;
            }
            return false;
        } catch (Exception ignored) {
            // 拉不起来就返回 false。
        }
        return false;
    }

    /**
     * 在工作资料里拉起指定包名的主 Activity。
     *
     * @return true = 已拉起；false = 工作资料里没这个包或拉起失败。
     */
    public static boolean launchInWorkProfile(Context context, String packageName) {
        // Unlike openWorkProfileStore, this takes any package name, and it returns false when that
        // package has no launcher activity in our profile.
        UserHandle workProfile = getOurWorkProfileHandle(context);
        if (workProfile == null) {
            return false;
        }
        LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (apps == null) {
            return false;
        }
        try {
            // 取该包在工作资料里的启动入口，拉起第一个。
            List<LauncherActivityInfo> acts =
                    apps.getActivityList(packageName, workProfile);
            if (acts != null && !acts.isEmpty()) {
                LauncherActivityInfo main = acts.get(0);
                apps.startMainActivity(main.getComponentName(), workProfile, null, null);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
