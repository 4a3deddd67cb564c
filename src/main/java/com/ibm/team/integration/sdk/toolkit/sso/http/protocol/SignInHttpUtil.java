/*
 * Signs a user in by POSTing to a sign-in endpoint, either with a Basic Authorization header or
 * with LTPA cookies. The credential overloads turn a user id and password, or an already
 * base64-encoded credential string, into a header value, and all of them end in the overload that
 * takes that header value and a client. The cookie path sends no Authorization header and carries
 * the cookies in the request's execution context.
 */
package com.ibm.team.integration.sdk.toolkit.sso.http.protocol;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class SignInHttpUtil {

	public static HttpResponse requestSignIn(URI signInEndpointURL, String userId, String password, HttpClient httpClient) throws SSLHttpClientInitException, UnsupportedEncodingException {
		return requestSignIn(signInEndpointURL,
				HttpUtils.generateBasicAuthHeaderValue(userId, password),
				httpClient);
	}

	public static HttpResponse requestSignIn(URI signInEndpointURL, String userId, String password) throws SSLHttpClientInitException, UnsupportedEncodingException {
		return requestSignIn(signInEndpointURL,
				HttpUtils.generateBasicAuthHeaderValue(userId, password),
				new DefaultHttpClient());
	}
	
	/**
	 * A URI with a single String picks this overload; the String must already be base64-encoded
	 * credentials, which HttpUtils wraps into a header value.
	 */
	public static HttpResponse requestSignIn(URI signInEndpointURL, String base64EncodedCreds) throws SSLHttpClientInitException, UnsupportedEncodingException {
		return requestSignIn(signInEndpointURL,
				HttpUtils.generateBasicAuthHeaderValue(base64EncodedCreds),
				new DefaultHttpClient());
	}

	/**
	 * The POST has no body, so sign-in depends only on the Authorization header, which is set
	 * verbatim; callers of this overload must pass a complete header value rather than raw
	 * credentials.
	 */
	public static HttpResponse requestSignIn(URI signInEndpointURL, String basicAuthHeaderValue, HttpClient httpClient) {
		HttpResponse response = null;
		try {
			HttpPost httpPost = new HttpPost(signInEndpointURL);
			httpPost.setHeader("Authorization", basicAuthHeaderValue);
			response = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	
	public static HttpResponse requestSignInLTPA(URI signInEndpointURL, List<Cookie> cookies) throws SSLHttpClientInitException {		
		return requestSignInLTPA(signInEndpointURL, cookies, new DefaultHttpClient());
	}
	
	public static HttpResponse requestSignInLTPA(URI signInEndpointURL, List<Cookie> cookies, HttpClient httpClient) {		
		HttpResponse response = null;
		try {			
			HttpPost httpPost = new HttpPost(signInEndpointURL);
			// The cookies are placed in an execution context built by HttpUtils for the endpoint's
			// host and the root path "/", so they are sent with this request.
			response = httpClient.execute(httpPost, HttpUtils.getCookieHttpCtx(cookies, signInEndpointURL.getHost(), "/"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}	

}
