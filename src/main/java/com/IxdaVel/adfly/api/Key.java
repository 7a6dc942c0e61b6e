package com.IxdaVel.adfly.api;

/**
 * The adf.ly API key.
 */
public class Key {
	private final String key;

	public Key(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
