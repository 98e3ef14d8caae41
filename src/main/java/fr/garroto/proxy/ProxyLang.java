package fr.garroto.proxy;

import fr.garroto.config.ChatFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.yaml.snakeyaml.Yaml;

/**
 * The proxy's chat lines, read from the jar's language files in six locales
 * and rendered with MiniMessage.
 */
public final class ProxyLang {

    /**
     * Only these codes are loaded from the jar, and only these are accepted as the hub's default
     * language.
     */
    static final List<String> LANGUAGES = List.of("en", "fr", "de", "es", "it", "nl");
    /**
     * Only these keys are kept, and any other lines in the files are ignored.
     */
    static final List<String> KEYS = List.of("connect.link", "connect.link-hover", "connect.offline");

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final Map<String, Map<String, String>> byLanguage;

    // Replaced when UTP Connect's welcome arrives, read for every chat line.
    private volatile String serverName = "";
    /**
     * This is used until a welcome brings a format with a message slot. chat() fills its
     * servername and message placeholders.
     */
    private volatile String chatTemplate = ChatFormat.toMiniMessage("&f{serverName} &7▶ {message}");
    private volatile String defaultLanguage = "en";

    ProxyLang(Map<String, Map<String, String>> byLanguage) {
        this.byLanguage = byLanguage;
    }

    /** Loads the six language files from the jar's lang/ folder. */
    public static ProxyLang load() {
        Map<String, Map<String, String>> byLanguage = new HashMap<>();
        for (String language : LANGUAGES) {
            // A file absent from the jar leaves that language out, and lookups fall through to the
            // next candidate.
            try (InputStream in = ProxyLang.class.getResourceAsStream("/lang/" + language + ".yml")) {
                if (in == null) {
                    continue;
                }
                // An empty file loads as null. lookup then finds no keys, so that language gets an
                // empty map.
                Map<String, Object> tree = new Yaml().load(in);
                Map<String, String> lines = new HashMap<>();
                for (String key : KEYS) {
                    Object value = lookup(tree, key);
                    // Non-string values such as lists or numbers are skipped, and that key falls
                    // back to another language.
                    if (value instanceof String text) {
                        lines.put(key, text);
                    }
                }
                byLanguage.put(language, lines);
            } catch (IOException | RuntimeException unreadable) {
                // A missing language falls back to the default, then English.
            }
        }
        return new ProxyLang(byLanguage);
    }

    /** {@code connect.link} walked through the nested YAML maps. */
    private static Object lookup(Map<String, Object> tree, String key) {
        Object node = tree;
        // "connect.link-hover" reads tree["connect"]["link-hover"]. A non-map part on the way
        // gives null.
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    /** Stores what the hub sent this link: names and the network's chat format. */
    public void applySettings(String serverName, String chatFormat, String defaultLanguage) {
        // The name is always replaced, even with a blank one.
        this.serverName = serverName;
        // A chat format without a message slot keeps the built-in default.
        if (ChatFormat.carriesMessage(chatFormat)) {
            this.chatTemplate = ChatFormat.toMiniMessage(chatFormat);
        }
        // An unknown language code keeps the previous default.
        if (LANGUAGES.contains(defaultLanguage)) {
            this.defaultLanguage = defaultLanguage;
        }
    }

    /**
     * A chat line, framed by the network's chat format: the server name fills
     * its name slot and the line {@link #render} gives for the key fills the
     * message slot.
     */
    public Component chat(Locale locale, String key) {
        Component body = render(locale, key);
        // The server name goes in unparsed, so tags in it print literally. The message is an
        // already built component and is not parsed again.
        return MINI.deserialize(chatTemplate,
                TagResolver.resolver(
                        Placeholder.unparsed("servername", serverName),
                        Placeholder.component("message", body)));
    }

    /** A message in the player's language, falling back to the hub's default, then English. */
    public Component render(Locale locale, String key) {
        return MINI.deserialize(template(locale, key),
                Placeholder.unparsed("server", serverName));
    }

    private String template(Locale locale, String key) {
        // Only the language part is used, so "fr_CA" becomes "fr". A null locale goes straight to
        // the hub's default.
        String language = locale == null ? defaultLanguage : locale.getLanguage().toLowerCase(Locale.ROOT);
        // Example: a German player with the hub's default "fr" tries de, then fr, then en. Repeats
        // in this list only cost an extra lookup.
        for (String candidate : List.of(language, defaultLanguage, "en")) {
            String found = byLanguage.getOrDefault(candidate, Map.of()).get(key);
            if (found != null) {
                return found;
            }
        }
        // The raw key is shown when no language has the line, so a gap is visible rather than
        // blank.
        return key;
    }
}
