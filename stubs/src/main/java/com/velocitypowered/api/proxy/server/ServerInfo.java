/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.proxy.server;

/** A backend server's name. */
public final class ServerInfo {
    private final String name;

    /**
     * Velocity's also takes an address.
     */
    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
