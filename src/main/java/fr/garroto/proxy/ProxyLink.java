package fr.garroto.proxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * The outgoing link to the UTP Connect hub. Dials {@code wss://<host>/ws/proxy},
 * keeps it open with backoff, and serializes sends on a chain so frames leave
 * in order.
 *
 * Closes that mean "stop" rather than "retry": 4401 (the secret was refused)
 * and 4002 (this proxy plugin was refused).
 */
public final class ProxyLink {

    public static final int PROTOCOL_VERSION = 1;

    /**
     * Nulls are serialized, so a null Switching.from goes out as "from": null instead of being
     * left out.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final long BACKOFF_BASE_MS = 1_000L;
    private static final long BACKOFF_MAX_MS = 30_000L;

    /** What the hub answered: how to name groups and render chat, and what runs the plugin. */
    public interface Listener {
        void onWelcome(String serverName, String defaultLanguage, String chatFormat, List<String> utpServers);
        /** proxy.servers — the hub's roster changed. */
        void onServers(List<String> utpServers);
        /** The socket went away (close or error). */
        void onLost();
    }

    private final URI uri;
    private final String secret;
    private final String userAgent;
    private final JsonObject hello;
    private final Listener listener;
    private final Logger log;

    private final ScheduledExecutorService scheduler;
    private final HttpClient http;
    /**
     * Counts consecutive failed attempts. It is reset to zero when a socket opens.
     */
    private final AtomicInteger attempt = new AtomicInteger();

    private volatile boolean running;
    private volatile WebSocket socket;
    private volatile boolean welcomed;

    /** Ordered send chain — every frame leaves strictly after the previously enqueued one. */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    public ProxyLink(String url, String secret, String userAgent, JsonObject hello,
                     Listener listener, Logger log) {
        this.uri = URI.create(url);
        this.secret = secret;
        this.userAgent = userAgent;
        this.hello = hello;
        this.listener = listener;
        this.log = log;
        // A daemon thread, so the link never keeps the JVM alive on its own.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "utp-proxy-link");
            thread.setDaemon(true);
            return thread;
        });
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .executor(scheduler)
                .build();
    }

    /** Dials, and from now on keeps the link alive until {@link #stop}. */
    public void start() {
        // A second start does not dial twice.
        if (running) return;
        running = true;
        connect();
    }

    public void stop() {
        // Cleared first so the close callback and any pending reconnect see the stop and do not
        // dial again.
        running = false;
        WebSocket current = socket;
        socket = null;
        if (current != null) {
            current.sendClose(WebSocket.NORMAL_CLOSURE, "proxy stopping");
        }
        scheduler.shutdownNow();
    }

    /** True between proxy.welcome and the next loss — gates what the command offers. */
    public boolean isLinked() {
        // Both are needed. welcomed alone could be left over from a socket that has since closed.
        return welcomed && socket != null;
    }

    /** Sends a message type; silently dropped while not linked. */
    public void send(String type, Object data) {
        WebSocket current = socket;
        // Frames before the welcome are dropped. Only proxy.hello goes out earlier, and connect
        // enqueues it directly.
        if (current == null || !welcomed) {
            return;
        }
        enqueue(current, encode(type, data));
    }

    /** The frame shape every type shares. */
    static String encode(String type, Object data) {
        JsonObject envelope = new JsonObject();
        // Every frame looks like {"v":1,"id":<uuid>,"type":...,"ts":<epoch ms>,"data":...}.
        envelope.addProperty("v", PROTOCOL_VERSION);
        envelope.addProperty("id", UUID.randomUUID().toString());
        envelope.addProperty("type", type);
        envelope.addProperty("ts", System.currentTimeMillis());
        envelope.add("data", GSON.toJsonTree(data));
        return envelope.toString();
    }

    /**
     * Synchronized so two callers cannot both extend the same tail and lose a frame. The JDK
     * WebSocket allows one outstanding sendText at a time, and chaining on the previous completion
     * keeps to that.
     */
    private synchronized void enqueue(WebSocket target, String json) {
        sendChain = sendChain
                .thenCompose(ignored -> target.sendText(json, true))
                .exceptionally(error -> null); // a failed send must not poison the chain for later frames
    }

    private void connect() {
        if (!running) return;
        // The secret travels as a bearer header on the handshake.
        http.newWebSocketBuilder()
                .header("Authorization", "Bearer " + secret)
                .header("User-Agent", userAgent)
                .connectTimeout(CONNECT_TIMEOUT)
                .buildAsync(uri, new SocketListener())
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        scheduleReconnect(rootCause(error));
                        return;
                    }
                    socket = ws;
                    // A fresh socket stays unwelcomed until its own proxy.welcome arrives.
                    welcomed = false;
                    attempt.set(0);
                    // This bypasses send(), which would drop the frame while welcomed is still
                    // false.
                    enqueue(ws, encode("proxy.hello", hello));
                });
    }

    private void scheduleReconnect(String reason) {
        if (!running) return;
        socket = null;
        welcomed = false;
        int tries = attempt.getAndIncrement();
        // The delay is 1s, 2s, 4s, 8s, 16s, then 30s from the sixth try on, since 32s is capped.
        // The shift stops at 5, so it cannot overflow.
        long delay = Math.min(BACKOFF_MAX_MS, BACKOFF_BASE_MS << Math.min(tries, 5));
        // Logs the first three failures, then every tenth attempt, so a long outage does not flood
        // the log.
        if (tries < 3) {
            log.warn("Link to UTP Connect lost ({}), retrying in {}s", reason, delay / 1000);
        } else if (tries % 10 == 0) {
            log.warn("UTP Connect still unreachable after {} attempts ({})", tries, reason);
        }
        try {
            scheduler.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
        } catch (RuntimeException shuttingDown) {
            // stop() raced us: the link is closing and this attempt is moot.
        }
    }

    /** Unreadable frames are dropped and unknown types ignored. */
    private void onMessage(String text) {
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException unreadable) {
            return;
        }
        // A frame without a type falls to the default branch and is ignored.
        String type = envelope.has("type") ? envelope.get("type").getAsString() : "";
        JsonElement data = envelope.get("data");

        switch (type) {
            // The pong goes through send(), so a ping before the welcome gets no answer.
            case "system.ping" -> send("system.pong", Map.of());
            case "proxy.welcome" -> {
                JsonObject welcome = data.getAsJsonObject();
                welcomed = true;
                log.info("Linked to UTP Connect ({})", uri.getHost());
                listener.onWelcome(
                        welcome.get("serverName").getAsString(),
                        welcome.get("defaultLanguage").getAsString(),
                        welcome.has("chatFormat") ? welcome.get("chatFormat").getAsString() : "",
                        strings(welcome.get("utpServers")));
            }
            case "proxy.servers" -> listener.onServers(strings(data.getAsJsonObject().get("utpServers")));
            default -> {
                // A newer hub may speak messages this plugin does not know: skip them.
            }
        }
    }

    private static List<String> strings(JsonElement array) {
        List<String> out = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            // A missing or non-array field gives an empty list.
            array.getAsJsonArray().forEach(element -> out.add(element.getAsString()));
        }
        return out;
    }

    /** The deepest cause's message, or its class name when it has none. */
    private static String rootCause(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    private final class SocketListener implements WebSocket.Listener {
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // Asks for one message at a time. onText requests the next.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Text may arrive in several parts, and they are joined until last is true.
            buffer.append(data);
            if (last) {
                String message = buffer.toString();
                buffer.setLength(0);
                try {
                    onMessage(message);
                } catch (RuntimeException failure) {
                    // Nothing one frame can do may take the whole link down with it.
                    log.warn("A message from UTP Connect could not be read ({})", failure.getMessage());
                }
            }
            // The next message is requested even after a failure, so the link keeps reading.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            socket = null;
            welcomed = false;
            listener.onLost();
            // 4401 and 4002 clear running, so scheduleReconnect does nothing. Only a proxy restart
            // dials again.
            if (statusCode == 4401) {
                running = false;
                log.error("UTP Connect refused the secret: check connect.secret in config.toml, then restart the proxy");
                return null;
            }
            if (statusCode == 4002) {
                running = false;
                log.error("UTP Connect refused this proxy plugin: {}", reason);
                return null;
            }
            scheduleReconnect(reason == null || reason.isBlank() ? "code " + statusCode : reason);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // The JDK WebSocket calls nothing more after onError, so a new socket is dialled here.
            listener.onLost();
            scheduleReconnect(rootCause(error));
        }
    }
}
