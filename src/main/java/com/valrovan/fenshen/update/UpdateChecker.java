/*
 * Fetches a fixed JSON version file and compares its version code with the installed one. It can
 * then download the APK, check its length and SHA-256, and stream it into a PackageInstaller
 * session. Checks and downloads each run on a new background thread, and every callback is posted
 * to the main looper. Automatic checks are throttled by a timestamp in shared preferences. After
 * the commit, the same download thread polls InstallStatusReceiver for that session's status, so
 * submitInstall must come before waitInstallResult. The cancel flag and the last session id are
 * static and shared by all downloads.
 */
package com.valrovan.fenshen.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.valrovan.fenshen.modea.InstallStatusReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 更新检查 + 下载 + 安装，纯工具类（无 UI，界面由调用方处理）。
 *
 * 安装走原生 PackageInstaller session（见 InstallStatusReceiver），
 * 安装结果由 InstallStatusReceiver 写缓存、本类轮询读取。
 */
public class UpdateChecker {

    /** 写死的版本信息地址 */
    public static final String VERSION_URL = "https://updates.example/valrovan-fenshen/version.json";

    /**
     * Both fetchRemote and downloadApk use these timeouts. The read timeout limits each blocking
     * read, not the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 10000;

    /** 自动检查：两次自动检查最少间隔（毫秒）——24 小时 */
    private static final long AUTO_INTERVAL_MS = 24L * 60 * 60 * 1000;

    /**
     * This preferences file holds only the time of the last successful check.
     */
    private static final String PREFS = "update_check";
    private static final String KEY_LAST_AUTO_MS = "last_auto_check_ms";

    /** 远程版本信息 */
    public static class UpdateInfo {
        /**
         * A value of -1 or an empty string marks a field the JSON did not supply. fetchRemote
         * rejects a negative versionCode and an empty apkUrl, so an info it returns always has
         * both set.
         */
        public int versionCode = -1;
        public String versionName = "";
        public String apkUrl = "";
        public String changelog = "";
        public String sha256 = "";
        public long size = -1;
    }

    public interface CheckCallback {
        void onUpdateAvailable(UpdateInfo info);   // 发现新版本（自动/手动都回调）
        void onUpToDate(String currentVersionName); // 已是最新（仅手动）
        void onCheckFailed(String reason);          // 检查失败（仅手动，自动静默）
    }

    public interface DownloadCallback {
        void onProgress(int percent);   // 0-100
        void onSubmitted();              // 安装包已提交，请用户确认
        void onFailed(String reason);   // 下载/提交/安装失败
    }

    /**
     * The handler is bound to the main looper, so every callback runs on the UI thread whichever
     * worker posts it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static void post(Runnable r) { MAIN.post(r); }

    /** 取当前 app 的 versionCode */
    public static int currentVersionCode(Context ctx) {
        try {
            // Uses the int versionCode field. If the lookup fails it returns -1, which makes any
            // remote versionCode of 0 or more count as newer.
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /** 取当前 app 的 versionName（版本号，如 "1.0.0"） */
    public static String currentVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 自动更新检查：冷却内直接跳过不访问服务器；异步；
     * 发现更新回调 onUpdateAvailable，失败静默。
     */
    public static void checkAuto(Context ctx, CheckCallback cb) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The default of 0 lets the very first automatic check proceed.
        long last = sp.getLong(KEY_LAST_AUTO_MS, 0);
        // For example, if the last check was 23 hours ago, nothing is fetched and no callback
        // runs.
        if (System.currentTimeMillis() - last < AUTO_INTERVAL_MS) return; // 未到间隔，跳过
        checkInternal(ctx, true, cb);
    }

    /** 手动检查：不看冷却，直接检查并回调结果（含已是最新/失败提示） */
    public static void checkManual(Context ctx, CheckCallback cb) {
        checkInternal(ctx, false, cb);
    }

    private static void checkInternal(Context ctx, boolean auto, CheckCallback cb) {
        // Uses the application context so the worker thread does not keep the caller's context
        // alive.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 先看有没网，没网就不查（不发请求、不等解析），直接走失败分支
                    if (!isOnline(appCtx)) throw new Exception("没联网");

                    final UpdateInfo info = fetchRemote(appCtx);
                    int cur = currentVersionCode(appCtx);
                    // The timestamp is written only after a successful fetch. A failed auto check
                    // is therefore retried on the next call, and a successful manual check also
                    // postpones the next auto check by 24 hours.
                    markChecked(appCtx); // 防止下次自动检查太频繁
                    // The comparison is strict, so an equal version code counts as up to date.
                    if (info.versionCode > cur) {
                        post(new Runnable() { @Override public void run() { cb.onUpdateAvailable(info); } });
                    } else if (!auto) {
                        final String v = currentVersionName(appCtx);
                        post(new Runnable() { @Override public void run() { cb.onUpToDate(v); } });
                    }
                } catch (final Exception e) {
                    // Automatic checks swallow every failure, including the offline case.
                    if (!auto) {
                        // Falls back to the exception's string form when it has no message.
                        final String reason = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
                        post(new Runnable() { @Override public void run() { cb.onCheckFailed(reason); } });
                    }
                }
            }
        }).start();
    }

    private static void markChecked(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_AUTO_MS, System.currentTimeMillis()).apply();
    }

    /** 是否有网络（保守：拿不准返回 true，交给后续 fetchRemote 自然失败） */
    private static boolean isOnline(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service counts as online, but no active network counts as offline.
            if (cm == null) return true;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /** 拉取并解析远程 version.json（失败抛异常） */
    private static UpdateInfo fetchRemote(Context ctx) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(VERSION_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS); // 8s
            conn.setReadTimeout(READ_TIMEOUT_MS);       // 10s
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            int code = conn.getResponseCode();
            // Only 200 is accepted; any other code fails with the code in the message.
            if (code != HttpURLConnection.HTTP_OK)
                throw new Exception("服务器返回 " + code);

            InputStream in = conn.getInputStream();
            // The bytes are decoded only once all are read, so a character split between two
            // reads stays whole.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            in.close();

            JSONObject j = new JSONObject(body.toString("UTF-8"));
            UpdateInfo info = new UpdateInfo();
            // A missing or negative versionCode is rejected. A missing versionName then defaults
            // from it, so code 42 becomes "v42".
            info.versionCode = j.optInt("versionCode", -1);
            if (info.versionCode < 0) throw new Exception("version.json 里没有 versionCode");
            info.versionName = j.optString("versionName", "v" + info.versionCode);
            info.apkUrl = j.optString("apkUrl", "");
            if (info.apkUrl.isEmpty()) throw new Exception("version.json 里没有 apkUrl");
            // 硬规则：apkUrl 必须在 updates.example 下，不是就不下（安全防线）
            if (!info.apkUrl.startsWith("https://updates.example/"))
                throw new Exception("apkUrl 不是 updates.example 的地址，不下载");
            // The remaining fields are optional. An empty sha256 makes verifySha256 skip the hash
            // check, and a size of -1 means unknown.
            info.changelog = j.optString("changelog", "");
            info.sha256 = j.optString("sha256", "");
            info.size = j.optLong("size", -1);
            return info;
        } finally {
            // The connection is disconnected on both success and failure.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 下载 APK 并提交安装。异步，结果回调到主线程；失败删文件。
     * 下载后校验：① 体积与 Content-Length 或 size 字段相符（都没给则跳过）；② SHA-256 与 sha256 字段相符。
     * 两个都过才交给 PackageInstaller 安装。
     */
    public static void downloadAndInstall(Context ctx, final UpdateInfo info, final DownloadCallback cb) {
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                File file = null;
                try {
                    // Each step throws on failure, which skips the rest and lands in the catch.
                    // Only a file that downloadApk returned can be deleted there.
                    file = downloadApk(appCtx, info, cb); // 内部已按进度回调
                    verifySha256(file, info.sha256);       // 防传输损坏/劫持
                    submitInstall(appCtx, file);           // PackageInstaller session
                    // 下载+提交成功，先告知「开始安装」，再在本线程轮询安装结果
                    post(new Runnable() { @Override public void run() { cb.onSubmitted(); } });
                    // Blocks this thread for up to 120 seconds. It reports only failures, so
                    // success produces no callback after onSubmitted.
                    waitInstallResult(file, cb);          // 失败回调 onFailed
                } catch (final Exception e) {
                    if (file != null) file.delete(); // 失败删残留文件
                    final String reason = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
                    post(new Runnable() { @Override public void run() { cb.onFailed(reason); } });
                }
            }
        }).start();
    }

    // 用户主动取消标志
    private static volatile boolean sCancelled = false;

    /** 取消正在进行的下载（线程会在下一个循环里抛异常停下） */
    public static void cancelDownload() { sCancelled = true; }

    /** 下载 APK 到外部存储，按进度回调；成功返回文件，失败/取消抛异常（不删文件） */
    private static File downloadApk(Context ctx, UpdateInfo info, final DownloadCallback cb) throws Exception {
        // The flag is reset at the start of every download, so a cancelDownload call made before a
        // download starts does not stop it.
        sCancelled = false;
        // 存到 ExternalFilesDir 下的 updates/
        File dir = new File(ctx.getExternalFilesDir(null), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("建下载目录失败");
        // The file name is built from the remote versionName.
        File file = new File(dir, "valrovan-fenshen-" + info.versionName + "-release.apk");
        File parent = file.getCanonicalFile().getParentFile();
        // The canonical parent must be the updates directory itself. For example, versionName
        // "1.0/beta" gives a parent directory named after the prefix plus "1.0", which does not
        // match, so it is rejected.
        if (parent == null || !parent.equals(dir.getCanonicalFile()))
            throw new Exception("版本名不能用作文件名：" + info.versionName);
        // Any leftover file for the same version is removed before writing.
        if (file.exists()) file.delete();

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(info.apkUrl);
            // 硬规则：再校验一次域名（安全防线，不信任 version.json 里的地址）
            if (!"updates.example".equals(url.getHost()))
                throw new Exception("apkUrl 不是 updates.example 的地址，不下载");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS); // 8s
            conn.setReadTimeout(READ_TIMEOUT_MS);       // 10s
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("下载失败，服务器返回 " + code);

            // This is -1 when the server sends no Content-Length. If both it and the size field
            // are 0 or less, no progress is posted and the length check is skipped.
            long total = conn.getContentLengthLong();
            if (total <= 0) total = info.size; // 服务器没给就用 version.json 的 size

            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buf = new byte[65536]; // 64KB
            long done = 0;
            int n;
            int lastPct = -1;
            while ((n = in.read(buf)) > 0) {
                // The flag is checked only after a read returns, so a cancel during a stalled read
                // waits for data or the read timeout.
                if (sCancelled) throw new Exception("已取消下载");
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // For example, 3 MB done out of 12 MB gives 25. The cap holds progress at 100
                    // if more bytes arrive than expected, and a post is made only when the integer
                    // percent changes.
                    final int pct = (int) Math.min(100, done * 100 / total);
                    if (pct != lastPct) {
                        lastPct = pct;
                        post(new Runnable() { @Override public void run() { cb.onProgress(pct); } });
                    }
                }
            }
            out.flush();

            // 体积校验：知道总大小就要和收到的一致（防半截文件）
            if (total > 0 && done != total)
                throw new Exception("下载不完整（" + done + "/" + total + " 字节）");
            return file;
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored) {} }
            if (out != null) { try { out.close(); } catch (Exception ignored) {} }
            if (conn != null) conn.disconnect();
        }
    }

    /** 校验下载文件的 SHA-256，不符抛异常。null/空 = 跳过（兼容没填 sha256 的情况） */
    private static void verifySha256(File file, String expected) throws Exception {
        if (expected == null || expected.isEmpty()) return; // 没填就不校验
        // The file is read in 64 KB chunks, so memory use does not grow with the APK size.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored) {} }
        }
        byte[] h = md.digest();
        StringBuilder sb = new StringBuilder();
        // Builds lowercase hex, two digits per byte. The comparison ignores case and any
        // surrounding whitespace in the expected value.
        for (byte b : h) sb.append(String.format("%02x", b & 0xff));
        if (!sb.toString().equalsIgnoreCase(expected.trim()))
            throw new Exception("下载的文件 SHA-256 对不上，已删掉，请重试");
    }

    /** 用 PackageInstaller session 提交安装（走 InstallStatusReceiver 拿结果） */
    private static void submitInstall(Context ctx, File file) throws Exception {
        PackageInstaller inst = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session exists from this point on, so the finally block below can abandon it if
        // anything fails before the commit.
        int sid = inst.createSession(p);
        boolean committed = false;
        PackageInstaller.Session session = null;
        OutputStream out = null;
        InputStream fin = null;
        try {
            session = inst.openSession(sid);
            // Writes the whole APK as one entry named after the file, starting at offset 0, with
            // its length declared up front.
            out = session.openWrite(file.getName(), 0, file.length());
            fin = new FileInputStream(file);
            byte[] buf = new byte[65536]; // 64KB
            int n;
            while ((n = fin.read(buf)) > 0) out.write(buf, 0, n);
            // fsync flushes the staged bytes to the session before the stream is closed and the
            // session committed.
            session.fsync(out);
            try { fin.close(); } catch (Exception ignored) {}
            fin = null;
            try { out.close(); } catch (Exception ignored) {}
            out = null;

            // 安装结果由系统广播给 InstallStatusReceiver
            Intent cb = new Intent(ctx, InstallStatusReceiver.class);
            cb.setAction(InstallStatusReceiver.ACTION_INSTALL_STATUS);
            cb.putExtra(InstallStatusReceiver.EXTRA_SESSION_ID, sid);
            // The mutable flag lets the installer add its status extras to the broadcast. Using
            // the session id as the request code keeps one PendingIntent per session.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, sid, cb, flags);
            // 提交前清掉本 session 的旧状态，后面轮询能区分「没回调」和「回调了成功」
            InstallStatusReceiver.clear(sid);
            session.commit(pi.getIntentSender());
            committed = true;
        } finally {
            if (fin != null) { try { fin.close(); } catch (Exception ignored) {} }
            if (out != null) { try { out.close(); } catch (Exception ignored) {} }
            if (session != null) { try { session.close(); } catch (Exception ignored) {} }
            // A session that was never committed is abandoned, so its staged data goes too.
            if (!committed) { try { inst.abandonSession(sid); } catch (Exception ignored) {} }
        }
        // The id is recorded only after a successful commit, and waitInstallResult reads it next
        // on the same thread.
        sLastSessionId = sid;
    }

    // 最近一次提交的安装 session id（commit 后记录，轮询用）
    private static volatile int sLastSessionId = -1;

    /** 在下载线程里轮询本 session 的安装结果（结果由 InstallStatusReceiver 记录）。
     *  跑在同一个 bg 线程，不新起线程。 */
    private static void waitInstallResult(File file, final DownloadCallback cb) {
        int sid = sLastSessionId;
        // A value of -1 means no session has been committed, so there is nothing to wait for.
        if (sid < 0) return;
        long deadline = System.currentTimeMillis() + 120_000; // 120s 超时（慢网/弹框等待）
        while (System.currentTimeMillis() < deadline) {
            Integer status = InstallStatusReceiver.statusOf(sid);
            // Null means the receiver has recorded nothing for this session yet. Any recorded
            // status other than STATUS_SUCCESS is reported through onFailed, using the receiver's
            // message or else the numeric code.
            if (status != null) {
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    return; // 安装成功
                }
                final String msg = InstallStatusReceiver.messageOf(sid);
                final String reason = "安装失败："
                        + (msg == null || msg.isEmpty() ? "状态码 " + status : msg);
                post(new Runnable() { @Override public void run() { cb.onFailed(reason); } });
                return;
            }
            // Polls every 250 ms, about 480 times over 120 seconds. An interrupt or the deadline
            // ends the wait without any callback.
            try { Thread.sleep(250); } catch (InterruptedException e) { return; }
        }
        // 120s 还没结果，就此放弃
    }
}
