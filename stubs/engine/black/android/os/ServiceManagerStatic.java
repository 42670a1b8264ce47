package black.android.os;

/**
 * Stand-in for the virtual-app engine's reflection interface (not served by any registry): mirrors the
 * static members of android.os.ServiceManager through BlackReflection. No caller uses a member yet.
 */
public interface ServiceManagerStatic {
}
