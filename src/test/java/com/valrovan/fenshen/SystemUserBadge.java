/*
 * Shadows UserManager so the labels of a managed profile get the system's work badge, while every
 * other user's label comes back unchanged.
 */
package com.valrovan.fenshen;

import android.content.res.Resources;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

/** The system's badge on a managed profile's labels ("Work %1$s"), which Robolectric leaves off. */
@Implements(UserManager.class)
public class SystemUserBadge extends ShadowUserManager {

    @Implementation
    protected CharSequence getBadgedLabelForUser(CharSequence label, UserHandle user) {
        if (!isManagedProfile(user.getIdentifier())) return label;
        Resources system = Resources.getSystem();
        // Looks the badge format up in the system resources by name and puts the label into it.
        return system.getString(system.getIdentifier("managed_profile_label_badge", "string", "android"), label);
    }
}
