/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

/** The proxy, as its plugins see it. */
public interface ProxyServer {

    CommandManager getCommandManager();

    ProxyVersion getVersion();

    Collection<RegisteredServer> getAllServers();

    Collection<Player> getAllPlayers();
}
