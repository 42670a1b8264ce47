package com.valrovan.fenshen.modea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 工作资料安装的【状态回调】接收器。
 *
 * 接住 PackageInstaller 会话提交后的结果广播，按 sessionId 记录到 STATUS / MESSAGE，
 * 安装方通过 statusOf / messageOf 轮询。需要用户确认时直接拉起系统给的确认页。
 */
public class InstallStatusReceiver extends BroadcastReceiver {

    /** 安装结果回调广播的 action。 */
    public static final String ACTION_INSTALL_STATUS = "com.valrovan.fenshen.INSTALL_STATUS";
    /** intent extra 键：哪个 session 的回调。 */
    public static final String EXTRA_SESSION_ID = "sessionId";

    /** sessionId -> PackageInstaller.STATUS_* */
    private static final ConcurrentHashMap<Integer, Integer> STATUS = new ConcurrentHashMap<>();
    /** sessionId -> 系统给的状态说明 */
    private static final ConcurrentHashMap<Integer, String> MESSAGE = new ConcurrentHashMap<>();

    /** 清掉某个会话的状态（开始新一次安装前调用，避免读到旧值）。 */
    public static void clear(int sessionId) {
        // Both maps are cleared together, so an old message cannot be paired with a new status.
        STATUS.remove(sessionId);
        MESSAGE.remove(sessionId);
    }

    /** 该会话的安装状态（null 表示还没收到）。 */
    public static Integer statusOf(int sessionId) {
        return STATUS.get(sessionId);
    }

    /** 该会话的状态说明（可能为 null）。 */
    public static String messageOf(int sessionId) {
        return MESSAGE.get(sessionId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // -1 marks a broadcast with no session id; such results are never recorded below.
        int sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1);
        // A missing status counts as failure, so a result without a status still ends the caller's
        // poll.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        // Pending user action is not a final result and is never stored. statusOf stays null, and
        // the poller keeps waiting for a final status or its timeout.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 需要用户确认：启动系统安装确认页。
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver's context has no activity task, so the confirmation page needs
                // NEW_TASK to start.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception ignored) {
                    // 启动失败则忽略；由上层轮询超时兜底。
                }
            }
            return;
        }

        if (sessionId >= 0) {
            // A null message leaves any earlier entry in place. clear() before commit keeps that
            // entry from being stale. The message is stored before the status, so a poller that
            // sees the status also finds its message.
            if (message != null) {
                MESSAGE.put(sessionId, message);
            }
            STATUS.put(sessionId, status);
        }
    }
}
