package com.IxdaVel.adfly.bungee.events;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.event.TargetedEvent;

/**
 * A cancelled chat line handed to MainListener off the proxy's event thread.
 */
public class AsyncChatEvent extends TargetedEvent {
	private String message;

	public AsyncChatEvent(Connection sender, Connection receiver, String message) {
		super(sender, receiver);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
