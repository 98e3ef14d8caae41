/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/** A server refused or dropped a player. */
public final class KickedFromServerEvent {
    private final Player player;
    private final boolean duringServerConnect;
    private final ServerKickResult result;

    public KickedFromServerEvent(Player player, boolean duringServerConnect, ServerKickResult result) {
        this.player = player;
        this.duringServerConnect = duringServerConnect;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean kickedDuringServerConnect() {
        return duringServerConnect;
    }

    /**
     * Unlike Velocity's, Notify here carries no message for the player.
     */
    public ServerKickResult getResult() {
        return result;
    }

    /** What the proxy does with the kicked player. */
    public interface ServerKickResult {}

    /** The player stays where they were and is told why. */
    public static final class Notify implements ServerKickResult {}
}
