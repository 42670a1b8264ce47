/*
 * Returns a BlackReflection proxy for ServiceManagerStatic, created with a null target object and
 * false.
 */
package b;

import black.android.os.ServiceManagerStatic;

import top.niunaijun.blackreflection.BlackReflection;

public abstract class ServiceManagerHelper {
    public static ServiceManagerStatic get() {
        return BlackReflection.create(ServiceManagerStatic.class, null, false);
    }
}
