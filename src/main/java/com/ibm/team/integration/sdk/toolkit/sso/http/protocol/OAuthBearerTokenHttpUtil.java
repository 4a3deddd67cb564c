/*
 * Obtains OAuth tokens from a token endpoint with three grant types: authorization code, resource
 * owner password and refresh token. Each pair of public overloads differs only in whether a new
 * DefaultHttpClient is created or the caller's client is used. The full overload fills a map of
 * form fields and passes it to requestToken, which posts them with the client id and secret as
 * Basic credentials. The response is returned unread, and null stands for a caught encoding or I/O
 * failure.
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

public class OAuthBearerTokenHttpUtil {

	public static HttpResponse requestTokenForCode(URI tokenEndpointURL, 
			String clientId, String clientSecret, String code) throws SSLHttpClientInitException {
		return requestTokenForCode(tokenEndpointURL, clientId, clientSecret, code, new DefaultHttpClient());
	}

	public static HttpResponse requestTokenForCode(URI tokenEndpointURL, 
			String clientId, String clientSecret, String code, HttpClient httpClient) {

		// A HashMap keeps no fixed order, so grant_type and code may appear in the encoded body in
		// either order.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "authorization_code");
		postParams.put("code", code);
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}

	public static HttpResponse requestTokenForResourceOwnerGrant(URI tokenEndpointURL, 
			String clientId, String clientSecret, 
			String userName, String password, String scope) throws SSLHttpClientInitException {
		return requestTokenForResourceOwnerGrant(tokenEndpointURL, clientId, clientSecret, 
				userName, password, scope, new DefaultHttpClient());
	}

	public static HttpResponse requestTokenForResourceOwnerGrant(URI tokenEndpointURL, 
			String clientId, String clientSecret, 
			String userName, String password, String scope, HttpClient httpClient) {
		
		// The password grant sends the user's name, password and requested scope as form fields,
		// while the client's credentials travel separately in the header.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "password");
		postParams.put("username", userName);
		postParams.put("password", password);
		postParams.put("scope", scope);
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}

	
	public static HttpResponse requestTokenForRefresh(URI tokenEndpointURL, 
			String clientId, String clientSecret, String refreshToken) throws SSLHttpClientInitException {
		return requestTokenForRefresh(tokenEndpointURL, clientId, clientSecret, refreshToken, new DefaultHttpClient());
	}
		
	public static HttpResponse requestTokenForRefresh(URI tokenEndpointURL, 
			String clientId, String clientSecret, String refreshToken, HttpClient httpClient) {

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "refresh_token");
		postParams.put("refresh_token", refreshToken);
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}
	
	/**
	 * Shared by all three grants: the body is the map turned into a query string by HttpUtil, the
	 * Content-Type declares it form-encoded, and the Authorization header holds the client
	 * credentials, so grant-specific fields never go in the header.
	 */
	private static HttpResponse requestToken(URI tokenEndpointURL, 
			String clientId, String clientSecret, HttpClient httpClient,
			Map<String, String> postParams) {
		
		HttpResponse response = null;
		try {
			
			HttpPost httpPost = new HttpPost(tokenEndpointURL);
			// The StringEntity constructor declares UnsupportedEncodingException, which is caught
			// below together with any I/O failure of execute.
			httpPost.setEntity(new StringEntity(HttpUtil.toQueryString(postParams)));
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setHeader("Authorization", HttpUtils.generateBasicAuthHeaderValue(clientId, clientSecret));

			response = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
}
