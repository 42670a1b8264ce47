/*
 * Shadows PackageInstaller.Session so that a commit only stores its status receiver. The test then
 * calls answer to deliver a chosen status and message, so it can drive both the success and the
 * failure paths.
 */
package com.valrovan.fenshen;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The system's part of a PackageInstaller session: commit only keeps the status receiver (Robolectric's
 * own would answer at once with no status), and the test answers with a status of its choice.
 */
@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {

    /**
     * Volatile so a commit made on another thread is seen by the test's polling.
     */
    private static volatile IntentSender committed;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }

    /** Waits for the app to commit a session. */
    static void awaitCommit() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return committed != null;
            }
        });
    }

    /** Waits for the app to commit a session, then sends it the status and message. */
    static void answer(int status, String message) throws Exception {
        awaitCommit();
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        IntentSender sender = committed;
        // Cleared before sending, so a later awaitCommit waits for the next session's commit.
        committed = null;
        // The result Intent is filled into the sender with code 0, the way the system reports an
        // install status.
        sender.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    }
}
