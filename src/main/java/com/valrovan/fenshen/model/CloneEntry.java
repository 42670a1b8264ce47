/*
 * Holds one clone record and converts it to and from JSON. create() builds a fresh record with a
 * random id and ANDROID_ID, and turns clipboard isolation on only for mode B. fromJson fills any
 * missing key with a default, so partial records still load. Field order in fromJson matters,
 * because some defaults depend on fields read earlier.
 */
package com.valrovan.fenshen.model;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 分身记录。
 */
public class CloneEntry {

    /** 分身模式：A=甲（工作资料）。 */
    public static final String MODE_WORK_PROFILE = "A";
    /** 分身模式：B=乙（黑盒引擎）。 */
    public static final String MODE_VIRTUAL = "B";

    /** 分身模式：C=丙（修改版 APK 重打包）。 */
    public static final String MODE_REPACK = "C";

    /** 分身唯一标识。 */
    public String id;
    /** 宿主包名。 */
    public String targetPackage;
    /** 显示名。 */
    public String displayName;
    /** 分身模式 A/B/C。 */
    public String mode;
    /** 甲：安卓 userId；乙：黑盒 userId。 */
    public int virtualUserId;
    /** 分身专属 ANDROID_ID（32 位十六进制）。 */
    public String androidId;
    /** 虚拟定位注入开关（默认关闭）。 */
    public boolean fakeLocation;
    /** 剪贴板隔离（乙模式默认开启）。 */
    public boolean clipboardIsolated;
    /** 创建时间毫秒。 */
    public long createdAt;
    /** 最近启动时间毫秒。 */
    public long lastLaunchAt;
    /** 甲分身：安装后能否验证为工作资料成员。 */
    public boolean workInstallVerified;

    public static CloneEntry create(String targetPackage, String displayName, String mode, int virtualUserId) {
        CloneEntry e = new CloneEntry();
        e.id = UUID.randomUUID().toString();
        e.targetPackage = targetPackage;
        e.displayName = displayName;
        e.mode = mode;
        e.virtualUserId = virtualUserId;
        // A UUID string is 36 characters. Removing its 4 hyphens leaves 32 hex digits.
        e.androidId = UUID.randomUUID().toString().replace("-", "");
        e.fakeLocation = false;
        // Only MODE_VIRTUAL starts isolated; modes A and C start with clipboard sharing.
        e.clipboardIsolated = MODE_VIRTUAL.equals(mode);
        e.createdAt = System.currentTimeMillis();
        e.lastLaunchAt = 0L;
        e.workInstallVerified = false;
        return e;
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("targetPackage", targetPackage);
            o.put("displayName", displayName);
            o.put("mode", mode);
            o.put("virtualUserId", virtualUserId);
            o.put("androidId", androidId);
            o.put("fakeLocation", fakeLocation);
            o.put("clipboardIsolated", clipboardIsolated);
            o.put("createdAt", createdAt);
            o.put("lastLaunchAt", lastLaunchAt);
            o.put("workInstallVerified", workInstallVerified);
            return o;
        } catch (Exception ex) {
            // If any put throws, the whole record is lost and an empty object is returned.
            return new JSONObject();
        }
    }

    public static CloneEntry fromJson(JSONObject o) {
        CloneEntry e = new CloneEntry();
        // A missing id gets a new random one, so loading the same id-less object twice gives two
        // different ids.
        e.id = o.optString("id", UUID.randomUUID().toString());
        e.targetPackage = o.optString("targetPackage", "");
        // targetPackage is read first so it can serve as the display name fallback.
        e.displayName = o.optString("displayName", e.targetPackage);
        e.mode = o.optString("mode", MODE_WORK_PROFILE);
        e.virtualUserId = o.optInt("virtualUserId", -1);
        e.androidId = o.optString("androidId",
                UUID.randomUUID().toString().replace("-", ""));
        e.fakeLocation = o.optBoolean("fakeLocation", false);
        // This default depends on e.mode, so it must stay after the mode is read. A record with no
        // mode key becomes A and so defaults to not isolated.
        e.clipboardIsolated = o.optBoolean("clipboardIsolated",
                MODE_VIRTUAL.equals(e.mode));
        e.createdAt = o.optLong("createdAt", 0L);
        e.lastLaunchAt = o.optLong("lastLaunchAt", 0L);
        e.workInstallVerified = o.optBoolean("workInstallVerified", false);
        return e;
    }
}
