/*
 * Returns a BlackReflection proxy for StrictModeStatic, created with a null target object and
 * false.
 */
package b;

import black.android.os.StrictModeStatic;

import top.niunaijun.blackreflection.BlackReflection;

public abstract class StrictModeHelper {

    public static StrictModeStatic get() {
        return BlackReflection.create(StrictModeStatic.class, null, false);
    }
}
