/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.command;

/** Where commands are registered under their name and aliases. */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
