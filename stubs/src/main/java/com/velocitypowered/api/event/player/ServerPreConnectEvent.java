/* Stand-in for Velocity's API: only the members that GarroTo Proxy calls. */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

/** A player is about to be sent to a server; {@code previousServer} is null on first entry. */
public final class ServerPreConnectEvent {
    private final Player player;
    private final RegisteredServer previousServer;
    private final ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer target, RegisteredServer previousServer) {
        this.player = player;
        this.previousServer = previousServer;
        this.result = new ServerResult(target);
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getPreviousServer() {
        return previousServer;
    }

    /**
     * The result is fixed here; Velocity lets a handler set another.
     */
    public ServerResult getResult() {
        return result;
    }

    /** Where the player goes; no server means the move is denied. */
    public static final class ServerResult {
        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) {
            this.server = server;
        }

        public boolean isAllowed() {
            return server != null;
        }

        public Optional<RegisteredServer> getServer() {
            return Optional.ofNullable(server);
        }
    }
}
