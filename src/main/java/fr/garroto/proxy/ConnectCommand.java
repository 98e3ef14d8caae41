package fr.garroto.proxy;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

/**
 * {@code /connect} — gives the player their one-time link to the web audio
 * tuner. Offered to players on servers that Connect does not list as running
 * the plugin.
 */
final class ConnectCommand implements SimpleCommand {

    /** Five seconds: the minimum gap between two links for one player. */
    private static final long GAP_MS = 5_000L;

    /** How long a link stays valid from the moment it is issued. */
    static final Duration TTL = Duration.ofMinutes(10);

    // 32 random bytes, base64url: the token must stay far beyond guessable.
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Padding is dropped so the token carries no '=' in the link's query string. 32 bytes encode
     * to 43 characters.
     */
    private static final Base64.Encoder ENCODER =
            Base64.getUrlEncoder().withoutPadding();

    private final ProxyConfig config;
    private final ProxyLang lang;
    private final ProxyLink link;
    private final Supplier<Set<String>> utpServers;
    /**
     * Holds the time of each player's latest link, keyed by UUID. Only execute writes it.
     */
    private final Map<UUID, Long> lastLink = new ConcurrentHashMap<>();

    ConnectCommand(ProxyConfig config, ProxyLang lang, ProxyLink link,
                   Supplier<Set<String>> utpServers) {
        this.config = config;
        this.lang = lang;
        this.link = link;
        this.utpServers = utpServers;
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        if (!(invocation.source() instanceof Player player)) {
            // Only players can use it.
            return false;
        }
        // Players on a server the hub lists as running the plugin do not get the command. Neither
        // do players with no current server.
        return player.getCurrentServer()
                .map(connection -> !utpServers.get().contains(connection.getServerInfo().getName()))
                .orElse(false);
    }

    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player player)) {
            return;
        }
        Locale locale = player.getEffectiveLocale();

        // Connect down or not yet linked: say so instead of printing a link
        // that could not work.
        if (!link.isLinked()) {
            player.sendMessage(lang.chat(locale, "connect.offline"));
            return;
        }

        // Answer the first run, then ignore repeats within the gap.
        long now = System.currentTimeMillis();
        Long last = lastLink.get(player.getUniqueId());
        // Example: a link issued at 1,000 ms means a rerun at 5,999 ms gets no answer, and a rerun
        // at 6,000 ms issues a new one.
        if (last != null && now - last < GAP_MS) {
            return;
        }
        // The time is recorded before sending, so a link the socket dropped still starts the gap.
        lastLink.put(player.getUniqueId(), now);

        String token = newToken();
        // The hub hears of the token before the player sees it. expiresAt is the issue time plus
        // ten minutes, in epoch milliseconds.
        link.send("proxy.token.issue", new Messages.TokenIssue(
                token, player.getUniqueId().toString(), player.getUsername(),
                now + TTL.toMillis()));
        Component line = lang.chat(locale, "connect.link")
                .clickEvent(ClickEvent.openUrl(config.playerLink(token)))
                .hoverEvent(HoverEvent.showText(lang.render(locale, "connect.link-hover")));
        player.sendMessage(line);
    }

    /** 32 random bytes as base64url. */
    static String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return ENCODER.encodeToString(bytes);
    }
}
