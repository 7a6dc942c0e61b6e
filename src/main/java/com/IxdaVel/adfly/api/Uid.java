package com.IxdaVel.adfly.api;

/**
 * The numeric adf.ly user id; text that is not a number throws NumberFormatException.
 */
public class Uid {
	private final long uid;

	public Uid(String uid) {
		this.uid = Long.parseLong(uid);
	}

	public long getUid() {
		return uid;
	}
}
