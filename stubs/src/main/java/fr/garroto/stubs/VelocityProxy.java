/* Stand-in for the Velocity proxy: loads plugins/*.jar and plays players' moves and commands typed on the console. */
package fr.garroto.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy: its backend servers come from the command line, its plugins from
 * plugins/, and each console line is a player joining, moving, failing to
 * move, leaving or running a command; {@code stop} or the end of input stops it.
 */
public final class VelocityProxy implements ProxyServer, CommandManager {

    private static final Logger LOG = LoggerFactory.getLogger("velocity");

    private final Path plugins;
    private final PrintStream chat;
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, Online> players = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final List<Object> loaded = new ArrayList<>();

    /** Prints each chat line a player receives to {@code chat}. */
    public VelocityProxy(Path plugins, List<String> serverNames, PrintStream chat) {
        this.plugins = plugins;
        this.chat = chat;
        serverNames.forEach(name -> servers.put(name, () -> new ServerInfo(name)));
    }

    public static void main(String[] args) throws Exception {
        VelocityProxy proxy = new VelocityProxy(Path.of("plugins"), List.of(args), System.out);
        Files.createDirectories(proxy.plugins);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(proxy.plugins, "*.jar")) {
            for (Path jar : jars) {
                proxy.load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, VelocityProxy.class.getClassLoader()));
            }
        }
        proxy.fire(new ProxyInitializeEvent());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = console.readLine();
        } while (proxy.run(line == null ? "stop" : line));
    }

    /** Creates the plugin that velocity-plugin.json names, with its folder plugins/&lt;id&gt;. */
    public void load(ClassLoader loader) throws Exception {
        JsonObject description;
        try (var in = new InputStreamReader(loader.getResourceAsStream("velocity-plugin.json"), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(in).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Class<?> main = loader.loadClass(description.get("main").getAsString());
        // Only ProxyServer, Logger and the data folder are bound here, while Velocity's injector
        // also supplies others such as its EventManager, CommandManager and PluginContainer.
        loaded.add(Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(plugins.resolve(id));
        }).getInstance(main));
        LOG.info("Loaded plugin {}", id);
    }

    /** Calls every @Subscribe method whose parameter is the event's type. */
    public void fire(Object event) {
        for (Object plugin : loaded) {
            for (Method method : plugin.getClass().getMethods()) {
                // Handlers run in load and reflection order with Subscribe's priority ignored,
                // while Velocity orders handlers by priority.
                if (method.isAnnotationPresent(Subscribe.class)
                        && List.of(method.getParameterTypes()).equals(List.of(event.getClass()))) {
                    try {
                        method.invoke(plugin, event);
                    } catch (ReflectiveOperationException failure) {
                        LOG.error("{} failed on {}", method, event.getClass().getSimpleName(), failure.getCause());
                    }
                }
            }
        }
    }

    /** Plays one console line; false once the proxy has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> {
                Online player = new Online(words[1], Locale.forLanguageTag(words.length > 3 ? words[3] : "en"));
                players.put(player.name, player);
                connect(player, servers.get(words[2]));
            }
            case "move" -> connect(players.get(words[1]), servers.get(words[2]));
            case "fail" -> {
                Online player = players.get(words[1]);
                fire(new ServerPreConnectEvent(player, servers.get(words[2]), player.server));
                fire(new KickedFromServerEvent(player, true, new KickedFromServerEvent.Notify()));
            }
            case "leave" -> fire(new DisconnectEvent(players.remove(words[1])));
            case "stop" -> {
                fire(new ProxyShutdownEvent());
                return false;
            }
            default -> command(players.get(words[0]), words[1].substring(1).toLowerCase(Locale.ROOT));
        }
        return true;
    }

    private void connect(Online player, RegisteredServer target) {
        fire(new ServerPreConnectEvent(player, target, player.server));
        player.server = target;
        fire(new ServerPostConnectEvent(player));
    }

    private void command(Online player, String alias) {
        SimpleCommand command = commands.get(alias);
        SimpleCommand.Invocation invocation = () -> player;
        // An unregistered command, or one the player may not use, gets Unknown command here, while
        // Velocity passes such a command on to the player's backend server.
        if (command == null || !command.hasPermission(invocation)) {
            player.sendMessage(Component.text("Unknown command"));
        } else {
            command.execute(invocation);
        }
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public ProxyVersion getVersion() {
        // A fixed name and version, while Velocity reports its own build.
        return new ProxyVersion("Velocity stand-in", "1.0.0");
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            // The plugin is ignored here, while Velocity ties the command to that plugin.
            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    /** An offline-mode player: its uuid comes from its name. */
    private final class Online implements Player {
        private final String name;
        private final Locale locale;
        private volatile RegisteredServer server;

        Online(String name, Locale locale) {
            this.name = name;
            this.locale = locale;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Locale getEffectiveLocale() {
            return locale;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            RegisteredServer current = server;
            return current == null ? Optional.empty() : Optional.of(current::getServerInfo);
        }

        @Override
        public void sendMessage(Component message) {
            chat.println("[" + name + "] " + MiniMessage.miniMessage().serialize(message));
        }
    }
}
