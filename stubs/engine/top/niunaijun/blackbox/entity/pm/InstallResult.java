package top.niunaijun.blackbox.entity.pm;

/** Stand-in for the virtual-app engine (not served by any registry): the outcome of one install. */
public class InstallResult {
    public boolean success;
    public String msg;
    public String packageName;
}
