/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection to the server they are on. */
public interface ServerConnection {
    ServerInfo getServerInfo();
}
