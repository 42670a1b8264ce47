/*
 * Checks what the main screen shows for a given state. Records are put in CloneApp's store, or the
 * engine is swapped through a static field, before the activity is built, since the screen reads
 * them when it starts. Rows come from the adapter; dialogs and toasts are read through
 * Robolectric's shadows.
 */
package com.valrovan.fenshen;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.fenshen.model.CloneEntry;
import com.valrovan.fenshen.modeb.StubVirtualEngine;
import com.valrovan.fenshen.store.CloneStore;
import com.valrovan.fenshen.util.CloneLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: start, clone rows, records, launch log, first-run prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads a text view under any root, used both for row views and for the activity's window.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Builds the row fresh from the adapter, so no layout pass is needed.
     */
    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.clone_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void startShowsStatusRowsAndEmptyList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no work profile and the engine present, the list starts empty and the empty view
        // shows.
        assertEquals("未创建", text(activity, R.id.status_wp));
        assertEquals("创建工作资料", text(activity, R.id.btn_work_profile));
        assertEquals("NewBlackbox 已接入", text(activity, R.id.status_engine));
        assertEquals("无限多开 · 每分身独立 ID", text(activity, R.id.status_engine_detail));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.clone_list)).getCount());
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void rowsShowModeStatusAndLastLaunch() {
        CloneStore store = CloneApp.getCloneStore();
        // A mode-B record whose package was never installed in the engine shows as not installed
        // and never launched.
        store.add(CloneEntry.create("com.demo.gone", "引擎没有（分身1）", "B", 0));
        CloneEntry repack = CloneEntry.create("com.demo.repack", "改包", "C", -1);
        repack.lastLaunchAt = 1700000000000L;
        store.add(repack);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View b = row(activity, 0);
        assertEquals("虚拟引擎", text(b, R.id.mode_tag));
        assertEquals("● 未安装", text(b, R.id.status));
        assertEquals("还没启动过", text(b, R.id.last_launch));
        View c = row(activity, 1);
        assertEquals("改包重签", text(c, R.id.mode_tag));
        assertEquals("● 未实现", text(c, R.id.status));
        // Row times use MM-dd HH:mm in the device locale, with no seconds, unlike the log's
        // stamps.
        assertEquals("上次启动：" + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(new Date(1700000000000L)), text(c, R.id.last_launch));

        // Tapping the mode-C row answers with a toast.
        shadowOf((ListView) activity.findViewById(R.id.clone_list)).performItemClick(1);
        assertEquals("改包重签模式首版未做", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void engineMissingShowsNotConnected() {
        CloneApp.getCloneStore().add(CloneEntry.create("com.demo.chat", "聊天（分身1）", "B", 0));
        // The engine is swapped before the activity starts, so both the header and the row status
        // report it as missing.
        ReflectionHelpers.setStaticField(CloneApp.class, "virtualEngine", new StubVirtualEngine());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("NewBlackbox 未接入", text(activity, R.id.status_engine));
        assertEquals("虚拟分身暂不可用", text(activity, R.id.status_engine_detail));
        assertEquals("● 引擎未接入", text(row(activity, 0), R.id.status));
    }

    @Test
    public void recordsOutliveRestartWithDefaults() {
        Context ctx = RuntimeEnvironment.getApplication();
        CloneEntry b = CloneEntry.create("com.demo.chat", "聊天（分身1）", "B", 3);
        CloneApp.getCloneStore().add(b);
        // A second store built on the same preferences reads back the saved record with its fields
        // and the default clipboard isolation.
        List<CloneEntry> again = new CloneStore(ctx).all();
        assertEquals(1, again.size());
        assertEquals(b.id, again.get(0).id);
        assertEquals("聊天（分身1）", again.get(0).displayName);
        assertEquals(3, again.get(0).virtualUserId);
        assertTrue(again.get(0).clipboardIsolated);

        // commit writes at once, so the new store below reads this JSON: the first object has only
        // a package, the second only a mode, and 7 is not an object.
        ctx.getSharedPreferences("valrovan_fenshen_clones", Context.MODE_PRIVATE).edit()
                .putString("clones_json", "[{\"targetPackage\":\"com.demo.old\"},{\"mode\":\"B\"},7]").commit();
        again = new CloneStore(ctx).all();
        // The bare number is dropped, leaving 2 records.
        assertEquals(2, again.size());
        CloneEntry old = again.get(0);
        // Missing fields fall back: the display name to the package, mode A, user -1, a new
        // 32-character android id, no clipboard isolation, and never launched.
        assertEquals("com.demo.old", old.displayName);
        assertEquals("A", old.mode);
        assertEquals(-1, old.virtualUserId);
        assertEquals(32, old.androidId.length());
        assertFalse(old.clipboardIsolated);
        assertEquals(0L, old.lastLaunchAt);
        // The object with mode B gets clipboard isolation by default, unlike the mode-A one.
        assertTrue(again.get(1).clipboardIsolated);
    }

    @Test
    public void launchLogShowsLatestFortyAndClears() {
        CloneApp.getCloneStore().add(CloneEntry.create("com.demo.chat", "聊天（分身1）", "B", 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 45 entries, so the dialog's last 40 run from entry 6 to entry 45.
        for (int i = 1; i <= 45; i++) CloneLog.log(activity, "启动", "第" + i + "条");
        ListView list = activity.findViewById(R.id.clone_list);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        TestSupport.pick("查看启动日志");
        String[] lines = String.valueOf(shadowOf(TestSupport.latestDialog()).getMessage()).split("\n");
        assertEquals(40, lines.length);
        assertTrue(lines[0].endsWith("[启动] 第6条"));
        assertTrue(lines[39].endsWith("[启动] 第45条"));

        // The neutral button clears the log, so the next view shows the no-log message.
        TestSupport.button(AlertDialog.BUTTON_NEUTRAL);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        TestSupport.pick("查看启动日志");
        assertEquals("还没有日志。", String.valueOf(shadowOf(TestSupport.latestDialog()).getMessage()));
    }

    @Test
    public void firstRunAsksForAllFilesAccessOnce() {
        // An external storage dir plus an errored all-files app-op makes the app see that
        // permission as not granted on its first start.
        ShadowEnvironment.addExternalDir("emulated0");
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("先开一个权限，分身才能启动", String.valueOf(shadowOf(TestSupport.latestDialog()).getTitle()));
        TestSupport.button(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Settings opens on this app's own page for the permission.
        assertEquals(Uri.parse("package:com.valrovan.fenshen"), settings.getData());

        // After the reset, a null latest dialog proves the second start asked nothing, so the
        // first prompt is remembered.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
