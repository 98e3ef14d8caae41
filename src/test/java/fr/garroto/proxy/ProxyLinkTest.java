package fr.garroto.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import fr.garroto.stubs.UtpConnectHub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

final class ProxyLinkTest {

    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private UtpConnectHub hub;

    @AfterEach
    void stopHub() throws InterruptedException {
        hub.stop();
    }

    @Test
    void theLinkIsWelcomedAnswersPingsTakesServerListsAndRedialsWhenLost() throws Exception {
        hub = hub(seen, "name=My Network", "language=fr", "format=&6{serverName} {message}", "servers=survival");
        ProxyLink link = link("s3cret", 1);
        link.start();
        await(() -> seen.toString(UTF_8), "open /ws/proxy GarroTo-Proxy/1.0.0\nproxy.hello {\"protocolVersion\":1}");
        await(heard::toString, "[welcome My Network fr &6{serverName} {message} [survival]]");
        assertTrue(link.isLinked());

        hub.command("ping");
        await(() -> seen.toString(UTF_8), "system.pong {}");
        hub.command("servers lobby creative");
        // heard.toString() ends with the latest list followed by the outer list's closing bracket,
        // which is why the expected text ends in two brackets.
        await(heard::toString, "[lobby, creative]]");

        hub.command("close 4000 maintenance");
        // The 4000 close makes the link report lost and redial; the new welcome carries lobby and
        // creative from the servers command, not the survival it began with.
        await(heard::toString, "[lobby, creative], lost, welcome My Network fr &6{serverName} {message} [lobby, creative]]");
        link.stop();
    }

    @Test
    void aRefusedSecretOrPluginStopsTheLinkForGood() throws Exception {
        hub = hub(seen);
        // The hub closes the wrong secret with 4401 and protocol version 2 with 4002.
        link("wrong", 1).start();
        link("s3cret", 2).start();
        await(() -> seen.toString(UTF_8), "closed 4401 secret refused");
        await(() -> seen.toString(UTF_8), "closed 4002 this hub speaks protocol version 1");
        Thread.sleep(1_500); // the first redial comes after 1 s
        // One open per link; split yields one piece more than the number of matches.
        assertEquals(2, seen.toString(UTF_8).split("open ").length - 1, seen.toString(UTF_8));
    }

    private ProxyLink link(String secret, int protocolVersion) {
        JsonObject hello = new JsonObject();
        hello.addProperty("protocolVersion", protocolVersion);
        return new ProxyLink("ws://127.0.0.1:" + hub.getPort() + "/ws/proxy", secret, "GarroTo-Proxy/1.0.0", hello,
                new ProxyLink.Listener() {
                    @Override
                    public void onWelcome(String serverName, String defaultLanguage, String chatFormat, List<String> servers) {
                        heard.add(String.join(" ", "welcome", serverName, defaultLanguage, chatFormat, servers.toString()));
                    }

                    @Override
                    public void onServers(List<String> servers) {
                        heard.add(servers.toString());
                    }

                    @Override
                    public void onLost() {
                        heard.add("lost");
                    }
                },
                LoggerFactory.getLogger(ProxyLinkTest.class));
    }

    /** The stand-in hub on a free loopback port, secret s3cret, printing to {@code out}. */
    static UtpConnectHub hub(ByteArrayOutputStream out, String... settings) throws InterruptedException {
        // Defaults come first because settings() lets a later key win, so a caller's port=
        // replaces port=0, which asks the system for any free port.
        String[] all = Stream.concat(Stream.of("port=0", "secret=s3cret"), Stream.of(settings)).toArray(String[]::new);
        UtpConnectHub hub = new UtpConnectHub(UtpConnectHub.settings(all), new PrintStream(out, true, UTF_8));
        hub.start();
        // WebSocketServer.start() binds on its own thread, so the hub waits for onStart's
        // listening line before its port is read.
        await(() -> out.toString(UTF_8), "listening");
        return hub;
    }

    /** Waits up to five seconds for {@code text} to show in what {@code seen} gives. */
    static void await(Supplier<String> seen, String text) throws InterruptedException {
        // At most 100 polls 50 ms apart, about five seconds, before the assert prints all that was
        // seen.
        for (int i = 0; i < 100 && !seen.get().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(seen.get().contains(text), () -> "no «" + text + "» in:\n" + seen.get());
    }
}
