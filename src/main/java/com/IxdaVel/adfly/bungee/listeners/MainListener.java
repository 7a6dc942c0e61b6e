/*
 * Intercepts every chat line and command that passes through the proxy, cancels it, and replays it
 * from a scheduler thread after rewriting each word that looks like a URL into a shortened ad
 * link. The constructor builds the Adfly client from the plugin configuration once. onChat hands
 * the captured event to onAsyncCommand or onAsyncChat. Both of those call filter, then either
 * resend the result as the player through sender.chat or tell the player it exceeds 100
 * characters. Players holding a bypass permission have their original text resent unchanged.
 */
package com.IxdaVel.adfly.bungee.listeners;

import com.IxdaVel.adfly.api.Account;
import com.IxdaVel.adfly.api.AdTypes;
import com.IxdaVel.adfly.api.Adfly;
import com.IxdaVel.adfly.api.Key;
import com.IxdaVel.adfly.api.Uid;
import com.IxdaVel.adfly.bungee.Main;
import com.IxdaVel.adfly.bungee.events.AsyncChatEvent;
import com.IxdaVel.adfly.bungee.events.AsyncCommandEvent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Cancels every proxied chat line but the proxy's own commands, and re-sends it from a scheduler
 * thread once any links in it have been replaced with shortened ones.
 */
public class MainListener implements Listener {
	/**
	 * The plugin supplies the configuration, the scheduler, player lookup and error reporting for
	 * every method here.
	 */
	private final Main pl;
	private final Adfly adfly;
	

	public MainListener(Main pl) {
		if (pl == null)
			throw new NullPointerException("Plugin can not be null!");

		// If building the account from the configured token and uid throws, the stack trace is
		// printed and a no-argument Adfly is used instead. The finally block assigns whichever
		// object was made, so the final field is set on both paths.
		Adfly adfly = null;
		try {
			adfly = new Adfly(new Account(new Key(pl.getConfig().getString("adfly.api_token", "YOUR_ADFLY_API_TOKEN")), new Uid(pl.getConfig().getString("adfly.uid_token", "YOUR_ADFLY_UID"))));
		} catch(Exception e) {
			e.printStackTrace();
			adfly = new Adfly();
		} finally {
			this.adfly = adfly;
		}
		
		this.pl = pl;
	}

	@EventHandler
	public void onChat(final ChatEvent event) {
		try {
			// Commands that the proxy runs itself are left to it.
			if (event.isProxyCommand())
				return;
			// The original line is dropped here; only the text passed to sender.chat in the async
			// handlers reaches the server.
			event.setCancelled(true);
			
			if (event.isCommand()) {
				// The task keeps a reference to the event and reads its sender, receiver and
				// message only after onChat has returned.
				pl.getProxy().getScheduler().runAsync(pl, new Runnable() {
					@Override
					public void run() {
						onAsyncCommand(new AsyncCommandEvent(event.getSender(), event.getReceiver(), event.getMessage()));
					}
				});
			} else {
				pl.getProxy().getScheduler().runAsync(pl, new Runnable() {
					@Override
					public void run() {
						onAsyncChat(new AsyncChatEvent(event.getSender(), event.getReceiver(), event.getMessage()));
					}
				});
				event.setCancelled(true);
			}
		} catch (Exception e) {
			pl.exceptionHandler(Thread.currentThread(), e);
		}
	}

	/**
	 * Replaces altColorChar with the section sign only when the next character is a color or
	 * format code, and lowercases that code. With '&', "&Ahi" becomes the section sign followed by
	 * "ahi". "&z" is left as it is, and so is a trailing "&", because the loop stops one character
	 * before the end.
	 */
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		char[] b = textToTranslate.toCharArray();
		for (int i = 0; i < b.length - 1; i++) {
			if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(b[i + 1]) > -1) {
				b[i] = ChatColor.COLOR_CHAR;
				b[i + 1] = Character.toLowerCase(b[i + 1]);
			}
		}
		return new String(b);
	}

	public void onAsyncCommand(AsyncCommandEvent event) {
		// The player is looked up through the plugin by the address of the sender.
		ProxiedPlayer sender = pl.getPlayer(event.getSender().getAddress());
		if (sender.hasPermission("adfly.bypass") || sender.hasPermission("adfly.bypass.command")) {
			sender.chat(event.getMessage());
			return;
		}
		// When change_command is false (the default is true), the command is resent without
		// filtering.
		if (!pl.getConfig().getBoolean("change_command", true)) {
			sender.chat(event.getMessage());
			return;
		}
		
		// Drops the first character before filtering, and puts the slash back in front of the result.
		event.setMessage(event.getMessage().substring(1));
		
		// For example, "/spawn example.com" becomes "spawn example.com", and filter then turns it
		// into "/spawn " followed by the shortened link.
		String newMessage = "/" + filter(event.getMessage(), sender);
		// The limit counts the slash.
		if (newMessage.length() <= 100) {
			sender.chat(newMessage);
		} else {
			sender.sendMessage(new TextComponent(ChatColor.DARK_GRAY + "[" + ChatColor.GOLD + "ad" + ChatColor.WHITE + "f.ly" + ChatColor.DARK_GRAY + "]" + ChatColor.GRAY + " I'm sorry but that message was too long"));
		}
	}

	/**
	 * Same flow as onAsyncCommand, except that the whole text is filtered and there is no slash
	 * handling.
	 */
	public void onAsyncChat(AsyncChatEvent event) {
		ProxiedPlayer sender = pl.getPlayer(event.getSender().getAddress());
		if (sender.hasPermission("adfly.bypass") || sender.hasPermission("adfly.bypass.command")) {
			sender.chat(event.getMessage());
			return;
		}
		if (!pl.getConfig().getBoolean("change_command", true)) {
			sender.chat(event.getMessage());
			return;
		}
		
		String newMessage = filter(event.getMessage(), sender);
		if (newMessage.length() <= 100) {
			sender.chat(newMessage);
		} else {
			sender.sendMessage(new TextComponent(ChatColor.DARK_GRAY + "[" + ChatColor.GOLD + "ad" + ChatColor.WHITE + "f.ly" + ChatColor.DARK_GRAY + "]" + ChatColor.GRAY + " I'm sorry but that message was too long"));
		}
	}
	
	/**
	 * Splits on single spaces, so repeated spaces give empty tokens that are kept. The tokens are
	 * joined again with one space.
	 */
	public final String filter(String message, ProxiedPlayer sender) {
		// Counts wait notices, so the notice is sent at most once per message, however many links
		// it holds.
		int sent = 0;
		StringBuilder newMessage = new StringBuilder();
		
		for (String m : message.split(" ")) {
			if (Adfly.urlMatcher(m)) {
				if (!pl.getConfig().getString("message").isEmpty() && pl.getConfig().getString("message") != null && sent == 0) {
					sender.sendMessage(new TextComponent(translateAlternateColorCodes('&', pl.getConfig().getString("message", "&a[&6ad&ff.ly&a] Sending message please wait..."))));
					sent++;
				}
				try {
					if (!Pattern.compile("^(?:(ht|f)tp(s?)\\:\\/\\/)(.*)?".toLowerCase()).matcher(m.toLowerCase()).matches())
						m = "http://" + m;
					
					// The ad type is read from the configuration and falls back to INT. The API
					// domain defaults to adf.ly. The returned link replaces the token.
					m = Adfly.supportMe(new URL(m), adfly, 40, pl.getConfig().getString("adfly.api_domain", "adf.ly"), AdTypes.getEnum(pl.getConfig().getString("adfly.ad_type", "int"), AdTypes.INT));
				} catch (MalformedURLException e) {
					pl.exceptionHandler(Thread.currentThread(), e);
					e.printStackTrace();
				} catch (IOException e) {
					pl.exceptionHandler(Thread.currentThread(), e);
					e.printStackTrace();
				}
				newMessage.append(m);
			} else {
				newMessage.append(m);
			}
			newMessage.append(" ");
		}
		
		// Removes the single space that was appended after the last token.
		return newMessage.toString().replaceFirst(" $", "");
	}
}
