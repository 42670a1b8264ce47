package top.niunaijun.blackbox.app.configuration;

/** Stand-in for the virtual-app engine (not served by any registry): the host's settings for the engine. */
public abstract class ClientConfiguration {
    public abstract String getHostPackageName();
}
