/*
 * Checks ProxyLang's line lookup and chat framing. Every key renders in every shipped language,
 * and differs from English unless the language is English. A player whose language has no lines
 * gets the hub's default language, else English. The network's chat format frames each line, and a
 * built-in white name and gray arrow are used when the format lacks a {message} slot.
 */
package fr.garroto.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;

final class ProxyLangTest {

    private static final Locale PORTUGUESE = Locale.forLanguageTag("pt");

    @Test
    void linesComeInThePlayersLanguageElseTheHubsDefaultElseEnglish() {
        ProxyLang lang = ProxyLang.load();
        String english = text(lang.render(Locale.ENGLISH, "connect.offline"));
        for (String language : ProxyLang.LANGUAGES) {
            for (String key : ProxyLang.KEYS) {
                String line = text(lang.render(Locale.forLanguageTag(language), key));
                assertNotEquals(key, line);
                assertEquals(language.equals("en"), line.equals(text(lang.render(Locale.ENGLISH, key))), language + " " + key);
            }
        }
        assertEquals("<red>Le tuner audio est injoignable pour le moment. Réessaie plus tard.",
                text(lang.render(Locale.FRENCH, "connect.offline")));

        // Portuguese cannot be among LANGUAGES, since the loop above would then demand it differ
        // from English. With a hub default that has no lines either, a Portuguese player gets
        // English; once the default is German, they get German.
        lang.applySettings("My Network", "", "pt");
        assertEquals(english, text(lang.render(PORTUGUESE, "connect.offline")));
        lang.applySettings("My Network", "", "de");
        assertEquals(text(lang.render(Locale.GERMAN, "connect.offline")), text(lang.render(PORTUGUESE, "connect.offline")));
    }

    @Test
    void theNetworksChatFormatFramesEachLineUnlessItHasNoMessageSlot() {
        ProxyLang lang = ProxyLang.load();
        // ChatFormat turns &6&L into <gold><bold> and &r into <reset>, so the framing styles stop
        // before the line's own red text.
        lang.applySettings("My Network", "&6&L{serverName} &8» &r{message}", "en");
        assertEquals("<bold><gold>My Network <dark_gray>» </dark_gray></gold></bold>"
                        + "<red>The audio tuner can't be reached right now. Try again later.",
                text(lang.chat(Locale.ENGLISH, "connect.offline")));

        ProxyLang plain = ProxyLang.load();
        plain.applySettings("My Network", "&c{serverName}", "en");
        assertEquals("<white>My Network <gray>▶ <red>The audio tuner can't be reached right now. Try again later.",
                text(plain.chat(Locale.ENGLISH, "connect.offline")));
    }

    private static String text(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }
}
