/*
 * Once the system finishes provisioning a work profile with this receiver as its owner, enables
 * that profile so it shows up.
 */
package com.valrovan.fenshen.modea;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 本应用的设备管理员组件：建工作资料时作为资料所有者（见 WorkProfileManager）。
 * 托管资料建好后要由所有者启用才会显示出来。
 */
public class WorkProfileAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin passed must be this same receiver component, the profile's owner.
        dpm.setProfileEnabled(new ComponentName(context, WorkProfileAdminReceiver.class));
    }
}
