/*
 * Tests the update check and update download of MainActivity against a local UpdateServer that
 * serves files from a temporary folder. Each test writes version.json into that folder, starts a
 * check (manually through the check button, or silently when the activity starts), and then waits
 * with idleUntil for the expected toast or dialog. Accepting the new-version dialog downloads the
 * APK, checks its SHA-256 and hands it to the SystemInstaller shadow. That shadow holds the
 * session until the test picks the installer's answer with SystemInstaller.answer.
 */
package com.valrovan.fenshen;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

import static com.valrovan.fenshen.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update jobs against the update-server stand-in at updates.example (this machine). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
public class UpdateJobsTest {

    /**
     * Folder the UpdateServer serves from. Tests write version.json into it, and removing that
     * file is how a test gets the server's 404 answer.
     */
    private File served;
    private UpdateServer server;
    /**
     * Bytes of an APK built for this app's package. Their length always goes into the size field,
     * and their SHA-256 is advertised when a test wants the download check to pass.
     */
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        // Each test gets a new server, which tearDown stops, so no served file carries over from
        // one test to the next.
        server = UpdateServer.start(served);
        apk = Files.readAllBytes(TestSupport.apk(served, "com.valrovan.fenshen", "大明分身").toPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * versionName is fixed at 1.1.0 and the changelog is fixed, which is why every dialog title
     * asserted below names 1.1.0. Only versionCode, apkUrl and sha256 vary between calls.
     */
    private void version(int code, String apkUrl, String sha256) throws Exception {
        String json = "{\"versionCode\":" + code + ",\"versionName\":\"1.1.0\",\"changelog\":\"修了启动闪退\","
                + "\"apkUrl\":\"" + apkUrl + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + apk.length + "}";
        serve(json);
    }

    /**
     * Returns the lowercase hex of the data's SHA-256, 64 characters long. Masking with 0xff stops
     * a negative byte such as -1 from widening to a negative int, so it prints as ff.
     */
    private static String hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static final String APK_URL = "https://updates.example/valrovan-fenshen/com.valrovan.fenshen.apk";

    /**
     * Polls the newest toast, and null before any toast counts as not yet. Matching on a prefix
     * lets the wait end on the right kind of message, after which the test asserts the whole text.
     */
    private static Callable<Boolean> toastStarts(final String prefix) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String t = ShadowToast.getTextOfLatestToast();
                return t != null && t.startsWith(prefix);
            }
        };
    }

    /**
     * Holds only while the dialog is still showing, so a dismissed dialog with the same title,
     * left over from an earlier check, does not end the wait.
     */
    private static Callable<Boolean> dialogTitled(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = TestSupport.latestDialog();
                return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
            }
        };
    }

    /**
     * Builds a new MainActivity through create, start and resume so its button exists, then clicks
     * check. Every call makes a new activity, so the steps within one test are separate checks.
     */
    private MainActivity checkManually() {
        // The start's own silent check is done for the day, so only the manual one runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("update_check", 0).edit()
                .putLong("last_auto_check_ms", System.currentTimeMillis()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_check_update).performClick();
        return activity;
    }

    @Test
    public void manualCheckAnswers() throws Exception {
        // Four server states in turn. A higher versionCode gives the new-version dialog with the
        // changelog as its message. versionCode 1 is answered as already up to date at the
        // installed 1.0.0. An APK URL on another host is refused at check time. A missing
        // version.json reports the server's 404.
        version(2, APK_URL, "");
        checkManually();
        idleUntil(dialogTitled("发现新版本 1.1.0"));
        assertEquals("修了启动闪退", String.valueOf(shadowOf(TestSupport.latestDialog()).getMessage()));

        version(1, APK_URL, "");
        checkManually();
        idleUntil(toastStarts("已经是"));
        assertEquals("已经是最新版本（1.0.0）", ShadowToast.getTextOfLatestToast());

        version(2, "https://elsewhere.example/app.apk", "");
        checkManually();
        idleUntil(toastStarts("检查更新失败"));
        assertEquals("检查更新失败：apkUrl 不是 updates.example 的地址，不下载", ShadowToast.getTextOfLatestToast());

        // With the served file deleted, the server answers 404 to the next check.
        new File(served, "version.json").delete();
        checkManually();
        idleUntil(toastStarts("检查更新失败：服务器"));
        assertEquals("检查更新失败：服务器返回 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentCheckAtStartOncePerDay() throws Exception {
        // Preferences start empty in each test, so the first start runs the silent check and shows
        // the dialog, which the negative button then dismisses. The second start on the same day
        // must not check again.
        version(2, APK_URL, "");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(dialogTitled("发现新版本 1.1.0"));
        TestSupport.button(AlertDialog.BUTTON_NEGATIVE);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The fixed wait gives any background check time to finish before the main looper is
        // drained. Without it, the assertion could pass before a second dialog had a chance to
        // appear.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // latestDialog still returns the dismissed first dialog, so "not showing" means no new
        // dialog was created.
        assertFalse(TestSupport.latestDialog().isShowing());
    }

    /**
     * Opens the new-version dialog through a manual check and accepts it, which starts the
     * download.
     */
    private void download() throws Exception {
        checkManually();
        idleUntil(dialogTitled("发现新版本 1.1.0"));
        TestSupport.button(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void downloadVerifiesAndInstalls() throws Exception {
        // The advertised digest matches the served APK, so the download passes verification and
        // reaches the installer. The installer's answer here is a signature conflict.
        version(2, APK_URL, hex(apk));
        download();
        SystemInstaller.answer(PackageInstaller.STATUS_FAILURE_CONFLICT, "签名不一致");
        idleUntil(toastStarts("更新失败"));
        assertEquals("更新失败：安装失败：签名不一致", ShadowToast.getTextOfLatestToast());
        // showedToast searches every toast shown so far, so this confirms the installing prompt
        // appeared before the failure toast replaced it.
        assertTrue(ShadowToast.showedToast("正在安装，请在系统确认页点“安装”"));
    }

    @Test
    public void wrongShaFailsAndLeavesNoFile() throws Exception {
        // The digest of a single byte cannot match the served APK, so verification fails once the
        // download completes.
        version(2, APK_URL, hex(new byte[]{1}));
        download();
        idleUntil(toastStarts("更新失败"));
        assertEquals("更新失败：下载的文件 SHA-256 对不上，已删掉，请重试", ShadowToast.getTextOfLatestToast());
        // list() gives null when the folder does not exist, so this assertion also requires that
        // the updates folder was created and then emptied.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "updates");
        assertEquals(0, dir.list().length);
    }

    /**
     * Written as UTF-8 because the changelog is Chinese text.
     */
    private void serve(String json) throws Exception {
        Files.write(new File(served, "version.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void versionJsonRules() throws Exception {
        // A missing versionCode or a missing apkUrl fails the check itself. A versionName like
        // ../x passes the check and is refused only when the download turns it into a file name.
        serve("{\"versionName\":\"1.1.0\",\"apkUrl\":\"" + APK_URL + "\"}");
        checkManually();
        idleUntil(toastStarts("检查更新失败"));
        assertEquals("检查更新失败：version.json 里没有 versionCode", ShadowToast.getTextOfLatestToast());

        serve("{\"versionCode\":2}");
        checkManually();
        idleUntil(toastStarts("检查更新失败"));
        assertEquals("检查更新失败：version.json 里没有 apkUrl", ShadowToast.getTextOfLatestToast());

        serve("{\"versionCode\":2,\"versionName\":\"../x\",\"apkUrl\":\"" + APK_URL + "\"}");
        checkManually();
        idleUntil(dialogTitled("发现新版本 ../x"));
        TestSupport.button(AlertDialog.BUTTON_POSITIVE);
        idleUntil(toastStarts("更新失败"));
        assertEquals("更新失败：版本名不能用作文件名：../x", ShadowToast.getTextOfLatestToast());
    }
}
