package fr.garroto.proxy;

import com.moandjiezana.toml.Toml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The two settings the link is made of. */
public record ProxyConfig(String connectUrl, String secret) {

    static final String FILE = "config.toml";

    private static final String TEMPLATE = """
            # GarroTo Proxy — links your Velocity network to your UTP Connect.
            #
            # The same two values as connect.url and connect.secret in each server's
            # plugins/GarroTo/config.yml. Then restart the proxy.
            [connect]
            url = "https://connect.example.com"
            secret = ""
            """;

    /**
     * Callers branch on the two records: Valid carries a usable config, while Invalid carries
     * every problem found rather than only the first one.
     */
    public sealed interface Result permits Result.Valid, Result.Invalid {
        record Valid(ProxyConfig config) implements Result {}
        record Invalid(List<String> problems) implements Result {}
    }

    /** Reads the file, creating it with the template when it does not exist yet. */
    public static Result load(Path folder) throws IOException {
        Path file = folder.resolve(FILE);
        if (!Files.exists(file)) {
            Files.createDirectories(folder);
            Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
        }
        return parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    static Result parse(String text) {
        Toml toml;
        try {
            // The TOML reader fails with a runtime exception on malformed text, which is turned
            // into an Invalid result so the caller can log it.
            toml = new Toml().read(text);
        } catch (RuntimeException unreadable) {
            return new Result.Invalid(List.of("config.toml is not valid TOML: " + unreadable.getMessage()));
        }
        String url = trimmed(toml.getString("connect.url", "")).replaceAll("/+$", "");
        String secret = trimmed(toml.getString("connect.secret", ""));

        List<String> problems = new ArrayList<>();
        // The template's placeholder address counts as unset, so a freshly written template is
        // always Invalid (its secret is also empty) until both values are edited.
        if (url.isEmpty() || url.equals("https://connect.example.com")) {
            problems.add("connect.url: your UTP Connect's address, as in your servers' config.yml");
        } else if (!url.startsWith("https://") && !url.startsWith("http://")) {
            problems.add("connect.url must start with https:// (" + url + ")");
        }
        if (secret.isEmpty()) {
            problems.add("connect.secret: the same secret as in your servers' config.yml");
        }
        return problems.isEmpty()
                ? new Result.Valid(new ProxyConfig(url, secret))
                : new Result.Invalid(problems);
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /** wss:// (ws:// for an http:// Connect) plus the proxy endpoint. */
    public String webSocketUrl() {
        String base = connectUrl.startsWith("https://")
                ? "wss://" + connectUrl.substring("https://".length())
                : "ws://" + connectUrl.substring("http://".length());
        return base + "/ws/proxy";
    }

    /** The one-time page a player opens for the given token. */
    public String playerLink(String token) {
        return connectUrl + "/connect?token=" + token;
    }
}
