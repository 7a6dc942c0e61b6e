package com.IxdaVel.adfly.bungee;

import com.IxdaVel.adfly.bungee.listeners.MainListener;
import com.IxdaVel.bitbucket.exceptions.UncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plug-in's start: loads config.yml and registers MainListener with the proxy.
 */
public class Main extends Plugin {
	private Configuration config;
	private UncaughtExceptionHandler handler;

	/**
	 * Writes the default config.yml into the data folder when none is there, then loads it.
	 */
	@Override
	public void onEnable() {
		File file = new File(getDataFolder(), "config.yml");
		try {
			if (!file.exists()) {
				getDataFolder().mkdirs();
				try (InputStream in = getResourceAsStream("config.yml")) {
					Files.copy(in, file.toPath());
				}
			}
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		handler = new UncaughtExceptionHandler(config.getString("bitbucket.repo_owner"),
				config.getString("bitbucket.repo_slug"), config.getString("bitbucket.username"),
				config.getString("bitbucket.password"));
		getProxy().getPluginManager().registerListener(this, new MainListener(this));
	}

	public Configuration getConfig() {
		return config;
	}

	/**
	 * The online player at that address, or null.
	 */
	public ProxiedPlayer getPlayer(InetSocketAddress address) {
		for (ProxiedPlayer player : getProxy().getPlayers()) {
			if (address.equals(player.getAddress()))
				return player;
		}
		return null;
	}

	/**
	 * Files the error as a Bitbucket issue.
	 */
	public void exceptionHandler(Thread thread, Throwable throwable) {
		handler.uncaughtException(thread, throwable);
	}
}
