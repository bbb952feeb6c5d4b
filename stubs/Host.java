/*
 * Stand-in for the BungeeCord proxy that loads this plugin (no registry serves the proxy itself).
 * It loads the jars in a plugins folder with the API's real PluginManager, then reads console lines:
 *   <command line>                        dispatched as the console, e.g. "list add Alex"
 *   login <name> <uuid> [permission ...]  fires PostLoginEvent and tells whether the player stayed
 *   as <name> <command line>              dispatched as that logged-in player
 * Every message a sender receives is printed as plain text. Calls it doesn't serve throw.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class Host extends ProxyServer {

    final File pluginsFolder;
    final Logger logger = Logger.getLogger("Host");
    final PluginManager pluginManager = new PluginManager(this);
    final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);
    final Map<String, ProxiedPlayer> players = new HashMap<>();
    final List<String> replies = new ArrayList<>();
    /**
     * Only isLogCommands answers here, with false. Every other ProxyConfig getter throws, where a
     * real proxy gives the values from its config file.
     */
    final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class},
            (proxy, method, args) -> method.getName().equals("isLogCommands") ? false : no());
    String kicked;

    public Host(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                host.handle(line).forEach(System.out::println);
            } catch (RuntimeException e) {
                System.out.println("Could not run that line: " + e);
            }
        }
    }

    /** Runs one console line and gives the lines that it printed. */
    public List<String> handle(String line) {
        replies.clear();
        String[] words = line.trim().split(" +", 3);
        if (words[0].equals("login")) {
            String[] all = line.trim().split(" +");
            login(all[1], UUID.fromString(all[2]), Set.of(Arrays.copyOfRange(all, 3, all.length)));
        } else if (words[0].equals("as")) {
            ProxiedPlayer player = players.get(words[1]);
            if (player == null) {
                replies.add(words[1] + " is not logged in");
            } else {
                dispatch(player, words.length > 2 ? words[2] : "");
            }
        } else if (!line.isBlank()) {
            dispatch(console, line.trim());
        }
        return new ArrayList<>(replies);
    }

    void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) {
            replies.add("Unknown command: " + commandLine);
        }
    }

    void login(String name, UUID uuid, Set<String> permissions) {
        kicked = null;
        ProxiedPlayer player = sender(ProxiedPlayer.class, name, uuid, permissions);
        pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        if (kicked == null) {
            players.put(name, player);
            replies.add(name + " stayed");
        } else {
            players.remove(name);
            replies.add(name + " was disconnected: " + kicked);
        }
    }

    /** A sender of the given type; null permissions means it holds every permission, as the console. */
    <T> T sender(Class<T> type, String name, UUID uuid, Set<String> permissions) {
        // Any method not handled below throws UnsupportedOperationException, so calls such as
        // getPermissions on the console or a player fail here, where a real proxy serves them.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "getUniqueId": return uuid;
                case "hasPermission": return permissions == null || permissions.contains((String) args[0]);
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "sendMessage": replies.add(plain(args[0])); return null;
                // disconnect only records the reason, and login then leaves the player out of
                // players. No connection is closed, unlike on a real proxy.
                case "disconnect": kicked = plain(args[0]); return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    static String plain(Object message) {
        String text = message instanceof BaseComponent ? ((BaseComponent) message).toPlainText()
                : message instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) message) : String.valueOf(message);
        return ChatColor.stripColor(text);
    }

    static <T> T no() {
        throw new UnsupportedOperationException();
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public CommandSender getConsole() { return console; }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }

    @Override public String getName() { return no(); }
    @Override public String getVersion() { return no(); }
    @Override public String getTranslation(String name, Object... args) { return no(); }
    /**
     * getPlayers and both getPlayer methods throw here, although a real proxy returns its online
     * players. The players that login keeps serve only the "as" lines.
     */
    @Override public Collection<ProxiedPlayer> getPlayers() { return no(); }
    @Override public ProxiedPlayer getPlayer(String name) { return no(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
    @Override public Map<String, ServerInfo> getServers() { return no(); }
    @Override public ServerInfo getServerInfo(String name) { return no(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    @Override public ReconnectHandler getReconnectHandler() { return no(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { no(); }
    @Override public void stop() { no(); }
    @Override public void stop(String reason) { no(); }
    @Override public void registerChannel(String channel) { no(); }
    @Override public void unregisterChannel(String channel) { no(); }
    @Override public Collection<String> getChannels() { return no(); }
    @Override public String getGameVersion() { return no(); }
    @Override public int getProtocolVersion() { return no(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
    @Override public TaskScheduler getScheduler() { return no(); }
    @Override public int getOnlineCount() { return no(); }
    @Override public void broadcast(String message) { no(); }
    @Override public void broadcast(BaseComponent... message) { no(); }
    @Override public void broadcast(BaseComponent message) { no(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return no(); }
    @Override public Title createTitle() { return no(); }
    @Override public Unsafe unsafe() { return no(); }
}
