/*
 * Fetches the coverage map from a server endpoint with a GET that asks for JSON and carries a
 * fixed token_type query parameter. The one-argument form creates a new DefaultHttpClient on every
 * call and delegates to the two-argument form, which builds the URI and runs the request. Callers
 * get the raw HttpResponse, or null when building the URI or executing the request threw.
 */
package com.ibm.team.integration.sdk.toolkit.sso.http.protocol;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;


import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoverageMapHttpUtil {

	public static HttpResponse requestURIPrefixes(URI coverageMapEndpointURI) throws SSLHttpClientInitException {
		return requestURIPrefixes(coverageMapEndpointURI, new DefaultHttpClient());
	}

	public static HttpResponse requestURIPrefixes(URI coverageMapEndpointURI, HttpClient httpClient) {
		HttpResponse response = null;
		try {
			String queryString = MessageFormat.format("{0}={1}", "token_type", "urn:jazz:params:oauth:token-type:session");
			// Only the endpoint's scheme, host, port and path are reused, so any query or fragment
			// it already has is replaced; for example .../coverage?x=1 becomes
			// .../coverage?token_type=urn:jazz:params:oauth:token-type:session.
			URI coverageMapURI = URIUtils.createURI(
					coverageMapEndpointURI.getScheme(), 
					coverageMapEndpointURI.getHost(), 
					coverageMapEndpointURI.getPort(), 
					coverageMapEndpointURI.getPath(), 
					queryString, 
					null);
 
			HttpGet httpGet = new HttpGet(coverageMapURI);
			httpGet.setHeader("Accept", "application/json");
			
			response = httpClient.execute(httpGet);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null means an exception was caught and printed above; an HTTP error status such as 404
		// still comes back as a non-null response.
		return response;
	}
}
