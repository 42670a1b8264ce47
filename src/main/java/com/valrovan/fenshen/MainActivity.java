/*
 * Shows the saved clone entries and lets the user add, launch, repair, convert and delete them in
 * two modes: a work-profile mode driven through WorkProfileManager, and a virtual mode that
 * installs into the VirtualEngine under a per-clone user id taken from CloneStore. refresh() is
 * the hub: it reloads the entries, sorts work-profile entries into the unusable and broken sets
 * that CloneAdapter also holds, and rewrites both status rows, and most actions end by calling it.
 * Slow steps (engine installs, work-profile installs, file imports, launch polling) run on plain
 * threads and post their results back with runOnUiThread, checking isFinishing first. Creating a
 * work profile is asynchronous, so the app or entry to install is kept in a pending pair and
 * resumed in onActivityResult.
 */
package com.valrovan.fenshen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovan.fenshen.modea.WorkProfileManager;
import com.valrovan.fenshen.modeb.BlackBoxAdapter;
import com.valrovan.fenshen.modeb.VirtualEngine;
import com.valrovan.fenshen.model.CloneEntry;
import com.valrovan.fenshen.store.CloneStore;
import com.valrovan.fenshen.update.UpdateChecker;
import com.valrovan.fenshen.util.CloneLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds no state across recreation: every field is rebuilt from CloneStore, WorkProfileManager and
 * the engine by refresh().
 */
public class MainActivity extends Activity {

    /**
     * These request codes stay distinct from WorkProfileManager.REQUEST_CREATE_WORK_PROFILE, which
     * onActivityResult treats as the profile-creation result.
     */
    private static final int REQUEST_IMPORT_APK = 2001;
    private static final int REQUEST_IMPORT_ARCHIVE = 2002;
    private static final int REQUEST_IMPORT_SPLIT_DIR = 2003;

    /**
     * SharedPreferences file and key that record whether the all-files-access explanation has been
     * shown; once the key is true the first-run dialog never appears again.
     */
    private static final String PREFS_ONBOARD = "valrovan_fenshen_onboard";
    private static final String KEY_FILES_ACCESS_ONBOARDED = "files_access_onboarded";

    /**
     * Shared CloneStore taken from CloneApp; every add, update and remove in this screen goes
     * through it, and refresh() rereads it.
     */
    private CloneStore store;
    /**
     * Mirrors the list handed to the adapter; click and long-click positions index into it, so it
     * must be replaced at the same time as adapter.setEntries, which refresh() does.
     */
    private List<CloneEntry> shown = new ArrayList<CloneEntry>();
    /**
     * Receives brokenWorkIds and unusableWorkIds by reference at construction, so its badges
     * follow whatever refresh() writes into those sets.
     */
    private CloneAdapter adapter;
    /**
     * Status rows for the work profile and the engine, rewritten on each refresh().
     */
    private TextView statusWpView;
    private TextView statusEngineView;
    private TextView statusEngineDetailView;
    /**
     * Its label is set by refresh() from the work-profile state; a click always goes to
     * setupWorkProfile, which decides what to do.
     */
    private Button wpBtn;
    /**
     * The pending pair set just before a work profile is created: the app to install and, when
     * repairing, the existing entry (null means a new entry). onActivityResult or setupWorkProfile
     * reads and clears both together.
     */
    private ApplicationInfo pendingWorkCloneApp;
    private CloneEntry pendingWorkCloneEntry;
    /**
     * Ids of work-profile entries whose install could not be confirmed; the adapter holds this
     * same instance, so refresh() clears and refills it and never reassigns it.
     */
    private HashSet<String> brokenWorkIds = new HashSet<String>();
    /** 工作资料模式分身里，这台设备上用不了的（没有工作资料且系统不让加）——引导转成虚拟引擎分身。 */
    private HashSet<String> unusableWorkIds = new HashSet<String>();
    /** 当前设备是不是真用不了工作资料（没资料且系统不让加）。这台机子上别引导去建资料。 */
    private boolean wpUnavailable;
    /**
     * True while an update dialog is on screen; it makes showUpdateDialog drop a second offer, for
     * example when the automatic and the manual check both find a new version.
     */
    private boolean updateDialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the store and views must exist before the adapter is built, and
        // refresh() needs the adapter and wpBtn, so listeners and lookups come first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Taken from the application object, so this activity and any other user of CloneApp work
        // on the same store.
        store = CloneApp.getCloneStore();

        statusWpView = findViewById(R.id.status_wp);
        statusEngineView = findViewById(R.id.status_engine);
        statusEngineDetailView = findViewById(R.id.status_engine_detail);

        ListView listView = findViewById(R.id.clone_list);
        // The adapter gets the live id sets and the engine, letting it mark each row without
        // asking this activity again.
        adapter = new CloneAdapter(this, brokenWorkIds, unusableWorkIds, CloneApp.getVirtualEngine());
        listView.setAdapter(adapter);
        // The empty view shows while the store has no entries.
        listView.setEmptyView(findViewById(R.id.empty_view));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes shown, which refresh() keeps in step with what the adapter
                // displays.
                launchClone(shown.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showCloneMenu(shown.get(position));
                // Returning true consumes the long press so the normal item click does not also
                // launch the clone.
                return true;
            }
        });

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        wpBtn = findViewById(R.id.btn_work_profile);
        wpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupWorkProfile();
            }
        });

        findViewById(R.id.btn_check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdateManual();
            }
        });

        // refresh() runs before the first-run check so the status rows and wpUnavailable are set
        // before any dialog covers them.
        refresh();
        // Runs on every onCreate, but returns early unless this is the first time on Android 11 or
        // newer with a connected engine lacking all-files access.
        maybeShowFirstRunPermission();

        // 启动时静默检查一次，有新版再弹框
        UpdateChecker.checkAuto(this, new UpdateChecker.CheckCallback() {
            @Override
            public void onUpdateAvailable(UpdateChecker.UpdateInfo info) {
                // The check answers asynchronously; if the activity is already closing, building a
                // dialog on it would fail, so the result is dropped.
                if (isFinishing()) return;
                showUpdateDialog(info);
            }

            @Override
            public void onUpToDate(String latestVersion) {
                // 静默：已是最新不打扰。手动检查才提示。
            }

            @Override
            public void onCheckFailed(String reason) {
                // 静默。
            }
        });
    }

    /** 重读分身列表，更新工作资料和虚拟引擎两个状态行。 */
    private void refresh() {
        // Takes a fresh list from the store each time; entries changed in place elsewhere (for
        // example by convertWorkCloneToVirtual) show up here.
        shown = store.all();

        // 先看工作资料状态：没有资料且系统不让加，就算这台设备用不了工作资料。
        WorkProfileManager.WorkProfileState ws = WorkProfileManager.getWorkProfileState(this);
        // A device counts as unable to use work profiles only when no profile exists and creation
        // is not allowed; an OTHER profile does not make it unavailable.
        wpUnavailable = (ws == WorkProfileManager.WorkProfileState.NONE
                && !WorkProfileManager.isWorkProfileCreationAllowed(this));

        // 这台设备用不了工作资料：隐藏工作资料卡片。
        View wpCard = findViewById(R.id.card_work_profile);
        // The card lookup may return null on a layout without it, so it is checked before use.
        if (wpCard != null) wpCard.setVisibility(wpUnavailable ? View.GONE : View.VISIBLE);

        // 重新核对工作资料模式的分身——没法再加资料时整组算"当前不可用"（不查，反正用不了）；
        // 资料在但分身校验失败的，给"安装异常"集合。两种都别误报成"安装异常"。
        brokenWorkIds.clear();
        // Both sets are emptied before the loop so entries deleted since the last refresh do not
        // keep stale marks.
        unusableWorkIds.clear();
        for (CloneEntry e : shown) {
            // Virtual entries are never checked here; only work-profile entries get either mark.
            if (!CloneEntry.MODE_WORK_PROFILE.equals(e.mode)) continue;
            // When the profile is unavailable every work-profile entry goes to the unusable set
            // without the install check, so none of them is marked broken as well.
            if (wpUnavailable) {
                unusableWorkIds.add(e.id);
                continue;
            }
            // An entry is good only when the profile is ours and the package is installed inside
            // it; under OTHER or NONE it is always broken.
            boolean ok = (ws == WorkProfileManager.WorkProfileState.OURS)
                    && WorkProfileManager.isInstalledInWorkProfile(this, e.targetPackage);
            // The store is written only when the flag actually changes, so a refresh with nothing
            // new does no writes.
            if (e.workInstallVerified != ok) {
                e.workInstallVerified = ok;
                store.update(e);
            }
            // Broken entries are the ones long-press offers "repair install" for.
            if (!ok) brokenWorkIds.add(e.id);
        }
        // setEntries and notifyDataSetChanged come after both sets are filled so the redraw sees
        // the final marks.
        adapter.setEntries(shown);
        adapter.notifyDataSetChanged();

        // The button label follows the state: "created" when ours, "see explanation" when another
        // app owns the profile, "create" otherwise.
        if (ws == WorkProfileManager.WorkProfileState.OURS) {
            statusWpView.setText("已创建");
            wpBtn.setText("已创建");
        } else if (ws == WorkProfileManager.WorkProfileState.OTHER) {
            statusWpView.setText("其他资料");
            wpBtn.setText("查看说明");
        } else {
            statusWpView.setText("未创建");
            wpBtn.setText("创建工作资料");
        }

        VirtualEngine engine = CloneApp.getVirtualEngine();
        String engineErr = CloneApp.getEngineError();
        // The engine line only reports connection; engineErr is shown when the engine is not
        // available and has an error to report.
        if (engine.isAvailable()) {
            statusEngineView.setText("NewBlackbox 已接入");
            // All-files access exists only from Android 11 (API R); below that the detail line
            // never offers the settings link.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !engine.hasAllFilesAccess()) {
                statusEngineDetailView.setText("无限多开 · 每分身独立 ID · 未授所有文件访问权限，点这里去开启");
                statusEngineDetailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAllFilesAccessSettings();
                    }
                });
            } else {
                statusEngineDetailView.setText("无限多开 · 每分身独立 ID");
                // refresh() runs many times on the same view, so the click listener set in the
                // other branch is cleared here.
                statusEngineDetailView.setOnClickListener(null);
            }
        } else {
            statusEngineView.setText("NewBlackbox 未接入");
            statusEngineDetailView.setText(engineErr != null
                    ? "异常：" + engineErr
                    : "虚拟分身暂不可用");
            // Cleared for the same reason: a listener left from an earlier refresh would open
            // settings while the engine is down.
            statusEngineDetailView.setOnClickListener(null);
        }
    }

    /** 跳到本应用的"所有文件访问权限"设置页。 */
    private void openAllFilesAccessSettings() {
        // Opens the per-app all-files-access screen by passing this package as a package: URI; if
        // no activity handles it the catch tells the user where to go by hand.
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            Toast.makeText(this, "打不开设置页，请到系统设置里给大明分身开“所有文件访问权限”", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 首次启动（Android 11+ 且已接入虚拟引擎）：解释 + 引导开“所有文件访问权限”。
     * 只弹一次；之后再启动不再骚扰。
     */
    private void maybeShowFirstRunPermission() {
        // All-files access is a permission from Android 11 (API R); older versions have nothing to
        // ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        VirtualEngine eng = CloneApp.getVirtualEngine();
        if (eng == null || !eng.isAvailable()) return;          // 引擎没接入，说也没用
        if (eng.hasAllFilesAccess()) return;                    // 已经开了，不用问
        SharedPreferences prefs = getSharedPreferences(PREFS_ONBOARD, MODE_PRIVATE);
        // After the key is set, later launches return here even if the user never granted access.
        if (prefs.getBoolean(KEY_FILES_ACCESS_ONBOARDED, false)) return; // 问过了不骚扰
        // The flag is written before the dialog shows, so dismissing it or leaving the app still
        // counts as asked.
        prefs.edit().putBoolean(KEY_FILES_ACCESS_ONBOARDED, true).apply();
        new AlertDialog.Builder(this)
                .setTitle("先开一个权限，分身才能启动")
                .setMessage("大明分身做分身要读应用的安装文件，系统要求先开“所有文件访问权限”。"
                        + "只开一次：点“去开启”，在设置里找到大明分身、把开关打开，回来就能直接用。"
                        + "以后启动分身不会再问你要这个权限。")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAllFilesAccessSettings();
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * 主资料已被别人建了工作资料，告诉用户一台机只能有一个，把选择权交给他：
     * 用虚拟引擎做分身，或者先删掉那个工作资料再回来建。
     * {@code app} 不为空时，选"改用虚拟引擎"就给选中的应用建虚拟分身；为空时（入口是"创建工作资料"按钮），
     * 按钮改成去选应用。
     */
    private void showOtherProfileDialog(final ApplicationInfo app) {
        // Reached from setupWorkProfile with null and from addClone or runWorkInstall with the
        // chosen app; the positive button uses app to decide between cloning it at once and
        // reopening the picker.
        new AlertDialog.Builder(this)
                .setTitle("已有其他工作资料")
                .setMessage("这台手机已有别的应用（或公司）建的工作资料，一台机只能有一个，本应用建不了自己的。"
                        + "想用分身可以改用虚拟引擎，或者先在系统设置里删掉那个工作资料再回来创建。")
                .setPositiveButton("改用虚拟引擎", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // addClone with MODE_VIRTUAL skips every work-profile check and goes
                        // straight to installAndLaunchVirtual.
                        if (app != null) addClone(app, CloneEntry.MODE_VIRTUAL);
                        else showAddDialog();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ===== Mode A：工作资料 =====

    private void setupWorkProfile() {
        // Decides by the current profile state: OURS only confirms, OTHER explains, NONE tries to
        // create one.
        WorkProfileManager.WorkProfileState ws = WorkProfileManager.getWorkProfileState(this);
        if (ws == WorkProfileManager.WorkProfileState.OURS) {
            Toast.makeText(this, "工作资料已创建（本应用管理）", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ws == WorkProfileManager.WorkProfileState.OTHER) {
            showOtherProfileDialog(null);
            return;
        }
        // 这台机子系统就不让加：别弹"创建工作资料"，直接说明原因。
        if (!WorkProfileManager.isWorkProfileCreationAllowed(this)) {
            // The pending pair is taken and cleared before the dialog, so a later profile-creation
            // result can no longer resume this install; the dialog itself offers the virtual route
            // for the same app or entry.
            ApplicationInfo pending = pendingWorkCloneApp;
            CloneEntry pendingEntry = pendingWorkCloneEntry;
            pendingWorkCloneApp = null;
            pendingWorkCloneEntry = null;
            showWorkProfileUnavailableDialog(pending, pendingEntry);
            return;
        }
        // A true result means creation was started, and onActivityResult handles its answer under
        // REQUEST_CREATE_WORK_PROFILE; only false is reported here.
        if (!WorkProfileManager.createWorkProfile(this)) {
            Toast.makeText(this, "这台手机不支持工作资料", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 这台机子根本建不了工作资料（系统不让加）：讲清是系统限制，给能走得通的办法。
     */
    private void showWorkProfileUnavailableDialog(final ApplicationInfo app, final CloneEntry entry) {
        // Its positive button prefers the app, then the entry's package, and falls back to the
        // picker when neither gives an installed app.
        new AlertDialog.Builder(this)
                .setTitle("工作资料建不了")
                .setMessage("系统没让加上工作资料——可能是这台机子的机型限制，或者私人空间占了位置，没法再加一个资料。"
                        + "工作资料模式的分身暂时做不了，不用反复试。\n\n"
                        + "可以这样办：\n"
                        + "① 改用虚拟引擎做分身（不用工作资料）；\n"
                        + "② 以后再试。")
                .setPositiveButton("改用虚拟引擎", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (app != null) {
                            addClone(app, CloneEntry.MODE_VIRTUAL);
                        } else if (entry != null) {
                            // The entry keeps only a package name, so it is resolved again; the
                            // app may have been uninstalled from the main profile since.
                            ApplicationInfo ai = appInfoOf(entry.targetPackage);
                            if (ai != null) addClone(ai, CloneEntry.MODE_VIRTUAL);
                            else showAddDialog();
                        } else {
                            showAddDialog();
                        }
                    }
                })
                .setNegativeButton("知道了", null)
                .show();
    }

    /**
     * Returns null when the package is not installed in this profile, which callers treat as "the
     * app is gone".
     */
    private ApplicationInfo appInfoOf(String pkg) {
        try {
            return getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ===== 检查更新 =====

    /** 手动点"检查更新"：每种结果都给提示。 */
    private void checkUpdateManual() {
        // Unlike the automatic check in onCreate, every outcome here is shown, including up to
        // date and failure.
        Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
        UpdateChecker.checkManual(this, new UpdateChecker.CheckCallback() {
            @Override
            public void onUpdateAvailable(UpdateChecker.UpdateInfo info) {
                if (isFinishing()) return;
                showUpdateDialog(info);
            }

            @Override
            public void onUpToDate(String latestVersion) {
                Toast.makeText(MainActivity.this, "已经是最新版本（" + latestVersion + "）", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCheckFailed(String reason) {
                Toast.makeText(MainActivity.this, "检查更新失败：" + reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 发现新版：弹框问要不要下载，同一时间只弹一个。 */
    private void showUpdateDialog(final UpdateChecker.UpdateInfo info) {
        // Drops a second offer while one dialog is open; the flag is reset only by the dismiss
        // listener.
        if (updateDialogShowing) return;
        updateDialogShowing = true;
        // An empty or missing changelog falls back to a generic line so the dialog never has a
        // blank message.
        String msg = (info.changelog != null && !info.changelog.isEmpty())
                ? info.changelog
                : "发布页有新版本。";
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + info.versionName)
                .setMessage(msg)
                .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpdateDownload(info);
                    }
                })
                .setNegativeButton("以后再说", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs for every way the dialog closes, so the next check can show a
                        // dialog again.
                        updateDialogShowing = false;
                    }
                })
                .show();
    }

    private void startUpdateDownload(final UpdateChecker.UpdateInfo info) {
        // A horizontal bar with max 100 matches the percent values passed to onProgress.
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        // Not cancelable, so back or an outside tap cannot hide it; only the cancel button closes
        // it.
        final AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("正在下载新版本")
                .setView(bar)
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself after the button; cancelDownload tells the
                        // checker to stop.
                        UpdateChecker.cancelDownload();
                    }
                })
                .show();
        UpdateChecker.downloadAndInstall(this, info, new UpdateChecker.DownloadCallback() {
            @Override
            public void onProgress(final int percent) {
                // The download callbacks may arrive on another thread, so each one posts to the UI
                // thread and first checks isFinishing.
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After cancel the dialog is gone and isShowing is false, so late progress
                        // is ignored rather than drawn on a dismissed dialog.
                        if (progress.isShowing()) bar.setProgress(percent);
                    }
                });
            }

            @Override
            public void onSubmitted() {
                // onSubmitted closes the progress dialog and tells the user to confirm in the
                // system installer.
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress.isShowing()) progress.dismiss();
                        Toast.makeText(MainActivity.this,
                                "正在安装，请在系统确认页点“安装”", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailed(final String reason) {
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the dialog is closed only if still showing, since the user
                        // may already have cancelled it.
                        if (progress.isShowing()) progress.dismiss();
                        Toast.makeText(MainActivity.this, "更新失败：" + reason, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two kinds of result arrive here: the work-profile creation screen, and the three
        // document pickers whose codes are defined above.
        super.onActivityResult(requestCode, resultCode, data);
        // 创建工作资料页的返回
        if (requestCode == WorkProfileManager.REQUEST_CREATE_WORK_PROFILE) {
            // Success needs both RESULT_OK and a fresh look showing the profile is ours, so an OK
            // without a usable profile goes to the else branch.
            if (resultCode == RESULT_OK
                    && WorkProfileManager.getWorkProfileState(this) == WorkProfileManager.WorkProfileState.OURS) {
                Toast.makeText(this, "工作资料已创建", Toast.LENGTH_SHORT).show();
                // With a pending app the install resumes at once; without one this branch falls
                // through to the refresh below.
                if (pendingWorkCloneApp != null) {
                    ApplicationInfo pending = pendingWorkCloneApp;
                    CloneEntry pendingEntry = pendingWorkCloneEntry;
                    pendingWorkCloneApp = null;
                    pendingWorkCloneEntry = null;
                    // refresh() runs before runWorkInstall so wpUnavailable and the entry sets
                    // already reflect the new profile.
                    refresh();
                    runWorkInstall(pending, pendingEntry);
                    return;
                }
            } else {
                // 用户取消了建资料页，或者没建上：清掉待装的分身。
                ApplicationInfo pending = pendingWorkCloneApp;
                // Both pending fields are cleared on failure too, so a later successful creation
                // cannot install something the user gave up on.
                CloneEntry pendingEntry = pendingWorkCloneEntry;
                pendingWorkCloneApp = null;
                pendingWorkCloneEntry = null;
                refresh();
                // RESULT_CANCELED is the user backing out; any other result is treated as the
                // system refusing and shows the dialog with the virtual-engine route.
                if (resultCode == RESULT_CANCELED) {
                    // 用户自己取消的：说一声就行，不是系统不让建。
                    Toast.makeText(this, "已取消创建工作资料", Toast.LENGTH_SHORT).show();
                } else {
                    // 没建上：讲清楚这台机子用不了，给能走得通的办法（改用虚拟引擎）。
                    showWorkProfileUnavailableDialog(pending, pendingEntry);
                }
            }
            // Reached after a success without a pending app and after either failure branch.
            refresh();
            return;
        }
        // Picker results need RESULT_OK and a data Uri; anything else, such as the user backing
        // out of the picker, is ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // The Uri is copied into a final local so the worker thread can use it.
        final Uri uri = data.getData();
        // Copying, unpacking and installing into the engine take time, so the import runs on a
        // worker thread. Its toasts and list updates are posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // requestCode is effectively final, so the worker can branch on it; an unknown
                // code simply does nothing.
                if (requestCode == REQUEST_IMPORT_APK) {
                    importSingleApk(uri);
                } else if (requestCode == REQUEST_IMPORT_ARCHIVE) {
                    importArchive(uri);
                } else if (requestCode == REQUEST_IMPORT_SPLIT_DIR) {
                    importSplitDir(uri);
                }
            }
        }).start();
    }

    /** 后台线程里弹 Toast：交给 UI 线程去弹。 */
    private void toast(final String msg) {
        // Safe to call from the import worker threads because the Toast is always built on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ===== 从本地文件导入 =====

    /** 导入对话框：选 APK / 分包压缩包 / 分包文件夹，都走 SAF 选文件。 */
    private void showImportDialog() {
        // Each choice starts a picker whose request code decides, in onActivityResult, which
        // import routine runs.
        new AlertDialog.Builder(this)
                .setTitle("从文件导入分身")
                .setItems(new String[]{"单个 APK 文件", "APKS / XAPK 压缩包", "分包 APK 文件夹（已解压）"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                    i.addCategory(Intent.CATEGORY_OPENABLE);
                                    // The APK MIME type limits the picker to package files.
                                    i.setType("application/vnd.android.package-archive");
                                    startActivityForResult(i, REQUEST_IMPORT_APK);
                                } else if (which == 1) {
                                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                    i.addCategory(Intent.CATEGORY_OPENABLE);
                                    // Any type is allowed for archives because .apks and .xapk
                                    // files are not matched by the package MIME type.
                                    i.setType("*/*");
                                    startActivityForResult(i, REQUEST_IMPORT_ARCHIVE);
                                } else {
                                    // A tree picker returns a folder Uri; importSplitDir then
                                    // lists its direct children.
                                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(i, REQUEST_IMPORT_SPLIT_DIR);
                                }
                            }
                        })
                .show();
    }

    /** 临时目录：分包安装要拿到文件路径，先把选中的文件拷进缓存。 */
    private File importDir() {
        // Files from every import go to the same cache folder, so a new file with the same name
        // replaces an older one.
        File d = new File(getCacheDir(), "import");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 把内容 Uri 拷进缓存目录（只用名字的最后一段，文件总落在导入目录里），返回本地文件。 */
    private File copyUriToFile(Uri uri, String fileName) throws Exception {
        // Only the last name segment is kept, so a name with path parts such as "a/b/c.apk" still
        // lands as c.apk inside the import folder.
        File out = new File(importDir(), new File(fileName).getName());
        ContentResolver cr = getContentResolver();
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            in = cr.openInputStream(uri);
            // openInputStream can return null for some providers, which is turned into an
            // exception the caller reports.
            if (in == null) throw new Exception("打不开文件");
            fos = new FileOutputStream(out);
            // Copies in 64 KiB chunks until read reports no more bytes.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
        } finally {
            // Both streams are closed in finally so a failed copy does not hold the file or
            // provider open; close errors are ignored.
            if (in != null) try { in.close(); } catch (Exception ignored) { }
            if (fos != null) try { fos.close(); } catch (Exception ignored) { }
        }
        return out;
    }

    /** 取 Uri 末段作文件名（去掉 / 和 : 前的部分），取不到就用 import.apk。 */
    private static String fileNameOf(Uri uri) {
        // Example: a last segment "primary:Download/app.apk" loses everything up to the slash and
        // gives "app.apk"; a segment with only a colon keeps what follows the last colon.
        String seg = uri.getLastPathSegment();
        // A null or empty segment falls back to "import.apk", so the copy always has a name.
        if (seg == null || seg.isEmpty()) return "import.apk";
        int slash = seg.lastIndexOf('/');
        if (slash >= 0) seg = seg.substring(slash + 1);
        int colon = seg.lastIndexOf(':');
        if (colon >= 0) seg = seg.substring(colon + 1);
        return seg;
    }

    /** 从 APK 文件读出包名和显示名；读不到包名返回 null。 */
    private String[] packageAndLabelOf(File apk) {
        PackageManager pm = getPackageManager();
        // Reads the package from the archive file without installing it; null means the file could
        // not be parsed as an APK.
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (pi == null || pi.packageName == null) return null;
        String pkg = pi.packageName;
        String name = pkg;
        try {
            if (pi.applicationInfo != null) {
                // Pointing sourceDir and publicSourceDir at the file lets loadLabel read the label
                // from the archive's own resources.
                pi.applicationInfo.sourceDir = apk.getAbsolutePath();
                pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
                CharSequence lab = pi.applicationInfo.loadLabel(pm);
                // If loading the label fails or gives nothing, the package name stays as the
                // display name.
                if (lab != null) name = String.valueOf(lab);
            }
        } catch (Exception ignored) { }
        return new String[]{pkg, name};
    }

    /** 把一组 APK 文件作为「建虚拟引擎分身」的来源装进去。 */
    private void addVirtualCloneFromFiles(final String pkg, final String name, List<File> files) {
        // Called on the import worker thread; only the final record and launch run on the UI
        // thread.
        VirtualEngine engine = CloneApp.getVirtualEngine();
        if (!engine.isAvailable()) {
            toast("虚拟引擎未接入，装不了");
            return;
        }
        // The user id is taken before installing so the engine install and the saved entry use the
        // same number.
        final int userId = store.nextVirtualUserId();
        final boolean ok;
        // More than one file means split APKs, which are installed together; a single file goes
        // through installApk.
        if (files.size() > 1) {
            ok = engine.installSplitApks(files, userId);
        } else {
            ok = engine.installApk(files.get(0), userId);
        }
        // The failure reason is read on this worker thread right after the failing call.
        final String err = ok ? null : engineFailMsg();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity is closing nothing is recorded, even when the install succeeded.
                if (isFinishing()) return;
                if (!ok) {
                    // 带上引擎给的失败原因。
                    Toast.makeText(MainActivity.this, "虚拟引擎安装失败：" + err, Toast.LENGTH_LONG).show();
                    refresh();
                    return;
                }
                // The clone number is the count of existing entries for the package plus one: with
                // two entries already saved the new one is named "(分身3)".
                String display = name + "（分身" + (store.findByPackage(pkg).size() + 1) + "）";
                CloneEntry entry = CloneEntry.create(pkg, display, CloneEntry.MODE_VIRTUAL, userId);
                store.add(entry);
                Toast.makeText(MainActivity.this, "分身已装好", Toast.LENGTH_SHORT).show();
                refresh();
                // A new entry is launched at once, which also runs the split self-check in
                // launchVirtualClone.
                launchVirtualClone(entry);
            }
        });
    }

    /**
     * 引擎最近一次失败的原因——优先取 BlackBoxAdapter.lastError，
     * 没有就退到接入异常，都没有才说"未知原因"。
     */
    private String engineFailMsg() {
        // The engine-specific reason is only available when the engine is a BlackBoxAdapter; any
        // other engine falls back to the connection error.
        VirtualEngine engine = CloneApp.getVirtualEngine();
        if (engine instanceof BlackBoxAdapter) {
            String reason = ((BlackBoxAdapter) engine).lastError;
            if (reason != null && !reason.isEmpty()) return reason;
        }
        String engineError = CloneApp.getEngineError();
        return engineError != null ? engineError : "未知原因";
    }

    /** 单个 APK 文件 → 建一条虚拟引擎分身。 */
    private void importSingleApk(Uri uri) {
        // Runs on the worker thread from onActivityResult; every message goes through toast() for
        // that reason.
        try {
            File f = copyUriToFile(uri, fileNameOf(uri));
            String[] pl = packageAndLabelOf(f);
            if (pl == null) {
                toast("读不到这个 APK 的包名");
                return;
            }
            List<File> one = new ArrayList<File>();
            one.add(f);
            // A one-element list makes addVirtualCloneFromFiles take the single-APK install path.
            addVirtualCloneFromFiles(pl[0], pl[1], one);
        } catch (Exception e) {
            toast("导入失败：" + e);
        }
    }

    /** APKS / XAPK 压缩包 → 解开里面的 APK 当分包装。 */
    private void importArchive(Uri uri) {
        // The archive is copied to the cache first because ZipInputStream reads it here from a
        // local file.
        try {
            File archive = copyUriToFile(uri, fileNameOf(uri));
            List<File> files = new ArrayList<File>();
            ZipInputStream zis = null;
            try {
                zis = new ZipInputStream(new FileInputStream(archive));
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String name = ze.getName();
                    // Only non-directory entries ending in .apk are kept, and any name containing
                    // ".." is skipped before it can form a path.
                    if (ze.isDirectory() || !name.toLowerCase().endsWith(".apk") || name.contains("..")) continue;
                    // Folders inside the archive are dropped; only the file name is used under the
                    // import folder.
                    String base = name.substring(name.lastIndexOf('/') + 1);
                    File out = new File(importDir(), base);
                    // zis.read returns the bytes of the current entry only and stops at its end,
                    // so each loop copies one APK.
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                    } finally {
                        // Each output file is closed per entry, even if copying that entry fails.
                        fos.close();
                    }
                    files.add(out);
                }
            } finally {
                if (zis != null) try { zis.close(); } catch (Exception ignored) { }
            }
            // An archive with no APK entries ends here without touching the engine.
            if (files.isEmpty()) {
                toast("压缩包里没有 APK");
                return;
            }
            // The package and label come from the base APK, found by name or size, while all files
            // are installed.
            String[] pl = packageAndLabelOf(pickBaseApk(files));
            if (pl == null) {
                toast("读不到 base APK 的包名");
                return;
            }
            addVirtualCloneFromFiles(pl[0], pl[1], files);
        } catch (Exception e) {
            toast("导入失败：" + e);
        }
    }

    /** 分包 APK 文件夹 → 把所选目录下直接包含的 APK 都收进来。 */
    private void importSplitDir(Uri treeUri) {
        try {
            // Lists only the direct children of the chosen folder; APKs in subfolders are not
            // collected.
            String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocId);
            ContentResolver cr = getContentResolver();
            // The projection order matters: column 0 is the document id and column 1 the display
            // name, which the loop reads by index.
            Cursor c = cr.query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null);
            List<File> files = new ArrayList<File>();
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String docId = c.getString(0);
                        String name = c.getString(1);
                        // Entries without a name or without the .apk suffix are skipped, so other
                        // files in the folder are ignored.
                        if (name == null || !name.toLowerCase().endsWith(".apk")) continue;
                        // The child Uri is built from the tree Uri so the folder permission
                        // granted by the picker covers reading it.
                        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                        files.add(copyUriToFile(docUri, name));
                    }
                } finally {
                    // The cursor is closed in finally even if a copy throws.
                    c.close();
                }
            }
            if (files.isEmpty()) {
                toast("这个文件夹里没有 APK");
                return;
            }
            String[] pl = packageAndLabelOf(pickBaseApk(files));
            if (pl == null) {
                toast("读不到 base APK 的包名");
                return;
            }
            addVirtualCloneFromFiles(pl[0], pl[1], files);
        } catch (Exception e) {
            toast("导入失败：" + e);
        }
    }

    /** 从分包文件列表里挑 base APK（叫 base.apk 的，没有就挑最大的），用它读包名和名字。 */
    private static File pickBaseApk(List<File> files) {
        // Example: for files "base.apk", "split_config.arm64_v8a.apk" the first is returned by
        // name; with names like "a.apk" (8 MB) and "b.apk" (1 MB), none matches, so the larger
        // "a.apk" is chosen.
        for (File f : files) {
            if ("base.apk".equalsIgnoreCase(f.getName())) return f;
        }
        // Callers check that the list is not empty first, so files.get(0) always exists here.
        File biggest = files.get(0);
        for (File f : files) {
            if (f.length() > biggest.length()) biggest = f;
        }
        return biggest;
    }

    /** 列出能启动的应用（有启动入口的那些），按名字排序。 */
    private List<ApplicationInfo> launchableApps() {
        PackageManager pm = getPackageManager();
        // Apps without a launch intent are left out, since a clone needs an entry activity to
        // start.
        List<ApplicationInfo> all = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo ai : all) {
            if (pm.getLaunchIntentForPackage(ai.packageName) != null) result.add(ai);
        }
        // Sorted by label with plain String comparison; labels are loaded again on each
        // comparison.
        Collections.sort(result, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo a, ApplicationInfo b) {
                return String.valueOf(a.loadLabel(getPackageManager()))
                        .compareTo(String.valueOf(b.loadLabel(getPackageManager())));
            }
        });
        return result;
    }

    /** 加分身：选应用；工作资料不可用的机型直接建虚拟引擎分身。 */
    private void showAddDialog() {
        // The labels array uses the same order as apps, so the dialog's which indexes straight
        // into apps.
        final List<ApplicationInfo> apps = launchableApps();
        String[] labels = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(getPackageManager()) + " (" + apps.get(i).packageName + ")";
        }
        // 资料可用才需要选模式；用不了的机型直接建虚拟引擎分身，别给人选不能用的 Mode A。
        new AlertDialog.Builder(this)
                .setTitle("选一个应用做分身")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // wpUnavailable comes from the last refresh(); when true the mode choice
                        // is skipped and a virtual clone is built directly.
                        if (wpUnavailable) {
                            installAndLaunchVirtual(apps.get(which));
                        } else {
                            showModeDialog(apps.get(which));
                        }
                    }
                })
                // 从文件导入：单 APK / 压缩包 / 文件夹都行。
                .setNeutralButton("从文件导入（APK/APKS/XAPK）", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The import route skips the installed-app list and the mode choice;
                        // imports always become virtual clones.
                        showImportDialog();
                    }
                })
                .show();
    }

    /** 选哪种模式：A 工作资料（首选） / B 虚拟引擎。 */
    private void showModeDialog(final ApplicationInfo app) {
        // The two items map by index: 0 is work profile, 1 is virtual.
        final String[] modes = new String[]{
                "Mode A：工作资料（首选，最难识别，每应用1个）",
                "Mode B：虚拟引擎（无限多开，需引擎接入）"
        };
        new AlertDialog.Builder(this)
                .setTitle(String.valueOf(app.loadLabel(getPackageManager())))
                .setItems(modes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addClone(app, which == 0 ? CloneEntry.MODE_WORK_PROFILE : CloneEntry.MODE_VIRTUAL);
                    }
                })
                .show();
    }

    /**
     * 添加分身。
     * A = 工作资料：每应用只能 1 个分身，没有工作资料就先建，建好后自动继续装。
     * B = 虚拟引擎（NewBlackbox）：可多开，每个分身同一包名不同 userId。
     */
    private void addClone(ApplicationInfo app, String mode) {
        List<CloneEntry> existing = store.findByPackage(app.packageName);
        // Work-profile mode refuses any package that already has an entry in either mode, keeping
        // at most one work-profile clone per app.
        if (CloneEntry.MODE_WORK_PROFILE.equals(mode) && !existing.isEmpty()) {
            Toast.makeText(this, "工作资料模式每应用只能 1 个分身，已有分身请用虚拟引擎", Toast.LENGTH_LONG).show();
            return;
        }
        if (CloneEntry.MODE_WORK_PROFILE.equals(mode)) {
            WorkProfileManager.WorkProfileState ws = WorkProfileManager.getWorkProfileState(this);
            if (ws == WorkProfileManager.WorkProfileState.OTHER) {
                // The dialog's virtual button reuses this same app.
                showOtherProfileDialog(app);
            } else if (ws == WorkProfileManager.WorkProfileState.NONE) {
                // 记下待装的应用，建好资料后自动继续装。
                pendingWorkCloneApp = app;
                // A null entry marks the pending install as a new clone rather than a repair.
                pendingWorkCloneEntry = null;
                Toast.makeText(this, "先创建工作资料，建好后自动安装这个分身", Toast.LENGTH_LONG).show();
                // setupWorkProfile may clear the pending pair again if the device does not allow a
                // profile, and then shows the unavailable dialog itself.
                setupWorkProfile();
            } else {
                // Reached only when the profile is already ours.
                runWorkInstall(app, null);
            }
        } else {
            installAndLaunchVirtual(app);
        }
    }

    /** 建虚拟引擎分身：后台装进引擎 → 记录 → 启动。失败弹窗说明原因并可重试。 */
    private void installAndLaunchVirtual(final ApplicationInfo app) {
        // The engine is checked before any dialog; when unavailable the reason is both logged and
        // shown, and nothing is stored.
        final VirtualEngine engine = CloneApp.getVirtualEngine();
        if (!engine.isAvailable()) {
            CloneLog.log(this, "安装", "虚拟引擎未接入，装不了 " + app.packageName + "：" + engineFailMsg());
            showSimpleFailedDialog("装不了分身", "虚拟引擎未接入（" + engineFailMsg() + "），装不了分身。");
            return;
        }
        final String displayName = String.valueOf(app.loadLabel(getPackageManager()));
        // 安装要时间，先给个进度框。
        final AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("正在安装分身")
                .setMessage("正在把“" + displayName + "”装进虚拟引擎（分包一次装完），请稍等……")
                .setCancelable(false)
                .create();
        // The progress dialog is not cancelable, so it stays until the worker posts its result.
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long t0 = System.currentTimeMillis();
                // The user id is taken on the worker thread; on failure no entry is stored for it.
                final int userId = store.nextVirtualUserId();
                final boolean ok = engine.installPackageAsUser(app.packageName, userId);
                // The failure reason is read straight after the failing call on the same thread,
                // before another engine call can replace it.
                final String err = ok ? null : engineFailMsg();
                long cost = System.currentTimeMillis() - t0;
                CloneLog.log(MainActivity.this, "安装", "装 " + app.packageName + " userId=" + userId
                        + " " + (ok ? "成功" : ("失败：" + err)) + "（" + cost + "ms）");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing the result is dropped without saving an
                        // entry.
                        if (isFinishing()) return;
                        progress.dismiss();
                        if (!ok) {
                            showInstallFailedVirtualDialog(app, err);
                            refresh();
                            return;
                        }
                        // Numbered like the file import: existing entries for the package plus
                        // one.
                        int n = store.findByPackage(app.packageName).size() + 1;
                        CloneEntry entry = CloneEntry.create(app.packageName,
                                displayName + "（分身" + n + "）", CloneEntry.MODE_VIRTUAL, userId);
                        store.add(entry);
                        refresh();
                        // Launching the new entry runs the same self-check and liveness wait as
                        // any later launch.
                        launchVirtualClone(entry);
                    }
                });
            }
        }).start();
    }

    /**
     * err may be null when no reason was found, which is shown as "unknown reason".
     */
    private void showInstallFailedVirtualDialog(final ApplicationInfo app, String err) {
        final String displayName = String.valueOf(app.loadLabel(getPackageManager()));
        new AlertDialog.Builder(this)
                .setTitle("分身没装好")
                .setMessage("“" + displayName + "”没装进虚拟引擎，没建分身记录。\n原因："
                        + (err == null ? "未知原因" : err)
                        + "\n\n点“再试一次”重新装一次。")
                .setPositiveButton("再试一次", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry runs the whole install again, including a new user id from the
                        // store.
                        installAndLaunchVirtual(app);
                    }
                })
                .setNegativeButton("知道了", null)
                .show();
    }

    private void showSimpleFailedDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * 启动虚拟引擎分身：弹进度框 → 后台自检分包、必要时重装 → 拉起后等它真跑起来（最多 10 秒）。
     * 起来了撤掉进度框；没起来弹失败原因。
     */
    private void launchVirtualClone(final CloneEntry e) {
        // The availability check runs before the dialog so an unconnected engine fails at once
        // instead of after a wait.
        final VirtualEngine engine = CloneApp.getVirtualEngine();
        if (!engine.isAvailable()) {
            CloneLog.log(this, "启动", e.displayName + " 引擎未接入：" + engineFailMsg());
            showLaunchFailedDialog(e, "虚拟引擎未接入（" + engineFailMsg() + "），暂不能启动。");
            return;
        }
        final AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("正在启动")
                .setMessage("正在启动“" + e.displayName + "”…")
                .setCancelable(false)
                .create();
        // The dialog is created then shown; setProgress later rewrites its message from the worker
        // thread via the UI thread.
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 先自检：主资料的分包数 vs 引擎里装的分包数。引擎里少了 = 上次没装全，删了重装一次再启动。
                int hostCount = hostSplitCount(e.targetPackage);
                // -1 means the package is not installed in the main profile. The launch stops here
                // only when the engine has no copy either: a clone imported from a file runs from
                // the engine's own copy, and with -1 no repair is attempted below.
                if (hostCount < 0 && !engine.isInstalled(e.targetPackage, e.virtualUserId)) {
                    // Fails only when the app is missing from both the main profile and the
                    // engine; an imported clone with an engine copy still launches.
                    failLaunch(progress, e, "主资料里没有这个应用了，做不了分身。");
                    return;
                }
                // A negative count means the engine could not report splits; the log shows it as
                // "not found" and no repair runs.
                int engineCount = engine.installedSplitCount(e.targetPackage, e.virtualUserId);
                CloneLog.log(MainActivity.this, "启动", "自检 " + e.displayName
                        + "：宿主分包 " + hostCount + " 个，引擎里 " + (engineCount < 0 ? "查不到" : (engineCount + " 个"))
                        + "，所有文件访问权限=" + (engine.hasAllFilesAccess() ? "已开" : "没开"));
                // Repair runs only when both counts are known and the engine has fewer: host 3
                // splits, engine 1 gives a repair; host -1 never does, since engineCount >= 0 is
                // already greater.
                if (engineCount >= 0 && engineCount < hostCount) {
                    setProgress(progress, "这个分身装得不全，正在自动修复（删了重装一次）…");
                    CloneLog.log(MainActivity.this, "修复", "自动修复 " + e.displayName + "：分包不全，删了重装");
                    // The old copy is removed first so the reinstall starts from nothing rather
                    // than adding to a partial install.
                    engine.uninstallPackage(e.targetPackage, e.virtualUserId);
                    long rt0 = System.currentTimeMillis();
                    // Reinstalled under the same user id, so the entry needs no change.
                    boolean reOk = engine.installPackageAsUser(e.targetPackage, e.virtualUserId);
                    String reErr = reOk ? null : engineFailMsg();
                    CloneLog.log(MainActivity.this, "修复", "重装 " + e.displayName + " "
                            + (reOk ? "成功" : ("失败：" + reErr))
                            + "（" + (System.currentTimeMillis() - rt0) + "ms）");
                    if (!reOk) {
                        failLaunch(progress, e, "这个分身装得不全，自动修复也没装上。原因："
                                + (reErr == null ? "未知原因" : reErr));
                        return;
                    }
                    setProgress(progress, "修复好了，正在启动“" + e.displayName + "”…");
                }
                boolean launched;
                try {
                    // Throwable is caught because an error thrown inside the engine would
                    // otherwise end this thread and leave the progress dialog up.
                    launched = engine.launchApp(e.targetPackage, e.virtualUserId);
                } catch (Throwable t) {
                    failLaunch(progress, e, "启动调用抛异常：" + t);
                    return;
                }
                if (!launched) {
                    // A false result is reported with the engine's last reason, read right after
                    // the call.
                    failLaunch(progress, e, "虚拟引擎拒绝启动：" + engineFailMsg());
                    return;
                }
                // Polls isRunning once a second for up to 10 seconds, so about ten checks; a
                // successful launch call alone is not taken as started.
                long deadline = System.currentTimeMillis() + 10000;
                boolean ok = false;
                while (System.currentTimeMillis() < deadline) {
                    try { if (engine.isRunning(e.targetPackage, e.virtualUserId)) { ok = true; break; } }
                    catch (Throwable ignored) { }
                    long left = deadline - System.currentTimeMillis();
                    // Once less than 5 seconds remain the message changes, telling the user the
                    // wait is still going on.
                    if (left < 5000) setProgress(progress, "还在等“" + e.displayName + "”起来…");
                    // An interrupt ends the wait early and counts as not started.
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) { break; }
                }
                if (ok) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;
                            progress.dismiss();
                            // The launch time is recorded only after the engine reports the clone
                            // running.
                            markLaunched(e);
                            CloneLog.log(MainActivity.this, "启动", e.displayName + " 已启动（存活验证通过）");
                            Toast.makeText(MainActivity.this, "“" + e.displayName + "”已启动", Toast.LENGTH_SHORT).show();
                            // refresh() shows the new last-launch time in the list.
                            refresh();
                        }
                    });
                } else {
                    failLaunch(progress, e,
                            "点了启动，但分身 10 秒内没起来——可能一启动就闪退了，或者被这个应用自己拦下了（有的应用会检测分身环境）。"
                            + "再试一次看看，还不行就把日志发来查。");
                }
            }
        }).start();
    }

    /**
     * Safe to call from the worker: the text is set on the UI thread, and only while the dialog is
     * still up.
     */
    private void setProgress(final AlertDialog dlg, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && dlg.isShowing()) dlg.setMessage(msg);
            }
        });
    }

    private void failLaunch(final AlertDialog progress, final CloneEntry e, final String reason) {
        // Logging happens on the calling thread, before the UI work, so the reason is kept even if
        // the activity is finishing.
        CloneLog.log(this, "启动", e.displayName + " 启动失败：" + reason);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                progress.dismiss();
                showLaunchFailedDialog(e, reason);
                // refresh() runs after showing the failure so the list reflects any state the
                // attempt changed.
                refresh();
            }
        });
    }

    /**
     * Used by both modes; its retry button chooses the path from the entry's mode.
     */
    private void showLaunchFailedDialog(final CloneEntry e, String reason) {
        new AlertDialog.Builder(this)
                .setTitle("启动失败")
                .setMessage("“" + e.displayName + "”没启动起来。\n原因：" + reason
                        + "\n\n原因也记在日志里了（长按分身卡 → 查看启动日志）。")
                .setPositiveButton("再试一次", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Virtual entries relaunch; work-profile entries go back through
                        // runWorkInstall as a repair of this same entry.
                        if (CloneEntry.MODE_VIRTUAL.equals(e.mode)) {
                            launchVirtualClone(e);
                        } else {
                            ApplicationInfo app = appInfoOf(e.targetPackage);
                            if (app != null) runWorkInstall(app, e);
                            else showSimpleFailedDialog("启动失败", "主资料里没有这个应用了，做不了分身。");
                        }
                    }
                })
                .setNeutralButton("查看日志", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLogDialog();
                    }
                })
                .setNegativeButton("知道了", null)
                .show();
    }

    /** 看最近 40 条启动日志，可清空。 */
    private void showLogDialog() {
        // An empty tail shows a placeholder message instead of a blank dialog.
        String tail = CloneLog.tail(this, 40);
        new AlertDialog.Builder(this)
                .setTitle("启动日志（最近 40 条）")
                .setMessage(tail.isEmpty() ? "还没有日志。" : tail)
                .setPositiveButton("知道了", null)
                .setNeutralButton("清空日志", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing only changes the log; the dialog was already built with the old
                        // text and just closes.
                        CloneLog.clear(MainActivity.this);
                        Toast.makeText(MainActivity.this, "日志已清空", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * 工作资料模式的分身启不了（这台机子用不了工作资料）——引导用户转成虚拟引擎分身，或者删掉它。
     */
    private void showConvertWorkCloneDialog(final CloneEntry e) {
        // Shown when a work-profile entry is launched on a device that cannot have a profile; it
        // offers converting or removing it.
        new AlertDialog.Builder(this)
                .setTitle("工作资料用不了")
                .setMessage("“" + e.displayName + "”是工作资料模式的分身，但这台机子建不了工作资料"
                        + "（系统不让加），这个分身启动不了。\n\n"
                        + "点“转虚拟引擎”，直接把它转成虚拟引擎分身（不用工作资料），转好直接启动；"
                        + "转不了就点“删除这个分身”，不用你自己收拾。")
                .setPositiveButton("转虚拟引擎", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        convertWorkCloneToVirtual(e);
                    }
                })
                .setNeutralButton("删除这个分身", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the store record is removed; a work-profile entry has no engine
                        // install to undo.
                        store.remove(e.id);
                        CloneLog.log(MainActivity.this, "转虚拟", e.displayName + " 已删除（工作资料不可用）");
                        refresh();
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /** 把工作资料模式的分身转成虚拟引擎分身：装进引擎 userId → 就地把 mode 改 B → 启动。失败弹窗说明原因。 */
    private void convertWorkCloneToVirtual(final CloneEntry e) {
        // The main-profile copy is required because the engine install takes the package by name
        // from the device.
        ApplicationInfo app = appInfoOf(e.targetPackage);
        if (app == null) {
            showSimpleFailedDialog("转不了", "主资料里没有这个应用了，做不了分身。");
            return;
        }
        final VirtualEngine engine = CloneApp.getVirtualEngine();
        if (!engine.isAvailable()) {
            showSimpleFailedDialog("转不了", "虚拟引擎未接入（" + engineFailMsg() + "）。");
            return;
        }
        final AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("正在转虚拟引擎")
                .setMessage("正在把“" + e.displayName + "”装进虚拟引擎，转好直接启动…")
                .setCancelable(false)
                .create();
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh user id is taken because a work-profile entry never had one (it was
                // stored with -1).
                int userId = store.nextVirtualUserId();
                long t0 = System.currentTimeMillis();
                final boolean ok = engine.installPackageAsUser(e.targetPackage, userId);
                final String err = ok ? null : engineFailMsg();
                CloneLog.log(MainActivity.this, "转虚拟", "转 " + e.displayName + " userId=" + userId
                        + " " + (ok ? "成功" : ("失败：" + err)) + "（" + (System.currentTimeMillis() - t0) + "ms）");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        progress.dismiss();
                        // On failure the entry stays in work-profile mode, and the dialog offers
                        // to delete it.
                        if (!ok) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("转虚拟引擎失败")
                                    .setMessage("“" + e.displayName + "”没转成虚拟引擎分身。\n原因："
                                            + (err == null ? "未知原因" : err)
                                            + "\n\n可以把这个分身删掉，以后再从“+”重新加。")
                                    .setPositiveButton("删除这个分身", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            store.remove(e.id);
                                            refresh();
                                        }
                                    })
                                    .setNegativeButton("以后再说", null)
                                    .show();
                            // This refresh runs right after showing the dialog; the delete button
                            // does its own refresh.
                            refresh();
                            return;
                        }
                        // 就地改成虚拟引擎分身，沿用原记录。
                        e.mode = CloneEntry.MODE_VIRTUAL;
                        // The same record is converted in place, so its id and display name
                        // survive and the list keeps it in position.
                        e.virtualUserId = userId;
                        e.workInstallVerified = false;
                        // workInstallVerified is cleared because it means nothing for a virtual
                        // entry.
                        store.update(e);
                        refresh();
                        // Launching straight after conversion runs the split self-check on the new
                        // install.
                        launchVirtualClone(e);
                    }
                });
            }
        }).start();
    }

    /**
     * Mode A 装进工作资料。后台等安装结果，主线程处理结果。
     * {@code existingEntry} 非空 = 修复已有分身（装通后直接启，不另建记录）；为空 = 新建分身。
     */
    private void runWorkInstall(final ApplicationInfo app, final CloneEntry existingEntry) {
        // NONE stores the pending pair and starts creation; OTHER explains; only OURS continues to
        // the actual install.
        WorkProfileManager.WorkProfileState ws = WorkProfileManager.getWorkProfileState(this);
        if (ws == WorkProfileManager.WorkProfileState.NONE) {
            pendingWorkCloneApp = app;
            pendingWorkCloneEntry = existingEntry;
            // The message is shown even if setupWorkProfile then finds creation not allowed and
            // shows its own dialog.
            Toast.makeText(this, "先创建工作资料，建好后自动继续安装这个分身", Toast.LENGTH_LONG).show();
            setupWorkProfile();
            return;
        }
        if (ws == WorkProfileManager.WorkProfileState.OTHER) {
            showOtherProfileDialog(app);
            return;
        }
        final String displayName = String.valueOf(app.loadLabel(getPackageManager()));
        final AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("正在安装到工作资料")
                .setMessage("正在把“" + displayName + "”装进工作资料（分包一次装完，最多等 2 分钟），请别退出……")
                .setCancelable(false)
                .create();
        // The install blocks on the worker thread while the non-cancelable dialog waits.
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WorkProfileManager.InstallOutcome outcome =
                        WorkProfileManager.installToWorkProfile(MainActivity.this, app.packageName);
                // The outcome is handled on the UI thread; nothing is stored while the activity is
                // finishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        progress.dismiss();
                        if (outcome.ok) {
                            // A repair marks the existing entry verified and launches it, creating
                            // no second record.
                            if (existingEntry != null) {
                                existingEntry.workInstallVerified = true;
                                store.update(existingEntry);
                                Toast.makeText(MainActivity.this, "已装进工作资料，正在启动", Toast.LENGTH_SHORT).show();
                                refresh();
                                launchClone(existingEntry);
                            } else {
                                int n = store.findByPackage(app.packageName).size() + 1;
                                // Work-profile entries are stored with -1 as the virtual user id;
                                // they never use that field.
                                CloneEntry entry = CloneEntry.create(app.packageName,
                                        displayName + "（分身" + n + "）", CloneEntry.MODE_WORK_PROFILE, -1);
                                // Marked verified at once, since the install just succeeded; the
                                // next refresh checks it again.
                                entry.workInstallVerified = true;
                                store.add(entry);
                                refresh();
                                launchClone(entry);
                            }
                        } else {
                            // Only failures are logged here; the dialog then offers the next step.
                            CloneLog.log(MainActivity.this, "安装", "装进工作资料失败 " + app.packageName + "：" + outcome.error);
                            showInstallFailedDialog(app, existingEntry, outcome);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 装进工作资料失败的说明 + 下一步可点的路：
     * needsProfile → 建资料并接着装；否则再试一次。工作资料里有应用商店就给"去商店安装"，没有就给"重新检测"。
     * {@code existingEntry} 非空 = 修复已有分身（再装再启，不另建记录）；为空 = 新建分身（检测到已装好后补记录）。
     */
    private void showInstallFailedDialog(final ApplicationInfo app,
                                         final CloneEntry existingEntry,
                                         WorkProfileManager.InstallOutcome outcome) {
        // The dialog's actions depend on two flags: needsProfile from the outcome, and hasStore
        // checked now.
        final String displayName = String.valueOf(app.loadLabel(getPackageManager()));
        final boolean needsProfile = outcome.needsProfile;
        final boolean hasStore = WorkProfileManager.hasWorkProfileStore(this);

        // The cause from the outcome is always shown, followed by the steps that match the buttons
        // added below.
        String message = "“" + displayName + "”没装进工作资料，没建分身记录。\n原因：" + outcome.error;
        if (needsProfile) {
            message += "\n\n可以这样办：\n点“创建工作资料并安装”，建好资料后自动继续安装这个分身。";
        } else if (hasStore) {
            message += "\n\n可以这样办：\n"
                    + "① 点“再试一次”直接重装；\n"
                    + "② 去工作资料的应用商店里手动装，装好回来点“再试一次”（会自动检测到已装好）；\n"
                    + "③ 改用虚拟引擎分身。";
        } else {
            message += "\n\n可以这样办：\n"
                    + "① 点“再试一次”直接重装（装好了会自动检测到）；\n"
                    + "② 改用虚拟引擎分身。";
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("装进工作资料失败")
                .setMessage(message)
                .setPositiveButton(needsProfile ? "创建工作资料并安装" : "再试一次",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (needsProfile) {
                                    // The pending pair is stored before setupWorkProfile so a
                                    // successful creation resumes this install or repair.
                                    pendingWorkCloneApp = app;
                                    pendingWorkCloneEntry = existingEntry;
                                    setupWorkProfile();
                                } else {
                                    // Otherwise the positive button retries the same install with
                                    // the same existing entry.
                                    runWorkInstall(app, existingEntry);
                                }
                            }
                        });
        // The neutral button is either "install from the work store" when a store exists, or
        // "check again" when it does not.
        if (hasStore) {
            b.setNeutralButton("去工作资料商店安装", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opening the store only guides the user; "try again" later finds the app
                    // already installed.
                    boolean opened = WorkProfileManager.openWorkProfileStore(MainActivity.this);
                    if (!opened) {
                        Toast.makeText(MainActivity.this, "工作资料里没有应用商店，点“再试一次”直接重装", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, "在商店里装好“" + displayName + "”后，回来点“再试一次”，会自动检测到已装好", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            b.setNeutralButton("重新检测", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Check again" confirms the install without reinstalling; a repair then
                    // launches, while a new clone is only recorded.
                    if (WorkProfileManager.isInstalledInWorkProfile(MainActivity.this, app.packageName)) {
                        if (existingEntry != null) {
                            existingEntry.workInstallVerified = true;
                            store.update(existingEntry);
                            refresh();
                            launchClone(existingEntry);
                        } else {
                            // A new entry gets the same numbering as elsewhere: existing entries
                            // for the package plus one.
                            int n = store.findByPackage(app.packageName).size() + 1;
                            CloneEntry entry = CloneEntry.create(app.packageName,
                                    displayName + "（分身" + n + "）", CloneEntry.MODE_WORK_PROFILE, -1);
                            entry.workInstallVerified = true;
                            store.add(entry);
                            Toast.makeText(MainActivity.this, "检测到已装好，分身已建好", Toast.LENGTH_SHORT).show();
                            refresh();
                        }
                    } else {
                        // Still missing: the user is pointed at retrying or the long-press repair,
                        // and nothing is stored.
                        Toast.makeText(MainActivity.this,
                                "工作资料里还是没有“" + displayName + "”，点“再试一次”直接重装，或长按分身卡片选“修复安装”", Toast.LENGTH_LONG).show();
                        refresh();
                    }
                }
            });
        }
        b.setNegativeButton("改用虚拟引擎", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Switches to a virtual clone of the same app, through the same checks as choosing
                // mode B.
                addClone(app, CloneEntry.MODE_VIRTUAL);
            }
        });
        b.show();
    }

    /**
     * Writes the launch time on the given record and saves it; callers use it only after a launch
     * is confirmed.
     */
    private void markLaunched(CloneEntry e) {
        e.lastLaunchAt = System.currentTimeMillis();
        store.update(e);
    }

    /** 启动一条分身（按模式走不同路径）。真启动成功才记启动时间（markLaunched 由各启动路径自己写）。 */
    private void launchClone(CloneEntry e) {
        // Each mode has its own route: work-profile entries are checked and possibly reinstalled,
        // virtual ones go to launchVirtualClone, any other mode is not supported.
        if (CloneEntry.MODE_WORK_PROFILE.equals(e.mode)) {
            // 这台机子用不了工作资料，这个分身启动不了：引导转虚拟引擎。
            if (unusableWorkIds.contains(e.id)) {
                // Entries marked unusable by the last refresh go straight to conversion, with no
                // install attempt.
                showConvertWorkCloneDialog(e);
                return;
            }
            // 工作资料里没装：主资料还有这个应用就重新装进去，没有就报失败。
            boolean inWork = WorkProfileManager.isInstalledInWorkProfile(this, e.targetPackage);
            // A missing work-profile install becomes a repair when the main profile still has the
            // app.
            if (!inWork) {
                ApplicationInfo app = appInfoOf(e.targetPackage);
                if (app == null) {
                    CloneLog.log(this, "启动", e.displayName + " 启动失败：主资料里没有这个应用了");
                    showSimpleFailedDialog("启动失败", "主资料里没有这个应用了，做不了分身。");
                    refresh();
                    return;
                }
                // runWorkInstall with this entry reinstalls it, and launches it again if that
                // succeeds.
                runWorkInstall(app, e);
                return;
            }
            // Only a successful launch records the time; failure shows the dialog whose retry
            // reinstalls.
            if (WorkProfileManager.launchInWorkProfile(this, e.targetPackage)) {
                markLaunched(e);
                CloneLog.log(this, "启动", e.displayName + " 已启动（工作资料）");
            } else {
                // 装着但启动器打不开：弹失败原因，不报"已启动"。
                CloneLog.log(this, "启动", e.displayName + " 启动失败：工作资料里有应用，但启动器打不开它");
                showLaunchFailedDialog(e, "工作资料里有“" + e.displayName + "”，但启动器打不开它。"
                        + "可能是安装不完整，重新安装一次试试。");
            }
        } else if (CloneEntry.MODE_VIRTUAL.equals(e.mode)) {
            // Returns before the refresh below because launchVirtualClone refreshes itself once
            // its worker finishes.
            launchVirtualClone(e);
            return;
        } else {
            Toast.makeText(this, "改包重签模式首版未做", Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    /** 主资料里该应用的分包数（不含 base）。查不到返回 -1。 */
    private int hostSplitCount(String pkg) {
        // Counts split paths only: an app with a base APK and two splits gives 2, one with no
        // splits gives 0, and a missing package gives -1.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, 0);
            return ai.splitSourceDirs != null ? ai.splitSourceDirs.length : 0;
        } catch (PackageManager.NameNotFoundException ex) {
            return -1;
        }
    }

    /** 长按分身：启动 / 查看启动日志 / 清数据 / 删除分身（+ 卸载引擎里的）/ 修复安装（不全时）/ 转虚拟引擎（工作资料不可用时）。 */
    private void showCloneMenu(final CloneEntry e) {
        // Unusable takes precedence, so an entry is never treated as both unusable and broken.
        boolean unusable = unusableWorkIds.contains(e.id);
        boolean broken = !unusable && brokenWorkIds.contains(e.id);
        // Three menus: unusable gets convert, log and delete; broken gets "repair install" in
        // front of the normal four items; the rest get the normal four.
        final String[] items = unusable
                ? new String[]{"转虚拟引擎", "查看启动日志", "删除分身"}
                : broken
                ? new String[]{"修复安装", "启动", "查看启动日志", "清分身数据", "删除分身"}
                : new String[]{"启动", "查看启动日志", "清分身数据", "删除分身"};
        // In the unusable menu, indices 0 to 2 carry their own meaning and return before any
        // shifting.
        new AlertDialog.Builder(this)
                .setTitle(e.displayName)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The unusable menu handles all three indices itself and returns before
                        // the shift below.
                        if (unusable) {
                            if (which == 0) convertWorkCloneToVirtual(e);
                            else if (which == 1) showLogDialog();
                            else {
                                store.remove(e.id);
                                CloneLog.log(MainActivity.this, "删除", e.displayName + " 已删除（工作资料不可用）");
                                refresh();
                            }
                            return;
                        }
                        if (broken) {
                            // In the broken menu index 0 is the repair, which reinstalls this
                            // entry in the work profile.
                            if (which == 0) {
                                ApplicationInfo a = appInfoOf(e.targetPackage);
                                if (a != null) runWorkInstall(a, e);
                                else Toast.makeText(MainActivity.this, "主资料里没有这个应用了，做不了分身", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Shifts the broken menu onto the normal layout: its "launch" at 1
                            // becomes 0, and its "delete" at 4 becomes 3.
                            which--;
                        }
                        if (which == 0) {
                            launchClone(e);
                            return;
                        }
                        if (which == 1) {
                            showLogDialog();
                            return;
                        }
                        if (which == 2) {
                            if (CloneEntry.MODE_VIRTUAL.equals(e.mode)) {
                                // A false result from clearData is reported as the engine being
                                // unconnected.
                                boolean r = CloneApp.getVirtualEngine().clearData(e.targetPackage, e.virtualUserId);
                                Toast.makeText(MainActivity.this, r ? "已清" : "引擎未接入，清不了", Toast.LENGTH_SHORT).show();
                            } else {
                                // Work-profile data cannot be cleared from here; the user is sent
                                // to system settings.
                                Toast.makeText(MainActivity.this, "工作资料分身请到系统设置里清数据", Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        // Index 3 deletes: virtual entries are uninstalled from the engine under
                        // their user id before the record is removed.
                        if (CloneEntry.MODE_VIRTUAL.equals(e.mode)) {
                            CloneApp.getVirtualEngine().uninstallPackage(e.targetPackage, e.virtualUserId);
                        }
                        // The record is removed in both modes; for a work-profile entry its
                        // install inside the profile is left as it is.
                        store.remove(e.id);
                        refresh();
                    }
                })
                .show();
    }
}
