/*
 * Requests session tokens from a token endpoint with five kinds of grant: continuing a session
 * from a bearer access token or from a user id, the application's own client credentials,
 * exchanging a session code, and refreshing. Every grant has a short overload that makes a new
 * DefaultHttpClient and a full one that takes the caller's client. The full one only builds the
 * form fields and passes them to requestToken. requestToken posts them as a form body with the
 * client id and secret as Basic credentials and returns the raw response, or null after a caught
 * exception.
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

public class SessionTokenHttpUtil {

	public static HttpResponse requestTokenForBearer(URI tokenEndpointURL, 
			String clientId, String clientSecret, String accessToken) throws SSLHttpClientInitException {
		return requestTokenForBearer(tokenEndpointURL, clientId, clientSecret, 
				accessToken, new DefaultHttpClient());
	}

	public static HttpResponse requestTokenForBearer(URI tokenEndpointURL, 
			String clientId, String clientSecret, String accessToken, HttpClient httpClient) {

		// Bearer continuation uses the same session_continuation grant as requestTokenForUser,
		// told apart by sending access_token with token_type bearer instead of jazz_subject.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "urn:jazz:params:oauth:grant-type:session_continuation");
		postParams.put("access_token", accessToken);
		postParams.put("token_type", "bearer");
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}

	public static HttpResponse requestTokenForUser(URI tokenEndpointURL, 
			String clientId, String clientSecret, 
			String userId) throws SSLHttpClientInitException {
		return requestTokenForUser(tokenEndpointURL, clientId, clientSecret, 
				userId, new DefaultHttpClient());
	}

	public static HttpResponse requestTokenForUser(URI tokenEndpointURL, 
			String clientId, String clientSecret, 
			String userId, HttpClient httpClient) {
		
		// The subject is named only by jazz_subject; no user password is sent, so the only
		// credentials in the request are the client's in the header.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "urn:jazz:params:oauth:grant-type:session_continuation");
		postParams.put("jazz_subject", userId);
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}

	
	public static HttpResponse requestTokenForApplication(URI tokenEndpointURL, 
			String clientId, String clientSecret) throws SSLHttpClientInitException {
		return requestTokenForApplication(tokenEndpointURL, clientId, clientSecret, new DefaultHttpClient());
	}
		
	public static HttpResponse requestTokenForApplication(URI tokenEndpointURL, 
			String clientId, String clientSecret, HttpClient httpClient) {

		// grant_type is the only form field; the application is identified solely by the client id
		// and secret in the Basic header.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "urn:jazz:params:oauth:grant-type:session_client_credentials");
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}
	
	
	
	public static HttpResponse requestTokenForCode(URI tokenEndpointURL, 
			String clientId, String clientSecret, 
			String code, String redirectUri) throws SSLHttpClientInitException {
		return requestTokenForCode(tokenEndpointURL, clientId, clientSecret, code, redirectUri, 
				new DefaultHttpClient());
	}

	public static HttpResponse requestTokenForCode(URI tokenEndpointURL, 
			String clientId, String clientSecret, 
			String code, String redirectUri, HttpClient httpClient) {

		// redirect_uri is sent alongside the code exactly as the caller gives it.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "urn:jazz:params:oauth:grant-type:session_code");
		postParams.put("code", code);
		postParams.put("redirect_uri", redirectUri);
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}

	public static HttpResponse requestTokenForRefresh(URI tokenEndpointURL, 
			String clientId, String clientSecret, String refreshToken) throws SSLHttpClientInitException {
		return requestTokenForRefresh(tokenEndpointURL, clientId, clientSecret, refreshToken, 
				new DefaultHttpClient());
	}

	public static HttpResponse requestTokenForRefresh(URI tokenEndpointURL, 
			String clientId, String clientSecret,
			String refreshToken, HttpClient httpClient) {
		// Sends the same form fields as requestTokenForRefresh in OAuthBearerTokenHttpUtil; the
		// two requests differ only in the endpoint and client the caller supplies.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("grant_type", "refresh_token");
		postParams.put("refresh_token", refreshToken);
		return requestToken(tokenEndpointURL, clientId, clientSecret, httpClient, postParams);
	}
	
	/**
	 * Follows the same steps as the private requestToken of OAuthBearerTokenHttpUtil: form body
	 * from HttpUtil.toQueryString, form Content-Type, Basic client credentials, then execute.
	 */
	private static HttpResponse requestToken(URI tokenEndpointURL, String clientId, 
			String clientSecret, HttpClient httpClient,
			Map<String, String> postParams) {
		HttpResponse response = null;
		try {
			HttpPost httpPost = new HttpPost(tokenEndpointURL);
			httpPost.setEntity(new StringEntity(HttpUtil.toQueryString(postParams)));
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setHeader("Authorization", HttpUtils.generateBasicAuthHeaderValue(clientId, clientSecret));
			
			response = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Error statuses such as 400 or 401 still arrive here as a response; only a thrown
		// encoding or I/O exception leaves it null.
		return response;
	}
}
