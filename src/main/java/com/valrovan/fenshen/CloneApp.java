/*
 * Starts BlackBoxCore in two stages across the Application lifecycle and exposes a CloneStore and
 * a VirtualEngine through static getters. attachBaseContext runs first and records any failure in
 * engineError. onCreate skips doCreate if that happened, otherwise it runs doCreate and the
 * adapter's init. Each failure path installs a StubVirtualEngine and keeps a reason string, so
 * getVirtualEngine is non-null once onCreate has finished.
 */
package com.valrovan.fenshen;

import android.app.Application;
import android.content.Context;

import com.valrovan.fenshen.modeb.BlackBoxAdapter;
import com.valrovan.fenshen.modeb.StubVirtualEngine;
import com.valrovan.fenshen.modeb.VirtualEngine;
import com.valrovan.fenshen.store.CloneStore;

import top.niunaijun.blackbox.BlackBoxCore;
import top.niunaijun.blackbox.app.configuration.ClientConfiguration;

/**
 * 全局 Application。负责：
 *   1. 在 attachBaseContext 时接入 BlackBoxCore；
 *   2. 持有 CloneStore 与虚拟引擎的单例。
 */
public class CloneApp extends Application {

    private static CloneStore cloneStore;
    private static VirtualEngine virtualEngine;
    /** 非空表示 Bcore 初始化失败。 */
    private static String engineError;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Throwable is caught so that even errors such as missing classes leave the app running
        // with a recorded reason.
        try {
            BlackBoxCore.get().doAttachBaseContext(base, new ClientConfiguration() {
                @Override
                public String getHostPackageName() {
                    return "com.valrovan.fenshen";
                }
            });
        } catch (Throwable t) {
            engineError = "doAttachBaseContext 失败：" + t;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before engine setup, so the store exists even when the engine fails.
        cloneStore = new CloneStore(this);
        if (engineError == null) {
            try {
                BlackBoxCore.get().doCreate();
                BlackBoxAdapter adapter = BlackBoxAdapter.create();
                // A null result from create is reported as the engine classes being absent from
                // the classpath.
                if (adapter != null && adapter.init(this)) {
                    virtualEngine = adapter;
                } else {
                    // 初始化失败时保留具体原因
                    engineError = adapter == null ? "Bcore 类不在 classpath"
                            : "BlackBoxAdapter.init 失败：" + adapter.lastError;
                    virtualEngine = new StubVirtualEngine();
                }
            } catch (Throwable t) {
                engineError = "doCreate 失败：" + t;
                virtualEngine = new StubVirtualEngine();
            }
        } else {
            virtualEngine = new StubVirtualEngine();
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static CloneStore getCloneStore() {
        return cloneStore;
    }

    public static VirtualEngine getVirtualEngine() {
        return virtualEngine;
    }

    /** 非空表示 Bcore 初始化失败。*/
    public static String getEngineError() {
        return engineError;
    }
}
