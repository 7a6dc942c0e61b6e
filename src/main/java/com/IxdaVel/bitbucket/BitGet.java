/*
 * Performs one HTTP GET for subclasses that supply getUrl, using the client and the open and close
 * calls from BitCore. execute clears the previous result, signs the request with OAuth or adds a
 * Basic header, reads the whole body into a StringBuilder and closes in finally. The running flag
 * makes the setters and getResponse no-ops while a request is in flight. getResponse stays null
 * until a body has been read.
 */
package com.IxdaVel.bitbucket;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Sends one GET to getUrl() per execute and keeps the response body as text.
 */
abstract public class BitGet extends BitCore {
	private HttpResponse response;
	private StringBuilder sb = null;

	/**
	 * These are milliseconds, as RequestConfig takes them, so 15 * 1000 is fifteen seconds.
	 */
	private int connectTimeout = 15 * 1000;
	private int connectRequestTimeout = 15 * 1000;
	private int maxRedirects = 10;
	
	private boolean running = false;
	
	public BitGet() {} 
	
	public void setConnectTimeout(int connectTimeout) {
		if(running) return;
		
		this.connectTimeout = connectTimeout;
	}
	
	public void setConnectRequestTimeout(int connectRequestTimeout) {
		if(running) return;
		
		this.connectRequestTimeout = connectRequestTimeout;
	}
	
	public void setMaxRedirects(int maxRedirects) {
		if(running) return;
		
		this.maxRedirects = maxRedirects;
	}
	
	public String getResponse() {
		// Null while running, and also when the last execute read no body, for example after a
		// failed connection.
		if(running) return null;
		if(sb == null) return null;
		
		return sb.toString();
	}

	public synchronized void execute() {
		if(running) return;
		running = true;
		
		response = null;
		this.sb = null;
		
		this.close();
		
		if(!this.stringHasValue(this.getUrl())) {
			// The flag is cleared before throwing so that a later execute is not skipped by the
			// running check.
			running = false;
			throw new UnsupportedOperationException("getUrl() returned null! You must specify a URL.");
		}
		
		try {	
			this.open();
			
			final HttpGet getRequest = new HttpGet(this.getUrl());
			getRequest.setConfig(
				RequestConfig.custom()
				.setConnectionRequestTimeout(this.connectRequestTimeout)
				.setMaxRedirects(this.maxRedirects)
				.setConnectTimeout(this.connectTimeout)
				.build()
			);
			
			if( this.getCreds() != null ) {
				// An OAuthConsumer signs the request itself. Other credentials add a Basic header
				// only when a password has a value, so a blank password sends the request without
				// one.
				if( this.getCreds() instanceof OAuthConsumer ) {
					((OAuthConsumer) this.getCreds()).sign(getRequest);
				} else if( this.stringHasValue(this.getCreds().getPassword()) ) {					
					getRequest.addHeader(new BasicScheme().authenticate(this.getCreds(), getRequest, null));
				}
			}
			
			response = getHttpClient().execute(getRequest);
			
			try {
				final StringBuilder sb = new StringBuilder();
				final BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
				String output;
				while ((output = br.readLine()) != null) sb.append(output);
				this.sb = sb;
			} catch(Throwable e) { e.printStackTrace(); }
			
			getRequest.releaseConnection();
		} catch(Exception ex) {
			// Failures are printed and swallowed. A failure before the body is read leaves
			// getResponse returning null.
			ex.printStackTrace();
		} finally {
			this.close();
		}
		
		running = false;
	}
}
