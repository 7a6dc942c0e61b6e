/*
 * Sends an HTTP DELETE to the subclass's getUrl with the configured timeouts and credentials, and
 * records an outcome word instead of the response body. execute closes any leftover client, opens
 * a fresh one for the call and closes it again in a finally block. While a call is running, the
 * setters are ignored and getResponse returns null.
 */
package com.IxdaVel.bitbucket;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.auth.BasicScheme;

abstract public class BitDelete extends BitCore {
	private HttpResponse response;
	private StringBuilder sb = null;

	/**
	 * Both timeouts are in milliseconds, so 15 * 1000 is 15 seconds.
	 */
	private int connectTimeout = 15 * 1000;
	private int connectRequestTimeout = 15 * 1000;
	private int maxRedirects = 10;
	
	/**
	 * Set for the duration of execute; it blocks re-entry and freezes the settings.
	 */
	private boolean running = false;
	
	public BitDelete() {} 
	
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
	
	/**
	 * Returns null until a call has finished and produced a status word.
	 */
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
		
		// Clears any client left over from an earlier call, so that open below does not throw.
		this.close();
		
		if(!this.stringHasValue(this.getUrl())) {
			// The flag is reset before throwing, so the object can run again once getUrl returns a
			// value.
			running = false;
			throw new UnsupportedOperationException("getUrl() returned null! You must specify a URL.");
		}
		
		try {	
			this.open();
			
			final HttpDelete deleteRequest = new HttpDelete(this.getUrl());
			
			deleteRequest.setConfig(
				RequestConfig.custom()
				.setConnectionRequestTimeout(this.connectRequestTimeout)
				.setMaxRedirects(this.maxRedirects)
				.setConnectTimeout(this.connectTimeout)
				.build()
			);
			
			// OAuth credentials sign the request. Other credentials add a Basic header only when
			// the password is non-empty. Without credentials, the request goes out
			// unauthenticated.
			if( this.getCreds() != null ) {
				if( this.getCreds() instanceof OAuthConsumer ) {
					((OAuthConsumer) this.getCreds()).sign(deleteRequest);
				} else if( this.stringHasValue(this.getCreds().getPassword()) ) {					
					deleteRequest.addHeader(new BasicScheme().authenticate(this.getCreds(), deleteRequest, null));
				}
			}
			
			response = getHttpClient().execute(deleteRequest);
			
			try {
				final StringBuilder sb = new StringBuilder();
				 
		        // A 204 is recorded as "Successful" and a 404 as "Not Found". Every other status
		        // is recorded as "Failed".
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {  
		        	sb.append("Successful");
		        } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
		        	sb.append("Not Found");
		        } else {
		        	sb.append("Failed");
		        }
		        
		        this.sb = sb;
			} catch(Throwable e) { /* Ignored. */ }
			
			deleteRequest.releaseConnection();
		} catch(Exception ex) {
			// When the request fails, sb stays null, so getResponse returns null.
			ex.printStackTrace();
		} finally {
			this.close();
			running = false;
		}
		
		running = false;
	}
}
