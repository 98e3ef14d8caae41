/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.proxy.server;

/** A backend server the proxy sends players to. */
public interface RegisteredServer {
    ServerInfo getServerInfo();
}
