package com.ibm.team.integration.sdk.toolkit.sso.http.clients;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Builds an HTTP client for http and for https that accepts self-signed certificates and any
 * host name. Meant for test servers only.
 */
public class EasySSLClient {

	/**
	 * @return a new client
	 * @throws SSLHttpClientInitException when the TLS context cannot be built
	 */
	public HttpClient getClient() throws SSLHttpClientInitException {
		try {
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(new TrustSelfSignedStrategy(),
					SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory())); //$NON-NLS-1$
			schemeRegistry.register(new Scheme("https", 443, sslSocketFactory)); //$NON-NLS-1$
			return new DefaultHttpClient(new PoolingClientConnectionManager(schemeRegistry));
		} catch (GeneralSecurityException e) {
			throw new SSLHttpClientInitException(e.getMessage());
		}
	}
}
