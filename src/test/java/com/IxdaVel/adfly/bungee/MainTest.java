/*
 * Drives the plug-in without a running proxy. enable builds a real PluginManager over a mocked
 * ProxyServer, writes config.yml and calls onEnable on a partial mock of Main. Chat lines go
 * through callEvent, and the scheduler mock runs async tasks inline, so results can be checked as
 * soon as chat returns. One LocalServer answers both short-link requests and Bitbucket issue
 * posts. Each short link is its URL plus the count of requests so far, so the first link in a test
 * ends in 1.
 */
package com.IxdaVel.adfly.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.IxdaVel.LocalServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main and MainListener as the proxy joins them, with a mocked proxy, player and scheduler, and
 * one local server in the place of both the adf.ly API and Bitbucket's.
 */
class MainTest {
	/**
	 * Shared by every test. reset clears its recorded requests, so request counts and short-link
	 * numbers start from zero in each test.
	 */
	static LocalServer server;
	// callEvent logs slow events, and ChatEvent finds proxy commands, through it
	static ProxyServer instance = mock(ProxyServer.class);
	static String shortLink;

	@TempDir
	File plugins;
	/**
	 * JUnit makes a new test instance per method, so these mocks and their verify counts never
	 * carry over between tests.
	 */
	ProxyServer proxy = mock(ProxyServer.class);
	ProxiedPlayer player = mock(ProxiedPlayer.class);

	@BeforeAll
	static void start() throws Exception {
		server = new LocalServer();
		when(instance.getLogger()).thenReturn(Logger.getLogger("proxy"));
		ProxyServer.setInstance(instance);
		shortLink = server.url() + "/";
		// This property sends issue posts to the same server, under /api.
		System.setProperty("bitbucket.api", server.url() + "/api");
		// Only requests with key k and uid 7 get a link. Anything else gets an error text with
		// status 200, which supportMe rejects because it is not a link.
		server.answer = request -> request.uri().startsWith("/api.php?key=k&uid=7&")
				? shortLink + server.requests.size() : "error: unknown key";
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@BeforeEach
	void reset() {
		server.requests.clear();
	}

	/**
	 * Enables the plug-in the way the proxy does, with the default config.yml changed by the
	 * pairs of text and replacement given, or with no config.yml written at all.
	 */
	Main enable(String... replacements) throws Exception {
		when(proxy.getLogger()).thenReturn(Logger.getLogger("proxy"));
		PluginManager manager = new PluginManager(proxy);
		TaskScheduler scheduler = mock(TaskScheduler.class);
		// Runs the task at once on the calling thread, so the line has already been processed and
		// sent when callEvent returns.
		when(scheduler.runAsync(any(), any())).then(call -> {
			call.getArgument(1, Runnable.class).run();
			return null;
		});
		when(proxy.getPluginsFolder()).thenReturn(plugins);
		when(proxy.getPluginManager()).thenReturn(manager);
		when(instance.getPluginManager()).thenReturn(manager);
		when(proxy.getScheduler()).thenReturn(scheduler);
		when(proxy.getPlayers()).thenReturn(List.of(player));
		when(player.getAddress()).thenReturn(new InetSocketAddress("localhost", 25565));
		if (replacements.length > 0) {
			String config = defaultConfig();
			// Pairs are applied in order, and String.replace changes every occurrence of the text.
			// An odd count throws at replacements[i + 1].
			for (int i = 0; i < replacements.length; i += 2)
				config = config.replace(replacements[i], replacements[i + 1]);
			// The folder name matches the plug-in name in the description below, and the first
			// test reads the file back from this same path.
			new File(plugins, "BackEnd").mkdirs();
			Files.writeString(new File(plugins, "BackEnd/config.yml").toPath(), config);
		}
		// Made without the proxy's plug-in class loader, which Plugin's constructor asks for.
		Main main = mock(Main.class, CALLS_REAL_METHODS);
		// The partial mock has no proxy or description of its own, so both are supplied before
		// onEnable runs.
		doReturn(proxy).when(main).getProxy();
		doReturn(new PluginDescription("BackEnd", Main.class.getName(), "1.0", null, null, null, null, null, null))
				.when(main).getDescription();
		main.onEnable();
		return main;
	}

	/**
	 * Enables the plug-in with the local server as its adf.ly API (key k, uid 7) and Bitbucket
	 * repository owner/repo, signed in as user and pass.
	 */
	Main enableWithApi(String... replacements) throws Exception {
		String[] api = { "YOUR_ADFLY_API_TOKEN", "k", "YOUR_ADFLY_UID", "'7'", "api_domain: adf.ly",
				"api_domain: " + server.url().substring("http://".length()), "repo_owner: ''", "repo_owner: owner",
				"repo_slug: ''", "repo_slug: repo", "username: ''", "username: user", "password: ''", "password: pass" };
		// The caller's pairs come first. In aRefusedLinkIsKeptAndFiledOnBitbucket, the token
		// becomes wrong, so the later k replacement finds nothing to replace.
		return enable(Stream.concat(Stream.of(replacements), Stream.of(api)).toArray(String[]::new));
	}

	static String defaultConfig() throws Exception {
		try (InputStream in = MainTest.class.getResourceAsStream("/config.yml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	void chat(String line) {
		ChatEvent event = proxy.getPluginManager().callEvent(new ChatEvent(player, null, line));
		// Every line the listener handles is expected to be cancelled. Tests then check what
		// reached player.chat.
		assertTrue(event.isCancelled());
	}

	static BaseComponent saying(String text) {
		// A Mockito matcher on a component's plain text, meant to be used inside verify.
		return argThat(component -> component.toPlainText().contains(text));
	}

	@Test
	void startWritesTheDefaultConfigAndRegistersTheListener() throws Exception {
		Main main = enable();
		assertEquals(defaultConfig(), Files.readString(new File(plugins, "BackEnd/config.yml").toPath()));
		assertEquals("adf.ly", main.getConfig().getString("adfly.api_domain"));
		// With the default config, a line without links still reaches player.chat unchanged.
		chat("hello there");
		verify(player).chat("hello there");
	}

	@Test
	void chatLinksAreShortened() throws Exception {
		enableWithApi();
		chat("see example.com and https://x.io/a?b=1");
		verify(player).chat("see " + shortLink + "1 and " + shortLink + "2");
		verify(player, times(1)).sendMessage(saying("Sending message please wait..."));
		assertEquals("/api.php?key=k&uid=7&advert_type=int&url=http%3A%2F%2Fexample.com", server.requests.get(0).uri());
	}

	@Test
	void commandLinksAreShortenedAndProxyCommandsLeftToTheProxy() throws Exception {
		Main main = enableWithApi();
		chat("/msg bob example.com");
		verify(player).chat("/msg bob " + shortLink + "1");
		main.getProxy().getPluginManager().registerCommand(main, new Command("server") {
			@Override
			public void execute(CommandSender sender, String[] args) {
			}
		});
		// Once /server is a registered proxy command, the event is left uncancelled. player.chat
		// then stays at the single call from the /msg line.
		ChatEvent event = main.getProxy().getPluginManager().callEvent(new ChatEvent(player, null, "/server lobby"));
		assertFalse(event.isCancelled());
		verify(player, times(1)).chat(anyString());
	}

	@Test
	void bypassAndChangeCommandOffSendTheLineUnchanged() throws Exception {
		when(player.hasPermission("adfly.bypass.command")).thenReturn(true);
		enableWithApi();
		chat("/msg example.com");
		verify(player).chat("/msg example.com");
		when(player.hasPermission("adfly.bypass.command")).thenReturn(false);
		enableWithApi("change_command: true", "change_command: false");
		chat("see example.com");
		verify(player).chat("see example.com");
		// Neither the bypass nor change_command false asked the API for a link.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	void aResultOverOneHundredCharactersIsRefused() throws Exception {
		enableWithApi();
		// Five links become five short links of the server URL plus one digit each. The rebuilt
		// line goes past one hundred characters, so nothing is sent.
		chat("a.com b.com c.com d.com e.com");
		verify(player, never()).chat(anyString());
		verify(player).sendMessage(saying("that message was too long"));
	}

	@Test
	void aRefusedLinkIsKeptAndFiledOnBitbucket() throws Exception {
		// Only the key is wrong, so the error text makes supportMe throw. The link goes out with
		// just its scheme added, and the exception is posted as an issue.
		enableWithApi("YOUR_ADFLY_API_TOKEN", "wrong");
		chat("see example.com");
		verify(player).chat("see http://example.com");
		LocalServer.Request issue = server.last();
		assertEquals("/api/1.0/repositories/owner/repo/issues/", issue.uri());
		assertEquals("Basic dXNlcjpwYXNz", issue.auth());
		// The title names the class of the exception's first stack frame, which is Adfly, where
		// the IOException is thrown.
		assertTrue(issue.body().startsWith("title=Error in class: com.IxdaVel.adfly.api.Adfly&"), issue.body());
		assertTrue(issue.body().contains("adf.ly answered 200: error: unknown key"), issue.body());
	}
}
