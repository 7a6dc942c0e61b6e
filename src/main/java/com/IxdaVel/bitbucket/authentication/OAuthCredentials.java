package com.IxdaVel.bitbucket.authentication;

import java.security.Principal;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;

/**
 * This class converts the OAuth Consumer to a password credentials which
 * returns the consumer key and secret as the user id and password
 * respectively
 * 
 */
public class OAuthCredentials extends CommonsHttpOAuthConsumer implements
		Credentials {

	private static final long serialVersionUID = 1L;

	/**
	 * The key and secret are kept by the OAuth consumer superclass, and the Credentials methods
	 * below read them back from there.
	 */
	public OAuthCredentials(String key, String secret) {
		super(key, secret);
	}

	/**
	 * 
	 * Returns the consumer key
	 */
	@Override
	public Principal getUserPrincipal() {
		// A new principal is built on every call, so callers see the consumer key as the user
		// name.
		return new BasicUserPrincipal(this.getConsumerKey());
	}

	/**
	 * Returns the consumer secret
	 */
	@Override
	public String getPassword() {
		return this.getConsumerSecret();
	}

}
