/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.util;

/** The proxy's name and version. */
public final class ProxyVersion {
    private final String name;
    private final String version;

    /**
     * Velocity's also takes a vendor.
     */
    public ProxyVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
