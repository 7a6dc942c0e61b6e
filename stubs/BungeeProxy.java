// Stand-in for the BungeeCord proxy, which can't be had here (Maven Central serves only its API):
// a plain ProxyServer whose members that nothing calls do nothing. It loads the plug-in jars in
// a folder with the API's own PluginManager, and has one online player at a fixed loopback
// address, holding the permissions named on the command line. Each line of standard input is a
// ChatEvent from that player; what the player sends to the server (chat) and what the player is
// told (sendMessage) are printed. At the end of input it waits for running tasks, then exits.
// Run: java -cp "$(cat target/classpath.txt)" stubs/BungeeProxy.java PLUGINS_FOLDER [PERMISSION...]
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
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
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stands in for BungeeCord's proxy: the player and scheduler are dynamic proxies built by stand,
 * whose unhandled methods give null or a primitive's default value, and many ProxyServer members
 * answer with null, empty or fixed values instead of live proxy state.
 */
public class BungeeProxy extends ProxyServer {
	private final File pluginsFolder;
	private final Logger logger = Logger.getLogger("BungeeProxy");
	private final PluginManager pluginManager;
	private final ProxiedPlayer player;
	private final List<Thread> tasks = new CopyOnWriteArrayList<>();
	private final TaskScheduler scheduler;

	BungeeProxy(File pluginsFolder, Set<String> permissions) {
		this.pluginsFolder = pluginsFolder;
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 25565);
		player = stand(ProxiedPlayer.class, (name, args) -> switch (name) {
			case "getName", "getDisplayName", "toString" -> "Player";
			case "getAddress", "getSocketAddress" -> address;
			case "hasPermission" -> permissions.contains(args[0]);
			case "getPermissions" -> permissions;
			case "isConnected" -> true;
			case "chat" -> print("[to server] <Player> " + args[0]);
			case "sendMessage" -> print("[to Player] " + text(args[args.length - 1]));
			default -> null;
		});
		// Only runAsync acts, starting a plain thread and returning null; schedule and cancel
		// calls are ignored, unlike BungeeCord, whose scheduler runs delayed and repeating tasks
		// and returns a ScheduledTask.
		scheduler = stand(TaskScheduler.class, (name, args) -> {
			if (name.equals("runAsync")) {
				Thread thread = new Thread((Runnable) args[1]);
				tasks.add(thread);
				thread.start();
			}
			return null;
		});
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
	}

	interface Answers {
		Object answer(String name, Object[] args);
	}

	/**
	 * An instance of the interface whose methods give what answers gives, or else their type's
	 * default value.
	 */
	static <T> T stand(Class<T> type, Answers answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			Object answer = answers.answer(method.getName(), args == null ? new Object[0] : args);
			Class<?> returns = method.getReturnType();
			return answer != null || !returns.isPrimitive() || returns == void.class ? answer : Array.get(Array.newInstance(returns, 1), 0);
		}));
	}

	static Object print(String line) {
		System.out.println(line);
		return null;
	}

	static String text(Object message) {
		if (message instanceof BaseComponent[] components)
			return ChatColor.stripColor(BaseComponent.toPlainText(components));
		return ChatColor.stripColor(message instanceof BaseComponent component ? component.toPlainText() : String.valueOf(message));
	}

	public static void main(String[] args) throws Exception {
		BungeeProxy proxy = new BungeeProxy(new File(args[0]), Set.copyOf(Arrays.asList(args).subList(1, args.length)));
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			ChatEvent event = proxy.pluginManager.callEvent(new ChatEvent(proxy.player, null, line));
			if (!event.isCancelled())
				proxy.player.chat(event.getMessage());
		}
		for (Thread task : proxy.tasks)
			task.join();
		System.exit(0);
	}

	@Override public String getName() { return "BungeeProxy"; }
	@Override public String getVersion() { return "stand-in"; }
	/**
	 * Returns the key itself and ignores args, unlike BungeeCord, which looks the key up in its
	 * message bundle and formats it with args.
	 */
	@Override public String getTranslation(String name, Object... args) { return name; }
	@Override public Logger getLogger() { return logger; }
	@Override public Collection<ProxiedPlayer> getPlayers() { return List.of(player); }
	@Override public ProxiedPlayer getPlayer(String name) { return player.getName().equalsIgnoreCase(name) ? player : null; }
	/**
	 * Always null, unlike BungeeCord, which finds a connected player by UUID.
	 */
	@Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	@Override public Map<String, ServerInfo> getServers() { return Collections.emptyMap(); }
	@Override public ServerInfo getServerInfo(String name) { return null; }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	@Override public ReconnectHandler getReconnectHandler() { return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler) { }
	@Override public void stop() { }
	@Override public void stop(String reason) { }
	@Override public void registerChannel(String channel) { }
	@Override public void unregisterChannel(String channel) { }
	@Override public Collection<String> getChannels() { return Collections.emptyList(); }
	@Override public String getGameVersion() { return ""; }
	@Override public int getProtocolVersion() { return 0; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	/**
	 * Null here, whereas BungeeCord gives its console command sender.
	 */
	@Override public CommandSender getConsole() { return null; }
	@Override public File getPluginsFolder() { return pluginsFolder; }
	@Override public TaskScheduler getScheduler() { return scheduler; }
	@Override public int getOnlineCount() { return 1; }
	@Override public void broadcast(String message) { }
	@Override public void broadcast(BaseComponent... message) { }
	@Override public void broadcast(BaseComponent message) { }
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	@Override public ProxyConfig getConfig() { return null; }
	@Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return Collections.emptyList(); }
	@Override public Title createTitle() { return null; }
	@Override public Unsafe unsafe() { return null; }
}
