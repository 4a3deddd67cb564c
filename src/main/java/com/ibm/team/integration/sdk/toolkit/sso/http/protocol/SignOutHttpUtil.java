/*
 * Revokes an access token by POSTing it as a form field named token to a sign-out endpoint. The
 * four public overloads choose between a client-authenticated and an anonymous sign-out, and
 * between a new DefaultHttpClient and the caller's client. All four end in doSignOut, which builds
 * and sends the single request.
 */
package com.ibm.team.integration.sdk.toolkit.sso.http.protocol;

import com.ibm.team.integration.sdk.toolkit.core.utilities.HttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SignOutHttpUtil {

	public static HttpResponse requestSignOutAnonymous(URI signOutEndpointURL, String accessToken) throws SSLHttpClientInitException {
		return requestSignOutAnonymous(signOutEndpointURL, accessToken, new DefaultHttpClient());
	}
	
	public static HttpResponse requestSignOut(URI signOutEndpointURL, 
			String accessToken, String clientId, String clientSecret) throws SSLHttpClientInitException {
		return requestSignOut(signOutEndpointURL, accessToken, clientId, clientSecret, new DefaultHttpClient());
	}

	
	public static HttpResponse requestSignOut(URI signOutEndpointURL, 
			String accessToken, String clientId, String clientSecret, HttpClient httpClient) {
		return doSignOut(signOutEndpointURL, accessToken, clientId, clientSecret, httpClient, false);
	}

	
	public static HttpResponse requestSignOutAnonymous(URI signOutEndpointURL, 
			String accessToken, HttpClient httpClient) {
		// The null client id and secret never reach generateBasicAuthHeaderValue, because passing
		// true makes doSignOut skip the Authorization header.
		return doSignOut(signOutEndpointURL, accessToken, null, null, httpClient, true);
	}

	private static HttpResponse doSignOut(URI signOutEndpointURL, 
			String accessToken, String clientId, String clientSecret, 
			HttpClient httpClient, boolean anonymous) {

		HttpResponse response = null;
		try {			
			HttpPost httpPost = new HttpPost(signOutEndpointURL);
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			// anonymous sign-out sends no client credentials
			if ( !anonymous)
				httpPost.setHeader("Authorization", HttpUtils.generateBasicAuthHeaderValue(clientId, clientSecret));
		
			// The body holds only the token, e.g. token=<accessToken> encoded by
			// HttpUtil.toQueryString, in both the anonymous and the authenticated case.
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("token", accessToken);
			httpPost.setEntity(new StringEntity(HttpUtil.toQueryString(postParams)));
			response = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null only after a caught encoding or I/O exception; otherwise the caller must read the
		// status itself to learn the outcome.
		return response;
	}

}
