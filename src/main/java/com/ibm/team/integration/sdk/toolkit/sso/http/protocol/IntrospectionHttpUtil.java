/*
 * Asks an introspection endpoint whether a session token is valid by sending a GET with the
 * URL-encoded token in the query string and the application's credentials as Basic authorization.
 * The short overload opens a new DefaultHttpClient on each call and hands off to the full
 * overload, which uses whatever client the caller passes in. The raw HttpResponse is returned for
 * the caller to interpret, or null after a caught exception.
 */
package com.ibm.team.integration.sdk.toolkit.sso.http.protocol;

import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class IntrospectionHttpUtil {

	public static HttpResponse requestValidateSessionToken(URI introspectionEndpoint, 
			String appUsername, String appPassword, String token) {
		return requestValidateSessionToken(introspectionEndpoint, appUsername, appPassword, token, new DefaultHttpClient());
	}

	public static HttpResponse requestValidateSessionToken(URI introspectionEndpoint, 
			String appUsername, String appPassword, String token, HttpClient httpClient) {
		
		HttpResponse response = null;
		try {
			// The token goes in the query string as token=<value>, URL-encoded.
			String uriQueryString = MessageFormat.format("{0}={1}", "token", URLEncoder.encode(token, "UTF-8"));
		
			// The endpoint's own query and fragment are dropped; only scheme, host, port and path
			// are kept, and the encoded token is the sole query parameter.
			URI introspectionValidateTokenURI = URIUtils.createURI(	
					introspectionEndpoint.getScheme(),
					introspectionEndpoint.getHost(),
					introspectionEndpoint.getPort(),
					introspectionEndpoint.getPath(),
					uriQueryString,
					null);
 
			HttpGet httpGetIntrospection = new HttpGet(introspectionValidateTokenURI);
			// The Basic header carries the application username and password, not the token being
			// checked.
			httpGetIntrospection.setHeader("Authorization", HttpUtils.generateBasicAuthHeaderValue(appUsername, appPassword));
			response = httpClient.execute(httpGetIntrospection);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A non-null response may still carry an error status; null appears only after one of the
		// caught exceptions.
		return response;
	}
}
