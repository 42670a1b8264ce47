/*
 * Drives the main screen as a user would, through the add button, pickers, dialogs, row taps and
 * long presses, and checks clone records, the engine's install and run state, and row texts. Clone
 * jobs finish on worker threads, so each step waits with idleUntil on launched(n), which counts
 * store records that have a launch time. Records live in CloneApp's shared store and are read
 * fresh on every check, and a new MainActivity is built before each test.
 */
package com.valrovan.fenshen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.fenshen.model.CloneEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import b.ServiceManagerHelper;
import b.StrictModeHelper;
import black.android.os.ServiceManagerStatic;
import black.android.os.StrictModeStatic;
import black.android.telephony.TelephonyManagerStatic;
import c.TelephonyManagerHelper;
import top.niunaijun.blackbox.BlackBoxCore;
import top.niunaijun.blackbox.core.env.BEnvironment;

import static com.valrovan.fenshen.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mode B jobs through the engine stand-in, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /**
     * Rebuilt in setUp; a test that seeds the store itself must rebuild both so the list adapter
     * sees the new record.
     */
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.clone_list);
    }

    private List<CloneEntry> clones() {
        return CloneApp.getCloneStore().all();
    }

    /**
     * True once at least count records have a nonzero lastLaunchAt; earlier clones count too, so
     * after the second clone the test waits for launched(2), not launched(1).
     */
    private Callable<Boolean> launched(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                for (CloneEntry e : clones()) if (e.lastLaunchAt > 0) n++;
                return n >= count;
            }
        };
    }

    private String rowText(int position, int id) {
        // Asks the adapter for a fresh row at position, so the text follows the current data
        // without waiting for layout.
        View row = list.getAdapter().getView(position, null, list);
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private void cloneFromPicker(String label) {
        activity.findViewById(R.id.btn_add).performClick();
        TestSupport.pick(label);
    }

    /** Installs an app in the main profile, then clones it from the picker and waits for the launch. */
    private void firstClone(String pkg, String label, int splits) throws Exception {
        TestSupport.installApp(pkg, label, splits);
        cloneFromPicker(label);
        idleUntil(launched(1));
    }

    @Test
    public void addVirtualCloneInstallsRecordsAndLaunches() throws Exception {
        firstClone("com.demo.chat", "聊天", 0);
        CloneEntry first = clones().get(0);
        assertEquals("聊天（分身1）", first.displayName);
        assertEquals(0, first.virtualUserId);
        assertTrue(BlackBoxCore.get().isInstalled("com.demo.chat", 0));
        assertTrue(BlackBoxCore.isRunningApplication("com.demo.chat", 0));
        assertEquals("虚拟引擎", rowText(0, R.id.mode_tag));
        assertEquals("● 已安装", rowText(0, R.id.status));
        assertTrue(rowText(0, R.id.last_launch).startsWith("上次启动："));

        // A second clone of the same package gets suffix 2 and engine user 1, one past the highest
        // mode-B user in the store.
        cloneFromPicker("聊天");
        idleUntil(launched(2));
        assertEquals("聊天（分身2）", clones().get(1).displayName);
        assertEquals(1, clones().get(1).virtualUserId);
    }

    /**
     * Opens the import choices through the add dialog's neutral button and picks the kind by index
     * (0 single APK, 1 archive, 2 folder, as these tests use them). It then answers the started
     * picker request with RESULT_OK and the given data, as the system picker would.
     */
    private void importResult(int item, Intent data) {
        activity.findViewById(R.id.btn_add).performClick();
        TestSupport.button(AlertDialog.BUTTON_NEUTRAL);
        shadowOf(TestSupport.latestDialog()).clickOnItem(item);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void importsApkArchiveAndSplitFolder() throws Exception {
        File dir = new File(activity.getCacheDir(), "picked");
        File apk = TestSupport.apk(dir, "com.demo.single", "单包");
        importResult(0, new Intent().setData(Uri.fromFile(apk)));
        idleUntil(launched(1));
        assertEquals("单包（分身1）", clones().get(0).displayName);

        File base = TestSupport.apk(new File(dir, "arc"), "com.demo.arc", "压缩");
        File zip = new File(dir, "app.apks");
        // The archive holds base.apk, one split under splits/ and an empty non-APK entry; only the
        // split is expected in the engine, so the count below is 1.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("base.apk"));
            z.write(Files.readAllBytes(base.toPath()));
            z.putNextEntry(new ZipEntry("splits/split_config.en.apk"));
            z.write(new byte[]{1, 2});
            z.putNextEntry(new ZipEntry("info.json"));
        }
        importResult(1, new Intent().setData(Uri.fromFile(zip)));
        idleUntil(launched(2));
        assertEquals("com.demo.arc", clones().get(1).targetPackage);
        assertEquals(1, BEnvironment.getInstalledSplitPaths("com.demo.arc").length);

        // The tree lists a fresh APK and the archive; they are set before the provider is
        // registered so query sees them.
        FolderProvider.files = new File[]{TestSupport.apk(new File(dir, "tree"), "com.demo.tree", "文件夹"), zip};
        Robolectric.setupContentProvider(FolderProvider.class, "picked.docs");
        // The tree uri's document id is root, which FolderProvider's query does not look at.
        importResult(2, new Intent().setData(DocumentsContract.buildTreeDocumentUri("picked.docs", "root")));
        idleUntil(launched(3));
        assertEquals("文件夹（分身1）", clones().get(2).displayName);
        assertFalse("copied on the UI thread", FolderProvider.openedOnMain);
        // Each display name starts with ../, yet the copy must land inside cache/import and not in
        // the cache root.
        assertTrue(new File(activity.getCacheDir(), "import/com.demo.tree.apk").exists());
        assertFalse(new File(activity.getCacheDir(), "com.demo.tree.apk").exists());

        // An archive holding only manifest.json makes no clone: the job ends with a toast, and the
        // record count stays at 3.
        File empty = new File(dir, "empty.xapk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(empty))) {
            z.putNextEntry(new ZipEntry("manifest.json"));
        }
        importResult(1, new Intent().setData(Uri.fromFile(empty)));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "压缩包里没有 APK".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(3, clones().size());
    }

    /**
     * A document tree whose children are the given files, as the system's picker hands one over;
     * its display names start with a parent-folder segment.
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered; each document id is the file's path.
         */
        static File[] files;
        /**
         * Once any open runs on the main looper this stays true.
         */
        static boolean openedOnMain;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Each row is the document id then the display name, so the caller's projection must
            // have exactly two columns, read in that order, or addRow rejects the width.
            for (File f : files) c.addRow(new Object[]{f.getPath(), "../" + f.getName()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            openedOnMain |= Looper.getMainLooper().isCurrentThread();
            // The document id is the file path given out by query, so the file is opened directly
            // from it.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void tapRepairsMissingSplitThenLaunches() throws Exception {
        firstClone("com.demo.split", "分包", 2);
        assertEquals(2, BEnvironment.getInstalledSplitPaths("com.demo.split").length);
        // Deletes one of the engine's installed split copies and clears lastLaunchAt, so
        // launched(1) waits for a launch that happens after the repair.
        new File(BEnvironment.getInstalledSplitPaths("com.demo.split")[0]).delete();
        CloneEntry e = clones().get(0);
        e.lastLaunchAt = 0;
        // update writes the reset back to the store, which launched reads.
        CloneApp.getCloneStore().update(e);

        shadowOf(list).performItemClick(0);
        idleUntil(launched(1));
        assertEquals(2, BEnvironment.getInstalledSplitPaths("com.demo.split").length);
        // The repair leaves an entry in the launch log naming the clone.
        assertTrue(com.valrovan.fenshen.util.CloneLog.tail(activity, 40).contains("自动修复 分包（分身1）"));
    }

    private void longPress(int position, String item) {
        // Calls the long-press listener directly with no row view, then picks the menu item by its
        // text.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        TestSupport.pick(item);
    }

    @Test
    public void longPressClearsDataAndDeletes() throws Exception {
        firstClone("com.demo.chat", "聊天", 0);
        File data = BEnvironment.getUserDataDir("com.demo.chat", 0);
        Files.write(new File(data, "prefs.xml").toPath(), new byte[]{1});

        longPress(0, "清分身数据");
        assertEquals("已清", ShadowToast.getTextOfLatestToast());
        // Clearing data empties the clone's engine data directory and stops the running app, but
        // leaves it installed and recorded.
        assertEquals(0, data.list().length);
        assertFalse(BlackBoxCore.isRunningApplication("com.demo.chat", 0));

        longPress(0, "删除分身");
        assertFalse(BlackBoxCore.get().isInstalled("com.demo.chat", 0));
        assertTrue(clones().isEmpty());
        // Deleting uninstalls the app from the engine and removes the record, and with no rows
        // left the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void unusableWorkCloneConvertsToVirtual() throws Exception {
        TestSupport.installApp("com.demo.chat", "聊天", 0);
        // A mode-A record with user -1; the activity is rebuilt after adding it so the row is
        // built from the store, where it shows the work profile as unusable.
        CloneEntry old = CloneEntry.create("com.demo.chat", "聊天（分身1）", "A", -1);
        CloneApp.getCloneStore().add(old);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.clone_list);
        assertEquals("● 工作资料不可用", rowText(0, R.id.status));

        shadowOf(list).performItemClick(0);
        // Confirming the conversion keeps the record's id but turns it into mode B with engine
        // user 0, then launches it.
        TestSupport.button(AlertDialog.BUTTON_POSITIVE);
        idleUntil(launched(1));
        CloneEntry now = CloneApp.getCloneStore().findById(old.id);
        assertEquals("B", now.mode);
        assertEquals(0, now.virtualUserId);
        assertTrue(BlackBoxCore.isRunningApplication("com.demo.chat", 0));
    }

    @Test
    public void reflectionHelpersMirrorStaticMembers() {
        ServiceManagerStatic sm = ServiceManagerHelper.get();
        StrictModeStatic strict = StrictModeHelper.get();
        TelephonyManagerStatic tm = TelephonyManagerHelper.get();
        // Each helper's toString names the framework class whose static members it mirrors.
        assertTrue(sm.toString().contains("android.os.ServiceManager"));
        assertTrue(strict.toString().contains("android.os.StrictMode"));
        assertTrue(tm.toString().contains("android.telephony.TelephonyManager"));
    }
}
