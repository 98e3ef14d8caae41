/*
 * Velocity plugin that ties the proxy to the hub link: on initialize it validates the config,
 * loads chat lines, builds a ProxyLink whose listener updates the chat settings and the set of
 * servers running the plugin, registers the connect command and starts the link. Proxy player
 * events are then turned into messages on that link. If the config fails, link stays null and
 * every handler returns early. Sends made before the hub's welcome are dropped by the link itself,
 * which is why a full player census is sent each time a welcome arrives.
 */
package fr.garroto.proxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The entry point — lifecycle wiring only; each concern lives in its own class.
 *
 * <p>Startup reads the config, then the language lines, builds the link,
 * registers the command and starts the link; shutdown closes the link.
 */
@Plugin(
        id = "garroto-proxy",
        name = "GarroTo Proxy",
        version = UtpProxy.VERSION,
        description = "Links a Velocity network to its UTP Connect.",
        url = "https://plugin-site.example",
        authors = {"Plugin Team"})
public final class UtpProxy {

    // Must stay a compile-time constant, because the @Plugin annotation reads it; it also feeds
    // the User-Agent and the hello frame.
    static final String VERSION = "1.0.0";

    /** Chunk size for the census: players per proxy.players frame. */
    static final int PLAYERS_PER_MESSAGE = 300;

    private final ProxyServer proxy;
    private final Logger log;
    private final Path folder;

    // Both stay null when the config is invalid or unreadable, so every event handler checks link
    // before sending.
    private ProxyLink link;
    private ProxyLang lang;
    // Replaced whole with an immutable copy and read by the command through a supplier, so each
    // permission check sees the latest roster. It is empty until the first welcome, and during
    // that time the command's permission check passes for any player who is on a server.
    private volatile Set<String> utpServers = Set.of();

    @Inject
    public UtpProxy(ProxyServer proxy, Logger log, @DataDirectory Path folder) {
        this.proxy = proxy;
        this.log = log;
        this.folder = folder;
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        ProxyConfig config;
        try {
            ProxyConfig.Result result = ProxyConfig.load(folder);
            // An invalid config logs one line per problem and returns before the link exists,
            // leaving the plugin inert.
            if (result instanceof ProxyConfig.Result.Invalid invalid) {
                log.error("Not linked to UTP Connect: {} needs", folder.resolve(ProxyConfig.FILE));
                invalid.problems().forEach(problem -> log.error("  - {}", problem));
                return;
            }
            config = ((ProxyConfig.Result.Valid) result).config();
        } catch (IOException unreadable) {
            log.error("Not linked to UTP Connect: {} could not be read ({})",
                    ProxyConfig.FILE, unreadable.getMessage());
            return;
        }

        lang = ProxyLang.load();
        link = new ProxyLink(
                config.webSocketUrl(),
                config.secret(),
                "GarroTo-Proxy/" + VERSION,
                hello(),
                new ProxyLink.Listener() {
                    @Override
                    public void onWelcome(String serverName, String defaultLanguage,
                                          String chatFormat, List<String> servers) {
                        lang.applySettings(serverName, chatFormat, defaultLanguage);
                        // The list is copied into an immutable set that drops duplicates, and the
                        // new set replaces the whole field.
                        utpServers = Set.copyOf(servers);
                        // The link marks itself welcomed before calling this listener, so the
                        // census sends get through; it runs on every welcome, reconnects included.
                        sayEveryone();
                    }

                    @Override
                    public void onServers(List<String> servers) {
                        utpServers = Set.copyOf(servers);
                    }

                    @Override
                    public void onLost() {}
                },
                log);

        // Registers "connect" with the aliases "audio" and "jukebox".
        CommandMeta meta = proxy.getCommandManager()
                .metaBuilder("connect")
                .aliases("audio", "jukebox")
                .plugin(this)
                .build();
        proxy.getCommandManager().register(meta, new ConnectCommand(config, lang, link, () -> utpServers));

        // Started after the command is registered; until the welcome, the command answers with the
        // offline line instead of a link.
        link.start();
        log.info("Connecting to UTP Connect at {}", config.connectUrl());
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (link != null) {
            link.stop();
        }
    }

    /** The first frame: protocol and plugin versions, the proxy's version and its server names. */
    private JsonObject hello() {
        JsonObject hello = new JsonObject();
        hello.addProperty("protocolVersion", ProxyLink.PROTOCOL_VERSION);
        hello.addProperty("pluginVersion", VERSION);
        hello.addProperty("proxyVersion", proxy.getVersion().getName() + " " + proxy.getVersion().getVersion());
        JsonArray servers = new JsonArray();
        // Every registered server name is sent, not only those running the plugin.
        proxy.getAllServers().forEach(server -> servers.add(server.getServerInfo().getName()));
        hello.add("servers", servers);
        return hello;
    }

    /**
     * The full census, chunked: the FIRST proxy.players frame carries
     * reset=true, the rest append. Empty network = one empty reset frame.
     */
    private void sayEveryone() {
        // A player not yet on any server is reported with a null server.
        List<Messages.NetworkPlayer> everyone = proxy.getAllPlayers().stream()
                .map(player -> new Messages.NetworkPlayer(
                        player.getUniqueId().toString(),
                        player.getUsername(),
                        player.getCurrentServer()
                                .map(connection -> connection.getServerInfo().getName())
                                .orElse(null)))
                .toList();
        // The from == 0 test forces one pass on an empty network, sending subList(0, 0) with
        // reset=true. With 650 players, the frames cover 0–300 (reset), 300–600 and 600–650.
        for (int from = 0; from == 0 || from < everyone.size(); from += PLAYERS_PER_MESSAGE) {
            List<Messages.NetworkPlayer> some =
                    everyone.subList(from, Math.min(everyone.size(), from + PLAYERS_PER_MESSAGE));
            link.send("proxy.players", new Messages.NetworkPlayers(from == 0, some));
        }
    }

    /**
     * Announces an allowed move, at the lowest priority so the result other
     * plugins settled on is the one reported.
     */
    @Subscribe(priority = Short.MIN_VALUE)
    public void onPreConnect(ServerPreConnectEvent event) {
        // Denied moves are not announced, and neither is anything when the link was never built.
        if (link == null || !event.getResult().isAllowed()) {
            return;
        }
        event.getResult().getServer().ifPresent(target -> {
            Player player = event.getPlayer();
            // Null on a first join, which gives the message a null "from".
            RegisteredServer from = event.getPreviousServer();
            link.send("proxy.player.switching", new Messages.Switching(
                    player.getUniqueId().toString(),
                    player.getUsername(),
                    from == null ? null : from.getServerInfo().getName(),
                    target.getServerInfo().getName()));
        });
    }

    @Subscribe
    public void onConnected(ServerPostConnectEvent event) {
        // Reports the server the player actually landed on, after the earlier switching
        // announcement.
        sayWhere(event.getPlayer());
    }

    /**
     * A connect that failed and only notifies the player leaves them where
     * they were: report that server again after the announced switch.
     */
    @Subscribe(priority = Short.MIN_VALUE)
    public void onKicked(KickedFromServerEvent event) {
        // Only a failed connect that merely notifies the player leaves them where they were; on a
        // first join there is no current server, so sayWhere sends nothing.
        if (event.kickedDuringServerConnect() && event.getResult() instanceof KickedFromServerEvent.Notify) {
            sayWhere(event.getPlayer());
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        if (link != null) {
            link.send("proxy.player.left", new Messages.Left(event.getPlayer().getUniqueId().toString()));
        }
    }

    private void sayWhere(Player player) {
        if (link == null) {
            return;
        }
        // Nothing is sent when the player currently has no server.
        player.getCurrentServer()
                .ifPresent(connection -> link.send("proxy.player.connected", new Messages.Connected(
                        player.getUniqueId().toString(),
                        player.getUsername(),
                        connection.getServerInfo().getName())));
    }
}
