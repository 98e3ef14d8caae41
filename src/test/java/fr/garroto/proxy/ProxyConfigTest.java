package fr.garroto.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

final class ProxyConfigTest {

    @Test
    void eachProblemIsNamedAndAValidFileGivesTheLinks() {
        assertEquals(List.of("connect.url: your UTP Connect's address, as in your servers' config.yml",
                        "connect.secret: the same secret as in your servers' config.yml"),
                problems("[connect]\nurl = \"https://connect.example.com\"\nsecret = \" \""));
        assertEquals(List.of("connect.url must start with https:// (hub.example.org)"),
                problems("[connect]\nurl = \"hub.example.org\"\nsecret = \"s3cret\""));
        assertTrue(problems("[connect\nurl =").get(0).startsWith("config.toml is not valid TOML: "));

        ProxyConfig config = ((ProxyConfig.Result.Valid) ProxyConfig.parse(
                "[connect]\nurl = \"https://hub.example.org//\"\nsecret = \"s3cret\"")).config();
        assertEquals("wss://hub.example.org/ws/proxy", config.webSocketUrl());
        assertEquals("https://hub.example.org/connect?token=abc", config.playerLink("abc"));
    }

    /**
     * The cast makes a text that parses as Valid fail the test with a ClassCastException.
     */
    private static List<String> problems(String text) {
        return ((ProxyConfig.Result.Invalid) ProxyConfig.parse(text)).problems();
    }
}
