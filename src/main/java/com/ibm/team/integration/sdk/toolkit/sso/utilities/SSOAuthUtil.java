package com.ibm.team.integration.sdk.toolkit.sso.utilities;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.IntrospectionTokenResponse;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.ISessionStore;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderBadRequestException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthUnavailableException;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.IntrospectionHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.stores.IntrospectionResponseCache;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStore;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.wink.json4j.JSONException;

public class SSOAuthUtil {



	/**
	 * Get the user principal of the session identified by the SSO cookie
	 * @return
	 */
	public static Principal getUserPrincipal(RequestWrapper request, String ssoCookieName, SessionStore sessionStore){
		// Returns null when there is no SSO cookie or no session is stored for its value.
		String cookieValue = extractSessionCookieValue(request, ssoCookieName);
		if (cookieValue != null) {
			IAccessToken accessToken = sessionStore.getSessionTokenForkey(cookieValue);
			if (accessToken != null){
				return accessToken.getUserPrincipal();
			}
		}	
		return null;
	}

	/**
	 * helper method to clean up session and cookie
	 * @param request
	 * @param ssoCookieName
	 * @param sessionStore
	 */
	public static ResponseWrapper cleanupMacroSession(RequestWrapper request, String ssoCookieName, ISessionStore sessionStore){
		ResponseWrapper response = new ResponseWrapper();
		String sessionCookieValue = extractSessionCookieValue(request, ssoCookieName);
		if (sessionCookieValue != null) {
			IAccessToken actResp= sessionStore.getSessionTokenForkey(sessionCookieValue);
			if (actResp != null) {
				String accessToken = sessionStore.getSessionTokenForkey(sessionCookieValue).getAccessToken();
				// The session entry and cached introspection result are removed only when the
				// token has a non-empty access token.
				if (accessToken != null && accessToken.length() > 0) {									
					sessionStore.removeSesionTokenEntry(sessionCookieValue);
					IntrospectionResponseCache.getInstance().removeTokenResponse(accessToken);
				}
				
			}
			// The cookie is expired whenever the request carried it, even if no session was found.
			invalidateCookie(response, ssoCookieName);
		}
		return response;
	}

	/**
	 * token must not be null. Both the session store and the introspection cache are cleared for
	 * it.
	 */
	public static void cleanupToken(IAccessToken token, ISessionStore sessionStore){
		sessionStore.removeSesionToken(token);
		IntrospectionResponseCache.getInstance().removeTokenResponse(token.getAccessToken());	

	}


	/**
	 * extract the cookieValue from the incoming request
	 * @param request
	 * @param ssoCookieName
	 * @return
	 */
	public static String extractSessionCookieValue(RequestWrapper request, String ssoCookieName){

		String cookieHeaderValue = request.getFirstHeader("Cookie");
		if (cookieHeaderValue != null){
			String[] cookies = cookieHeaderValue.split(";");
			for (String cookieItem: cookies){
				// Only the first Cookie header is read, and the first cookie named ssoCookieName
				// wins. The value is everything after the first "=", so "sso=a=b" gives "a=b".
				if (cookieItem.trim().startsWith(ssoCookieName + "=")){
					return cookieItem.substring(cookieItem.indexOf("=") + 1, cookieItem.length());
				}
			}
		}
	 return null;
	}
	
	/**
	 * extract the cookies with the given name from the incoming request
	 * @param request
	 * @param cookieName
	 * @return
	 */
	public static List<Cookie> extractCookies(RequestWrapper request, String cookieName){

		List<Cookie> extractedCookies = new ArrayList<Cookie>();
		List<String> cookieList = request.getHeaders("Cookie");
		if (cookieList != null && cookieList.size() > 0){
			for (String cookieHeaderValue: cookieList){
				// All spaces are removed, including any inside cookie values. Every Cookie header
				// is scanned, and each cookie named cookieName is kept.
				cookieHeaderValue = cookieHeaderValue.replaceAll(" ","").trim();
				String[] cookieArr = cookieHeaderValue.split(";");
				if (cookieArr != null){
					for (String cookie: cookieArr){
						if (cookie != null && cookie.trim().startsWith(cookieName + "=")){
							String cookieValue = cookie.substring(cookie.indexOf("=") + 1, cookie.length());
							extractedCookies.add(new BasicClientCookie(cookieName, cookieValue));
						}
					}
				}
			}
		}

		return extractedCookies;

	}

	/**
	 * set the uncached 303 redirect to the given return URI
	 * @param response
	 * @param returnURI
	 */
	public static void setSignInReturnURIHeaders(ResponseWrapper response, String returnURI) {
		// no-store and no-cache keep the redirect from being cached. A 303 makes the client follow
		// it with GET.
		response.addHeader("Cache-Control", "no-store");
		response.addHeader("Pragma", "no-cache");
		response.addHeader("Location", returnURI);	
		response.setStatusCode(HttpStatus.SC_SEE_OTHER);
	}

	/**
	 * generate a random value for any use
	 * @return
	 */
	public static String generateRandomValue(){
		SecureRandom rand = new SecureRandom();
		// 32 random bytes are hashed with SHA-1, giving a 40-character lowercase hex value.
		byte[] randBytes = new byte[32];
		rand.nextBytes(randBytes);
		return DigestUtils.shaHex(randBytes);
	}

	/**
	 * set a new random SSO cookie in the outgoing response
	 * @param response
	 * @param cookieName
	 * @return the generated cookie value
	 */
	public static String setSSOCookie(ResponseWrapper response, String cookieName){
		String cookieValue = generateRandomValue();
		setSSOCookie(response, cookieName, cookieValue);
		return cookieValue;
	}


	/**
	 * set the Set-Cookie header in the outgoing response
	 * @param response
	 * @param cookieName
	 * @param cookieValue
	 */
	public static void setSSOCookie(ResponseWrapper response, String cookieName, String cookieValue){
		// Example: "sso=abc; Path=/; HttpOnly". Path=/ sends the cookie for every path on the
		// host.
		response.addHeader("Set-Cookie", MessageFormat.format("{0}={1}; {2}={3}; HttpOnly", cookieName, cookieValue, "Path", "/"));
	}

	public static void invalidateCookie(ResponseWrapper response, String cookieName){
		// Yields "name=; max-age=0; Path=/;". The path must match the one set in setSSOCookie for
		// the browser to drop the same cookie. setHeader replaces any Set-Cookie already on this
		// response.
		response.setHeader("Set-Cookie", MessageFormat.format("{0}={1}; {2}={3}; {4}={5};", cookieName, "", "max-age", "0", "Path", "/"));
	}

	/**
	 * validate the access token at the introspection endpoint, using the cached response while it is fresh
	 * @param accessToken
	 * @param introspectionEndPoint
	 * @param clientId
	 * @param clientSecret
	 * @param authSchemePriority
	 * @param client
	 * @return
	 * @throws AuthHeaderException
	 * @throws JSONException
	 * @throws IOException
	 * @throws AuthUnavailableException 
	 */
	public static IntrospectionTokenResponse sendTokenForIntrospection(String accessToken, URI introspectionEndPoint, String clientId, String clientSecret, String authSchemePriority, HttpClient client)
			throws AuthUnavailableException, AuthHeaderBadRequestException, AuthHeaderException, JSONException, IOException{
		// load the cache
		IntrospectionResponseCache cache = IntrospectionResponseCache.getInstance();
		HttpResponse introspectionHttpResponse = null;
		// check if our introspection response is stale
		if (cache.hasTokenResponse(accessToken)){
			IntrospectionTokenResponse introspectionTokenResponse = cache.getTokenResponse(accessToken);
			// expiresIn holds an absolute epoch-millis deadline set below, not a duration.
			if (introspectionTokenResponse.getExpiresIn() > System.currentTimeMillis()){
				return introspectionTokenResponse; 
			}	
		} 
		
		introspectionHttpResponse = IntrospectionHttpUtil.requestValidateSessionToken(introspectionEndPoint, clientId, clientSecret, accessToken, client);
		// A null response leaves any existing cache entry untouched.
		if (introspectionHttpResponse == null) {
			throw new AuthUnavailableException("Authorization server is unvailable to process request.");
		}
		if (introspectionHttpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
			
			// Any non-200 status drops the cached entry before throwing. 400 gets its own
			// exception carrying authSchemePriority.
			cache.removeTokenResponse(accessToken);
			if (introspectionHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST){
				throw new AuthHeaderBadRequestException("Bad request to Authorization Server", authSchemePriority);
			} else {
				throw new AuthHeaderException(MessageFormat.format("Introspection request was unsuccessful with status: {0}.", introspectionHttpResponse.getStatusLine().getStatusCode()));
			}
		} 

		IntrospectionTokenResponse introspectionTokenResponse = DatatypeUtils.getIntrospectionTokenResponse(introspectionHttpResponse);
		if (introspectionTokenResponse.isValid()){
			// Example: max-age=300 gives now + 300000 ms. max-age 0 makes the entry stale
			// immediately, so the next call re-queries.
			introspectionTokenResponse.setExpiresIn(System.currentTimeMillis() + (1000*HttpUtils.getMaxAgeFromCacheControl(introspectionHttpResponse)));
			cache.replaceTokenResponse(accessToken, introspectionTokenResponse);
		} else {
			// Only valid responses stay cached, so an invalid token is always re-checked.
			cache.removeTokenResponse(accessToken);
		}	
		
		return introspectionTokenResponse;
	}



}
