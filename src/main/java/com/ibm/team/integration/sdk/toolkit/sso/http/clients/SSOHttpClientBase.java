package com.ibm.team.integration.sdk.toolkit.sso.http.clients;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Holds the Apache client that SSO clients send their requests through.
 */
public class SSOHttpClientBase {

	private final HttpClient httpClient;

	/**
	 * Uses the default client of {@link HttpClientFactory}.
	 */
	public SSOHttpClientBase() {
		this(HttpClientFactory.getDefaultHttpClient());
	}

	public SSOHttpClientBase(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return httpClient.execute(request);
	}
}
