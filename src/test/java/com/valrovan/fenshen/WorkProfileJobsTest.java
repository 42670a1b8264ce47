/*
 * Tests the work-profile (Mode A) clone paths of MainActivity, WorkProfileManager and the two
 * receivers, with Robolectric shadows playing the system. setUp switches on the managed-users
 * feature and swaps DevicePolicyManager's service for a proxy. The proxy answers from static flags
 * and logs every call into dpmCalls. addProfile and installInProfile make user 10 a managed
 * profile and give it app info and launcher entries, so the code under test can find this app or a
 * target app there. SystemInstaller holds session commits until a test answers them. Tests drive
 * the UI through TestSupport.pick and button, then wait with idleUntil on the clone store, a toast
 * or a dialog.
 */
package com.valrovan.fenshen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.fenshen.modea.InstallStatusReceiver;
import com.valrovan.fenshen.modea.WorkProfileAdminReceiver;
import com.valrovan.fenshen.modea.WorkProfileManager;
import com.valrovan.fenshen.model.CloneEntry;
import com.valrovan.fenshen.util.CloneLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import static com.valrovan.fenshen.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mode A jobs: Robolectric plays the system (profiles, launcher entries, installer, DPM). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemInstaller.class, SystemUserBadge.class})
public class WorkProfileJobsTest {

    // User 10, the same id addProfile gives the managed profile, so launcher entries added for
    // WORK belong to that profile.
    static final UserHandle WORK = UserHandle.of(10);
    // A profile counts as this app's own only when this package has a launcher entry in it.
    static final String ME = "com.valrovan.fenshen";

    /** What the device-policy service answers; installExistingPackage puts the app in the profile. */
    static boolean provisioningAllowed;
    // When false, the proxy refuses installExistingPackage, which pushes the app onto the
    // PackageInstaller session path through SystemInstaller.
    static boolean installExisting;
    // Static so the proxy can append to it. Each entry is the method name, followed by a space and
    // the first argument when there is one.
    static final List<String> dpmCalls = new ArrayList<>();

    private Context ctx;
    private MainActivity activity;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Static flags outlive a test, so they are reset here so that one test's settings cannot
        // leak into the next.
        provisioningAllowed = true;
        installExisting = true;
        dpmCalls.clear();
        // The application context is rebuilt for each test, so the proxy has to be installed into
        // it again every time.
        installDevicePolicyService(ctx);
    }

    static void installDevicePolicyService(final Context ctx) {
        // Reports the managed-users feature as present; without it the app would not offer work
        // profiles at all.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        Object service = Proxy.newProxyInstance(IDevicePolicyManager.class.getClassLoader(),
                new Class<?>[]{IDevicePolicyManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        // Logs the first argument, which for setProfileEnabled is the admin
                        // component; adminReceiverEnablesProfileOnProvisioningComplete matches on
                        // exactly that text.
                        dpmCalls.add(m.getName() + (args != null && args.length > 0 ? " " + args[0] : ""));
                        if (m.getName().equals("isProvisioningAllowed")) return provisioningAllowed;
                        if (m.getName().equals("installExistingPackage")) {
                            // On success this adds the package, taken from the third argument, to
                            // the profile, just as the real install would make it visible there.
                            if (installExisting) installInProfile((String) args[2]);
                            return installExisting;
                        }
                        Class<?> r = m.getReturnType();
                        // Any other method gets false, 0, 0L or null. A null returned for a
                        // primitive return type would make the proxy throw, so primitives always
                        // get a zero value.
                        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                    }
                });
        // DevicePolicyManager forwards its calls to mService, so writing the proxy into that field
        // routes the app's calls here.
        ReflectionHelpers.setField(ctx.getSystemService(DevicePolicyManager.class), "mService", service);
    }

    /** A managed profile; ours when this app is visible in it. */
    static void addProfile(boolean ours) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Parent user 0, profile id 10, flagged as managed. With ours false, the profile exists
        // but lacks this app, which the app reports as another app's profile.
        shadowOf(ctx.getSystemService(UserManager.class))
                .addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        if (ours) installInProfile(ME);
    }

    /** The system's part of an install into the profile: app info and a launcher entry. */
    static void installInProfile(String pkg) {
        LauncherApps apps = RuntimeEnvironment.getApplication().getSystemService(LauncherApps.class);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // Marks the app as installed, in the form the code under test reads back through
        // LauncherApps.
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(apps).addApplicationInfo(WORK, pkg, ai);
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.applicationInfo = ai;
        // LauncherActivityInfo has no public constructor, so one is built by reflection around an
        // internal info for the profile user.
        shadowOf(apps).addActivity(WORK, ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ReflectionHelpers.ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(main, null, WORK))));
    }

    private MainActivity start() {
        // Each call builds a new activity, which then reads the current profile state again. The
        // field keeps the latest one for addModeA and row.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private List<CloneEntry> clones() {
        return CloneApp.getCloneStore().all();
    }

    private void addModeA(String label) {
        // Taps add, picks the app by its label, then picks Mode A in the follow-up choice.
        activity.findViewById(R.id.btn_add).performClick();
        TestSupport.pick(label);
        TestSupport.pick("Mode A");
    }

    private Callable<Boolean> clonesAre(final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the clone store, because a clone is recorded only after the background
                // install work finishes.
                return clones().size() == n;
            }
        };
    }

    private String row(int position, int id) {
        ListView list = activity.findViewById(R.id.clone_list);
        // Builds the row's view straight from the adapter, so a field can be read without laying
        // out the list.
        View v = list.getAdapter().getView(position, null, list);
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    private String dialogTitle() {
        return String.valueOf(shadowOf(TestSupport.latestDialog()).getTitle());
    }

    @Test
    public void buttonWithOurOrAnotherProfile() {
        addProfile(false);
        start();
        // The profile exists but does not contain this app, so the status reads as another app's
        // profile, and the button explains this in a dialog.
        assertEquals("其他资料", ((TextView) activity.findViewById(R.id.status_wp)).getText().toString());
        activity.findViewById(R.id.btn_work_profile).performClick();
        assertEquals("已有其他工作资料", dialogTitle());

        // Adding this app to the same profile makes it ours, so a new activity answers the button
        // with a toast instead.
        installInProfile(ME);
        start().findViewById(R.id.btn_work_profile).performClick();
        assertEquals("工作资料已创建（本应用管理）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonWhenCreationNotAllowed() {
        // With provisioning refused, the card is hidden. performClick still fires on a hidden
        // view, which shows the dialog explaining why no profile can be made.
        provisioningAllowed = false;
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.card_work_profile).getVisibility());
        activity.findViewById(R.id.btn_work_profile).performClick();
        assertEquals("工作资料建不了", dialogTitle());
    }

    @Test
    public void provisioningResultResumesParkedInstall() throws Exception {
        TestSupport.installApp("com.demo.chat", "聊天", 0);
        ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "Provisioning");
        // Registers an activity that resolves ACTION_PROVISION_MANAGED_PROFILE, so the app finds a
        // handler when it asks for provisioning.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(provisioning);
        IntentFilter filter = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(provisioning, filter);
        start();
        addModeA("聊天");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 1001 is the request code the app uses for provisioning, and its result is routed back by
        // that code.
        assertEquals(1001, started.requestCode);
        Intent request = started.intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.getAction());
        assertEquals(new ComponentName(activity, WorkProfileAdminReceiver.class), request.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));

        // A cancelled result only shows a toast; the clone is not created.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("已取消创建工作资料", ShadowToast.getTextOfLatestToast());

        addModeA("聊天");
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The profile, with this app in it, exists before RESULT_OK arrives. The parked add then
        // resumes, and the proxy's installExistingPackage puts the chat app into the profile.
        addProfile(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idleUntil(clonesAre(1));
        assertEquals("聊天（分身1）", clones().get(0).displayName);
        assertTrue(clones().get(0).workInstallVerified);
    }

    @Test
    public void addModeAInstallsThroughSessionAndLaunches() throws Exception {
        // Refusing installExistingPackage forces the session path. awaitCommit waits until the app
        // commits its session. The package goes into the profile before the success answer, so the
        // check that follows the install finds it.
        installExisting = false;
        addProfile(true);
        TestSupport.installApp("com.demo.chat", "聊天", 1);
        start();
        addModeA("聊天");
        SystemInstaller.awaitCommit();
        installInProfile("com.demo.chat");
        SystemInstaller.answer(PackageInstaller.STATUS_SUCCESS, null);
        idleUntil(clonesAre(1));
        CloneEntry e = clones().get(0);
        assertEquals("聊天（分身1）", e.displayName);
        assertTrue(e.workInstallVerified);
        assertTrue(e.lastLaunchAt > 0);
        assertEquals("工作资料", row(0, R.id.mode_tag));
        assertEquals("● 已安装", row(0, R.id.status));

        // Mode A allows one clone per app, so a second add is turned away with a toast that points
        // to the virtual engine.
        addModeA("聊天");
        assertEquals("工作资料模式每应用只能 1 个分身，已有分身请用虚拟引擎", ShadowToast.getTextOfLatestToast());
    }

    private void failOnce() throws Exception {
        // Answers the pending session with a failure and waits for the failure dialog, which must
        // carry the installer's message.
        SystemInstaller.answer(PackageInstaller.STATUS_FAILURE, "空间不足");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.latestDialog() != null && "装进工作资料失败".equals(dialogTitle());
            }
        });
        assertTrue(String.valueOf(shadowOf(TestSupport.latestDialog()).getMessage()).contains("空间不足"));
    }

    @Test
    public void failedInstallDialogButtons() throws Exception {
        installExisting = false;
        addProfile(true);
        TestSupport.installApp("com.demo.chat", "聊天", 0);
        start();
        addModeA("聊天");
        failOnce();
        // The positive button retries with a new session, which fails again.
        TestSupport.button(AlertDialog.BUTTON_POSITIVE);
        failOnce();
        // The package is put into the profile after the failure, so the neutral recheck finds it
        // and creates the clone without another install.
        installInProfile("com.demo.chat");
        assertEquals("重新检测", TestSupport.latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        TestSupport.button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("检测到已装好，分身已建好", ShadowToast.getTextOfLatestToast());
        assertEquals(1, clones().size());

        TestSupport.installApp("com.demo.mail", "邮件", 0);
        // With the store package present in the profile, the neutral button offers the
        // work-profile store instead of a recheck.
        installInProfile("com.android.vending");
        addModeA("邮件");
        failOnce();
        assertEquals("去工作资料商店安装",
                TestSupport.latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        TestSupport.button(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("在商店里装好“邮件”"));

        addModeA("邮件");
        failOnce();
        // The negative button gives up on Mode A, and the clone is created with mode B instead.
        TestSupport.button(AlertDialog.BUTTON_NEGATIVE);
        idleUntil(clonesAre(2));
        assertEquals("B", clones().get(1).mode);
    }

    @Test
    public void tapReinstallsMissingCloneAndLaunches() throws Exception {
        addProfile(true);
        TestSupport.installApp("com.demo.chat", "聊天", 0);
        // A Mode A entry whose package is not in the profile, so the list shows it as missing but
        // repairable.
        CloneApp.getCloneStore().add(CloneEntry.create("com.demo.chat", "聊天（分身1）", "A", -1));
        start();
        assertEquals("● 未安装·可修复", row(0, R.id.status));

        // Tapping it reinstalls through installExistingPackage, which is allowed by default, then
        // launches it. The wait ends when lastLaunchAt is set.
        shadowOf((ListView) activity.findViewById(R.id.clone_list)).performItemClick(0);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clones().get(0).lastLaunchAt > 0;
            }
        });
        assertEquals("● 已安装", row(0, R.id.status));
        assertTrue(CloneLog.tail(activity, 1).endsWith("聊天（分身1） 已启动（工作资料）"));
    }

    @Test
    public void statusReceiverRecordsFinalStatusAndStartsConfirm() {
        InstallStatusReceiver receiver = new InstallStatusReceiver();
        // A final status is stored under the session id, so statusOf and messageOf can return it
        // later.
        receiver.onReceive(ctx, new Intent().putExtra(InstallStatusReceiver.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不足"));
        assertEquals(Integer.valueOf(PackageInstaller.STATUS_FAILURE_STORAGE), InstallStatusReceiver.statusOf(7));
        assertEquals("空间不足", InstallStatusReceiver.messageOf(7));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(ctx, new Intent().putExtra(InstallStatusReceiver.EXTRA_SESSION_ID, 8)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // A pending-user-action status stores nothing. It starts the confirm intent from the
        // application context, which needs FLAG_ACTIVITY_NEW_TASK because no activity is involved.
        assertNull(InstallStatusReceiver.statusOf(8));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void adminReceiverEnablesProfileOnProvisioningComplete() {
        new WorkProfileAdminReceiver().onProfileProvisioningComplete(ctx,
                new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
        assertTrue(dpmCalls.contains("setProfileEnabled " + new ComponentName(ctx, WorkProfileAdminReceiver.class)));
    }

    @Test
    public void installOutcomeRoutes() throws Exception {
        // Outcomes in turn: no profile asks for one; another app's profile is an error; a package
        // missing from the main profile is an error. Once it is installed there, the first call
        // uses installExistingPackage and the second finds it already in the profile.
        WorkProfileManager.InstallOutcome o = WorkProfileManager.installToWorkProfile(ctx, "com.demo.chat");
        assertTrue(!o.ok && o.needsProfile);
        addProfile(false);
        o = WorkProfileManager.installToWorkProfile(ctx, "com.demo.chat");
        assertTrue(!o.ok && !o.needsProfile && o.error.contains("别的应用建的工作资料"));

        installInProfile(ME);
        assertEquals("主资料里没有装这个应用，先在主资料装好再做分身",
                WorkProfileManager.installToWorkProfile(ctx, "com.demo.chat").error);
        TestSupport.installApp("com.demo.chat", "聊天", 0);
        assertEquals("installExistingPackage", WorkProfileManager.installToWorkProfile(ctx, "com.demo.chat").method);
        assertEquals("已装（复核通过）", WorkProfileManager.installToWorkProfile(ctx, "com.demo.chat").method);

        installExisting = false;
        TestSupport.installApp("com.demo.mail", "邮件", 0);
        // On the session path, success without the package showing up in the profile is an error,
        // and a failure reports its status code; STATUS_FAILURE is 1.
        o = sessionOutcome("com.demo.mail", PackageInstaller.STATUS_SUCCESS);
        assertEquals("安装器说装好了，但工作资料里还是查不到这个应用", o.error);
        o = sessionOutcome("com.demo.mail", PackageInstaller.STATUS_FAILURE);
        assertEquals("安装器返回失败：状态码 1", o.error);
    }

    private WorkProfileManager.InstallOutcome sessionOutcome(final String pkg, int status) throws Exception {
        final WorkProfileManager.InstallOutcome[] out = new WorkProfileManager.InstallOutcome[1];
        // installToWorkProfile blocks until the session is answered, so it runs on another thread
        // while this thread answers through SystemInstaller. The one-element array carries the
        // result back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                out[0] = WorkProfileManager.installToWorkProfile(ctx, pkg);
            }
        }).start();
        SystemInstaller.answer(status, null);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return out[0] != null;
            }
        });
        return out[0];
    }
}
