/* Stand-in for the UTP Connect hub: the proxy endpoint /ws/proxy only, on loopback, driven from the console. */
package fr.garroto.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The hub's side of the proxy link. Settings, as key=value arguments: port,
 * secret, name, language, format and servers (the GarroTo servers, comma
 * separated). Prints every frame and close it sees; console lines
 * {@code servers <name>...}, {@code ping} and {@code close <code> [reason]}
 * speak to the linked proxies.
 */
public final class UtpConnectHub extends WebSocketServer {

    private final Properties settings;
    private final PrintStream out;
    private volatile List<String> utpServers;

    public UtpConnectHub(Properties settings, PrintStream out) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("port", "8765"))));
        this.settings = settings;
        this.out = out;
        this.utpServers = Arrays.stream(settings.getProperty("servers", "").split(",")).filter(s -> !s.isBlank()).toList();
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        UtpConnectHub hub = new UtpConnectHub(settings(args), System.out);
        hub.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            hub.command(line);
        }
        hub.stop();
    }

    /** The key=value arguments as settings; a later key wins. */
    public static Properties settings(String... args) {
        Properties settings = new Properties();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            settings.setProperty(pair[0], pair[1]);
        }
        return settings;
    }

    /** Runs one console line. */
    public void command(String line) {
        List<String> words = List.of(line.trim().split("\\s+"));
        switch (words.get(0)) {
            case "servers" -> {
                utpServers = words.subList(1, words.size());
                JsonObject data = new JsonObject();
                data.add("utpServers", strings(utpServers));
                broadcast(frame("proxy.servers", data));
            }
            case "ping" -> broadcast(frame("system.ping", new JsonObject()));
            case "close" -> getConnections().forEach(link -> link.close(Integer.parseInt(words.get(1)),
                    String.join(" ", words.subList(Math.min(2, words.size()), words.size()))));
            default -> out.println("commands: servers <name>..., ping, close <code> [reason]");
        }
    }

    @Override
    public void onStart() {
        out.println("UTP Connect stand-in listening on http://127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket link, ClientHandshake handshake) {
        out.println("open " + handshake.getResourceDescriptor() + " " + handshake.getFieldValue("User-Agent"));
        if (!handshake.getResourceDescriptor().equals("/ws/proxy")) {
            link.close(1008, "no such endpoint");
        } else if (!handshake.getFieldValue("Authorization").equals("Bearer " + settings.getProperty("secret", ""))) {
            link.close(4401, "secret refused");
        }
    }

    @Override
    public void onMessage(WebSocket link, String text) {
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        String type = frame.get("type").getAsString();
        JsonElement data = frame.get("data");
        out.println(type + " " + data);
        if (!type.equals("proxy.hello")) {
            return;
        }
        if (data.getAsJsonObject().get("protocolVersion").getAsInt() != 1) {
            link.close(4002, "this hub speaks protocol version 1");
            return;
        }
        JsonObject welcome = new JsonObject();
        welcome.addProperty("serverName", settings.getProperty("name", "UTP Network"));
        welcome.addProperty("defaultLanguage", settings.getProperty("language", "en"));
        welcome.addProperty("chatFormat", settings.getProperty("format", ""));
        welcome.add("utpServers", strings(utpServers));
        link.send(frame("proxy.welcome", welcome));
    }

    @Override
    public void onClose(WebSocket link, int code, String reason, boolean remote) {
        out.println("closed " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket link, Exception error) {
        out.println("error " + error);
    }

    private static String frame(String type, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("v", 1);
        frame.addProperty("type", type);
        frame.addProperty("ts", System.currentTimeMillis());
        frame.add("data", data);
        return frame.toString();
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
