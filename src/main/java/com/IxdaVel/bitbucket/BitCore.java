/*
 * Holds the shared HTTP client and credentials for the Bitbucket request classes, which extend it
 * and supply getUrl. A caller sets credentials with one of the setters. open then builds a fresh
 * client and close releases it. open refuses to run while a client is still held, so close must
 * come first.
 */
package com.IxdaVel.bitbucket;

import com.IxdaVel.bitbucket.authentication.OAuthCredentials;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

abstract public class BitCore {
	// The system property bitbucket.api points the library at another server.
	public final static String baseUrl = System.getProperty("bitbucket.api", "https://bitbucket.org/api");	
	/**
	 * Null until open runs, and set back to null by a successful close.
	 */
	private CloseableHttpClient httpClient;
	private Credentials creds = null;
	
	/**
	 * Any error is swallowed, including the one raised when no client is open. The field is
	 * cleared only when closing succeeds.
	 */
	public synchronized void close() {
		try { 
			getHttpClient().close();
			httpClient = null;
		} catch (Throwable e) { /* Ignore */ }
	}

	public synchronized void open() {
		if( getHttpClient() != null ) throw new UnsupportedOperationException("You must close a connection before opening a new.");
		
        httpClient = HttpClientBuilder.create().build();
	}
	
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
	
	public Credentials getCreds() {
		return creds;
	}
	
	/**
	 * Each of these setters replaces the credentials set before it, so the last call wins.
	 */
	public void setAuthentication(String user, String pass) {
		creds = new UsernamePasswordCredentials(user, pass);
	}
	
	public void setOAuthAuthentication(String consumerKey, String consumerSecret) {
		creds = new OAuthCredentials(consumerKey, consumerSecret);
	}
	
	public void setOAuthAuthentication(OAuthCredentials creds) {
		this.creds = creds;
	}
	
	public void setAuthentication(Credentials creds) {
		this.creds = creds;
	}
	
	abstract public String getUrl();
	
	final public String replaceBad(String s) {
		return s;
	}
	
	/**
	 * Returns false for null or empty strings and true otherwise.
	 */
	public boolean stringHasValue(String str) {
		if( str == null ) return false;
		if( str.length() <= 0 ) return false;
		if( str.isEmpty() ) return false;
		
		return true;
	}
}
