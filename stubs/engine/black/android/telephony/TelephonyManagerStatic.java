package black.android.telephony;

/**
 * Stand-in for the virtual-app engine's reflection interface (not served by any registry): mirrors the
 * static members of android.telephony.TelephonyManager through BlackReflection. No caller uses a member yet.
 */
public interface TelephonyManagerStatic {
}
