/*
 * Host helpers for the tests: they build real APKs with aapt, register installed apps with
 * Robolectric's package manager, pump the main looper until a condition holds, and click through
 * the latest dialog. Jobs run on worker threads that post back to the main looper, so tests call
 * idleUntil rather than a single idle.
 */
package com.valrovan.fenshen;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: APK files, installed apps, the looper, dialogs. */
final class TestSupport {

    private TestSupport() {
    }

    /** A real APK for pkg with the label, made by aapt. */
    static File apk(File dir, String pkg, String label) throws Exception {
        // Sources go in a new temp dir on each call, so repeated builds never mix files.
        File work = Files.createTempDirectory("apk").toFile();
        File values = new File(work, "res/values");
        values.mkdirs();
        Files.write(new File(values, "strings.xml").toPath(), ("<resources><string name=\"label\">"
                + label + "</string></resources>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(work, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\" android:versionCode=\"2\">"
                + "<application android:label=\"@string/label\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        dir.mkdirs();
        // The output is always dir/pkg.apk, so a second call for the same package overwrites it
        // (-f).
        File out = new File(dir, pkg + ".apk");
        // Needs aapt on the path and the framework resources at this fixed location; the test
        // fails if aapt exits nonzero.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", work + "/AndroidManifest.xml",
                "-S", work + "/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", out.getPath()).inheritIO().start();
        assertTrue("aapt", p.waitFor() == 0);
        return out;
    }

    /** Installs pkg in the main profile with a launcher activity and the given number of splits. */
    static ApplicationInfo installApp(String pkg, String label, int splits) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "host/" + pkg);
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        // sourceDir is a real aapt-built APK, while each split is a one-byte file holding its
        // index.
        pi.applicationInfo.sourceDir = apk(dir, pkg, label).getPath();
        if (splits > 0) {
            pi.applicationInfo.splitSourceDirs = new String[splits];
            for (int i = 0; i < splits; i++) {
                File split = new File(dir, "split_config." + i + ".apk");
                Files.write(split.toPath(), new byte[]{(byte) i});
                pi.applicationInfo.splitSourceDirs[i] = split.getPath();
            }
        }
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(pi);
        // A pkg.Main activity with a MAIN/LAUNCHER filter lets a launcher query find the app.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        return pi.applicationInfo;
    }

    /** Runs the main looper until the condition holds (the app's worker threads post to it). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Fails after 15 seconds; between checks it sleeps 20 ms so worker threads can run and
        // post.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so work posted before the call has run
            // first.
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the item of the latest list dialog whose text contains the given text. */
    static void pick(String text) {
        AlertDialog d = latestDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by containment and takes the first hit in list order.
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * which is an AlertDialog button constant such as BUTTON_POSITIVE.
     */
    static void button(int which) {
        latestDialog().getButton(which).performClick();
        // Idles after the click so any work the button posts has run when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
