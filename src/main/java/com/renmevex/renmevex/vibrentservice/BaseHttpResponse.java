/*
 * Carries the raw HTTP response together with the client that produced it, a server-timeout flag
 * and an error message. Handlers use the client to release it from BaseService's pool and store
 * the server's errDesc text here.
 */
package com.renmevex.renmevex.vibrentservice;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class BaseHttpResponse {
	
	public HttpResponse response;
	private HttpClient mClient;
	private boolean mServerTimeout;
	private String errorMessage;

	public void setClient(HttpClient client) {
		mClient = client;		
	}
	
	public void setServerTimeout(boolean val) {
		mServerTimeout = val;
	}
	public boolean getServerTimeout() {
		return mServerTimeout;
	}
	
	public HttpClient getClient() {
		return mClient;		
	}
	public void setErrorMessage(String errMsg) {
		this.errorMessage = errMsg;
	}

	public String getErrorMessage() {
		return errorMessage;

	}

}
