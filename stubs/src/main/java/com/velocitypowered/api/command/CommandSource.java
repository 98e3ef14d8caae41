/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command. */
public interface CommandSource extends Audience {}
