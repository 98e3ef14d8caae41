/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/** A player connected to the proxy. */
public interface Player extends CommandSource {

    UUID getUniqueId();

    String getUsername();

    Locale getEffectiveLocale();

    Optional<ServerConnection> getCurrentServer();
}
