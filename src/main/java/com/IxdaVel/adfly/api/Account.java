package com.IxdaVel.adfly.api;

/**
 * The key and user id that every adf.ly API request carries.
 */
public class Account {
	private final Key key;
	private final Uid uid;

	public Account(Key key, Uid uid) {
		this.key = key;
		this.uid = uid;
	}

	public Key getKey() {
		return key;
	}

	public Uid getUid() {
		return uid;
	}
}
