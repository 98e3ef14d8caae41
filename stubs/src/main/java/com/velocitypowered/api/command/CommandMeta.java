/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.command;

import java.util.Collection;

/** The names a command answers to. */
public interface CommandMeta {

    Collection<String> getAliases();

    /** Builds the meta of one command. */
    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
