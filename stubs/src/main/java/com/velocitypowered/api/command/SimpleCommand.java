/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.command;

/** A command run with its source. */
public interface SimpleCommand {

    void execute(Invocation invocation);

    /** Whether the source may see and run the command. */
    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** One run of the command. */
    interface Invocation {
        CommandSource source();
    }
}
