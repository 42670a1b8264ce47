/*
 * Returns a BlackReflection proxy for TelephonyManagerStatic, built with a null target object and
 * a false flag.
 */
package c;

import black.android.telephony.TelephonyManagerStatic;

import top.niunaijun.blackreflection.BlackReflection;

public abstract class TelephonyManagerHelper {
    public static TelephonyManagerStatic get() {
        return BlackReflection.create(TelephonyManagerStatic.class, null, false);
    }
}
