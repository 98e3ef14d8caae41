package fr.garroto.proxy;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The envelope is built by {@link ProxyLink#encode(String, Object)};
 * these records are each message type's {@code data}.
 */
final class Messages {
    /**
     * This class only groups the records and is never instantiated.
     */
    private Messages() {}

    /** proxy.token.issue */
    record TokenIssue(String token, String playerUuid, String playerName, long expiresAt) {}

    /** proxy.player.connected */
    record Connected(String uuid, String name, String server) {}

    /** The proxy last saw the player on {@code from} (null on first entry) heading to {@code to}. */
    record Switching(String uuid, String name, @Nullable String from, String to) {}

    /** proxy.player.left */
    record Left(String uuid) {}

    /** proxy.players — {@code reset} opens the replacement set (full census, or the first batch of more). */
    record NetworkPlayers(boolean reset, List<NetworkPlayer> players) {}

    /**
     * server is null for a player the proxy has on no backend server yet. Switching.from is null
     * for the same reason on first entry.
     */
    record NetworkPlayer(String uuid, String name, @Nullable String server) {}
}
