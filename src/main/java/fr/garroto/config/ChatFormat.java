package fr.garroto.config;

/**
 * A network's chat format: legacy {@code &} codes around the slots
 * {@code {serverName}} and {@code {message}}, as UTP Connect sends it.
 */
public final class ChatFormat {

    /** The legacy codes, each at the index of its MiniMessage tag in {@link #TAGS}. */
    private static final String CODES = "0123456789abcdefklmnor";
    /**
     * Must stay in step with CODES: &l is at index 17, so it gives "bold".
     */
    private static final String[] TAGS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    private ChatFormat() {}

    /** The MiniMessage template: codes become tags, the slots {@code <servername>} and {@code <message>}. */
    public static String toMiniMessage(String format) {
        StringBuilder template = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            // A code needs a following character, so a trailing & stays text; an unknown letter
            // like &z keeps the & and leaves the letter as text. Case is ignored: &L is bold.
            int code = format.charAt(i) == '&' && i + 1 < format.length()
                    ? CODES.indexOf(Character.toLowerCase(format.charAt(i + 1)))
                    : -1;
            if (code < 0) {
                template.append(format.charAt(i));
            } else {
                template.append('<').append(TAGS[code]).append('>');
                i++;
            }
        }
        // Slots are swapped last, so the braces are never taken for codes: "&6{serverName}
        // {message}" gives "<gold><servername> <message>".
        return template.toString()
                .replace("{serverName}", "<servername>")
                .replace("{message}", "<message>");
    }

    /** Whether the format has the slot the chat line goes in. */
    public static boolean carriesMessage(String format) {
        return format.contains("{message}");
    }
}
