package com.IxdaVel.adfly.bungee.events;

import net.md_5.bungee.api.connection.Connection;

/**
 * A cancelled command handed to MainListener off the proxy's event thread.
 */
public class AsyncCommandEvent extends AsyncChatEvent {
	public AsyncCommandEvent(Connection sender, Connection receiver, String message) {
		super(sender, receiver, message);
	}
}
