package fr.garroto.proxy;

import static fr.garroto.proxy.ProxyLinkTest.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;

import fr.garroto.stubs.UtpConnectHub;
import fr.garroto.stubs.VelocityProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the stand-in proxy loads and drives it, linked to the stand-in hub. */
final class UtpProxyTest {

    @TempDir
    Path plugins;

    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private final ByteArrayOutputStream chat = new ByteArrayOutputStream();
    private UtpConnectHub hub;
    private VelocityProxy proxy;

    /**
     * Stopping through the proxy gives the plugin its shutdown event before the hub goes; hub
     * stays null in the test that links nothing.
     */
    @AfterEach
    void stop() throws InterruptedException {
        proxy.run("stop");
        if (hub != null) {
            hub.stop();
        }
    }

    @Test
    void firstStartWritesTheTemplateAndLinksNothing() throws Exception {
        // With null no config.toml is written, so the plugin starts from its own template, whose
        // example url links nothing.
        start(null);
        assertTrue(Files.readString(plugins.resolve("garroto-proxy/config.toml")).contains("url = \"https://connect.example.com\""));
        play("join Steve lobby", "Steve /connect");
        assertEquals("[Steve] Unknown command\n", chat.toString(UTF_8));
    }

    @Test
    void theHelloAndTheCensusGoOutInFramesOf300() throws Exception {
        hub = ProxyLinkTest.hub(seen);
        start(hub.getPort());
        await(this::hubSaw, "proxy.hello {\"protocolVersion\":1,\"pluginVersion\":\"1.0.0\","
                + "\"proxyVersion\":\"Velocity stand-in 1.0.0\",\"servers\":[\"lobby\",\"survival\"]}");
        await(this::hubSaw, "proxy.players {\"reset\":true,\"players\":[]}");
        // PLAYERS_PER_MESSAGE + 1 joins, 301 when that is 300, so the census after the relink must
        // spill into a second frame.
        for (int i = 0; i <= UtpProxy.PLAYERS_PER_MESSAGE; i++) {
            proxy.run("join player" + i + " lobby");
        }
        hub.command("close 4000 census");
        await(this::hubSaw, "proxy.players {\"reset\":false");
        // Three census frames: the empty one at first link, then 300 names with reset true and 1
        // with reset false after the redial; names are counted by occurrences of the name key.
        assertEquals(List.of("reset true, 0 players", "reset true, 300 players", "reset false, 1 players"), lines("proxy.players")
                .map(line -> "reset " + line.contains("\"reset\":true") + ", " + (line.split("\"name\"", -1).length - 1) + " players")
                .toList());
    }

    @Test
    void eachMoveIsReportedToTheHub() throws Exception {
        hub = ProxyLinkTest.hub(seen);
        start(hub.getPort());
        await(this::hubSaw, "proxy.players");
        // fail sends a pre-connect to lobby and then a kick during connect, so Steve stays on
        // survival, and the plugin reports a switch to lobby followed by connected on survival.
        play("join Steve lobby", "move Steve survival", "fail Steve lobby", "leave Steve");
        await(this::hubSaw, "proxy.player.left");
        assertEquals(List.of(
                "proxy.player.switching {\"name\":\"Steve\",\"from\":null,\"to\":\"lobby\"}",
                "proxy.player.connected {\"name\":\"Steve\",\"server\":\"lobby\"}",
                "proxy.player.switching {\"name\":\"Steve\",\"from\":\"lobby\",\"to\":\"survival\"}",
                "proxy.player.connected {\"name\":\"Steve\",\"server\":\"survival\"}",
                "proxy.player.switching {\"name\":\"Steve\",\"from\":\"survival\",\"to\":\"lobby\"}",
                "proxy.player.connected {\"name\":\"Steve\",\"server\":\"survival\"}",
                "proxy.player.left {}"),
                lines("proxy.player.").map(line -> line.replaceAll("\"uuid\":\"[^\"]+\",?", "")).toList());
    }

    @Test
    void connectGivesTheOfflineLineThenOneLinkOnServersWithoutTheGarroToPlugin() throws Exception {
        // Reserves a free port and releases it, so the config points where no hub listens yet.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start(port);
        play("join Steve lobby", "join Hans survival de", "Steve /connect");
        // With no welcome yet the server name is empty, hence the single space after <white>.
        assertEquals("[Steve] <white> <gray>▶ <red>The audio tuner can't be reached right now. Try again later.\n",
                chat.toString(UTF_8));

        // The hub now opens on that port for the plugin to reach; only survival is listed as a
        // GarroTo server.
        hub = ProxyLinkTest.hub(seen, "port=" + port, "name=My Network", "servers=survival");
        await(this::hubSaw, "proxy.players");
        // Hans is on survival, a server the hub lists, and there /connect answers as an unknown
        // command.
        play("Steve /audio", "Steve /jukebox", "Hans /connect", "leave Hans");
        await(this::hubSaw, "proxy.player.left");
        List<String> tokens = lines("proxy.token.issue").toList();
        assertEquals(1, tokens.size());
        Matcher token = Pattern.compile("\\{\"token\":\"([\\w-]{43})\",\"playerUuid\":\"[\\w-]{36}\",\"playerName\":\"Steve\",\"expiresAt\":(\\d+)}")
                .matcher(tokens.get(0));
        assertTrue(token.find(), tokens.get(0));
        // The expiry must land within five seconds of now plus ConnectCommand.TTL, which the hover
        // text gives as 10 minutes.
        assertTrue(Math.abs(Long.parseLong(token.group(2)) - System.currentTimeMillis() - ConnectCommand.TTL.toMillis()) < 5_000);
        assertTrue(chat.toString(UTF_8).endsWith("\n[Steve] <white><click:open_url:'http://127.0.0.1:" + port + "/connect?token=" + token.group(1)
                + "'><hover:show_text:'<gray>Your personal link, valid for 10 minutes.'>My Network <gray>▶ "
                + "<green>Click here to open the My Network audio tuner.\n[Hans] Unknown command\n"), chat.toString(UTF_8));
    }

    @Test
    void stopClosesTheLinkWithANormalClosureForGood() throws Exception {
        hub = ProxyLinkTest.hub(seen);
        start(hub.getPort());
        await(this::hubSaw, "proxy.players");
        proxy.run("stop");
        // 1000 is the normal WebSocket closure; the single open line then shows no redial
        // followed.
        await(this::hubSaw, "closed 1000 proxy stopping");
        Thread.sleep(1_500); // a redial would come after 1 s
        assertEquals(1, lines("open ").count());
    }

    /** The proxy with lobby and survival and the plugin, linked to a hub on {@code port} unless it is null. */
    private void start(Integer port) throws Exception {
        if (port != null) {
            Files.createDirectories(plugins.resolve("garroto-proxy"));
            Files.writeString(plugins.resolve("garroto-proxy/config.toml"),
                    "[connect]\nurl = \"http://127.0.0.1:" + port + "\"\nsecret = \"s3cret\"\n");
        }
        proxy = new VelocityProxy(plugins, List.of("lobby", "survival"), new PrintStream(chat, true, UTF_8));
        // The test class loader already holds the plugin and its velocity-plugin.json, so no jar
        // is needed.
        proxy.load(getClass().getClassLoader());
        proxy.fire(new ProxyInitializeEvent());
    }

    private void play(String... lines) {
        for (String line : lines) {
            proxy.run(line);
        }
    }

    private String hubSaw() {
        return seen.toString(UTF_8);
    }

    private Stream<String> lines(String prefix) {
        return hubSaw().lines().filter(line -> line.startsWith(prefix));
    }
}
