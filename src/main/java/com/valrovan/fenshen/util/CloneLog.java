/*
 * Keeps a line-per-entry log file in the app's files directory: log appends, tail reads back the
 * newest entries, and clear deletes the file. All three lock on the class, so within the process a
 * tail never sees a half-written line.
 */
package com.valrovan.fenshen.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 安装 / 启动日志：一行一条，存在应用 files 目录里，重启后还在（出问题时让用户发来）。
 * 主线程和后台线程都会写，所以三个方法都加锁。
 */
public final class CloneLog {

    private static final String FILE_NAME = "clone_log.txt";

    private CloneLog() {
    }

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    /** 追加一行：时间 [tag] msg。写失败不影响调用方。 */
    public static synchronized void log(Context ctx, String tag, String msg) {
        // The stamp has no year and uses the device locale; a new formatter is made on each call.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Line breaks inside a message would split one entry over several lines of the tail.
        String line = time + " [" + tag + "] " + String.valueOf(msg).replace('\n', ' ') + "\n";
        FileOutputStream out = null;
        try {
            // Opened in append mode so earlier entries are kept; the file is created on the first
            // write.
            out = new FileOutputStream(file(ctx), true);
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) { }
        }
    }

    /** 最近 n 条，用换行连起来；没有日志返回 ""。 */
    public static synchronized String tail(Context ctx, int n) {
        File f = file(ctx);
        if (!f.isFile()) return "";
        try {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            return String.join("\n", lines.subList(Math.max(0, lines.size() - n), lines.size()));
        } catch (Exception e) {
            return "";
        }
    }

    /** 清空日志。 */
    public static synchronized void clear(Context ctx) {
        file(ctx).delete();
    }
}
