/*
 * Sends an HTTP POST to the subclass's getUrl with the body from getInput, the configured timeouts
 * and credentials, and stores the response body as text. execute closes any leftover client, opens
 * a fresh one and closes it in a finally block. While a call is running, the setters are ignored
 * and getResponse returns null. A subclass supplies the URL and may override getInput.
 */
package com.IxdaVel.bitbucket;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;

abstract public class BitPost extends BitCore {
	private HttpResponse response;
	private StringBuilder sb = null;

	private int connectTimeout = 15 * 1000;
	private int connectRequestTimeout = 15 * 1000;
	private int maxRedirects = 10;
	
	private boolean running = false;
	
	public BitPost() {} 

	/**
	 * The default supplies no body. Whatever is returned is set on the request as it is, and an
	 * exception thrown here ends the call with no response.
	 */
	public StringEntity getInput() throws Exception {
		return null;
	}
	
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
		
		// The check runs before running is cleared and the exception thrown, so a failed check
		// leaves the object usable.
		if(!this.stringHasValue(this.getUrl())) {
			running = false;
			throw new UnsupportedOperationException("getUrl() returned null! You must specify a URL.");
		}
		
		try {	
			this.open();
			
			final HttpPost postRequest = new HttpPost(this.getUrl());
			postRequest.setConfig(
				RequestConfig.custom()
				.setConnectionRequestTimeout(this.connectRequestTimeout)
				.setMaxRedirects(this.maxRedirects)
				.setConnectTimeout(this.connectTimeout)
				.build()
			);
			
			// OAuth credentials sign the request. Other credentials add a Basic header only when
			// the password is non-empty.
			if( this.getCreds() != null ) {
				if( this.getCreds() instanceof OAuthConsumer ) {
					((OAuthConsumer) this.getCreds()).sign(postRequest);
				} else if( this.stringHasValue(this.getCreds().getPassword()) ) {					
					postRequest.addHeader(new BasicScheme().authenticate(this.getCreds(), postRequest, null));
				}
				
			}
			
			StringEntity input = this.getInput();
			postRequest.setEntity(input);
				
			response = getHttpClient().execute(postRequest);
			
			try {
				final StringBuilder sb = new StringBuilder();
				// Lines are appended without their line breaks, so a body of "a\nb" is stored as
				// "ab".
				final BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
				String output;
				while ((output = br.readLine()) != null) sb.append(output);
				this.sb = sb;
			} catch(Throwable e) { e.printStackTrace(); }
			
			postRequest.releaseConnection();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// The client is closed whether or not the request succeeded, and running is cleared
			// afterwards.
			this.close();
		}
		
		running = false;
	}
}
