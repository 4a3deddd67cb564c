/*
 * Decides whether an incoming HTTP request is authenticated, by an Authorization header or by
 * cookies, against a remote authorization server. It records the outcome as a status code,
 * challenge headers and an optional HTML body on a response wrapper. Each checkAuthorization call
 * resets the per-call state and picks the first configured scheme found in the headers. It then
 * hands that scheme to the Basic, X-Jazz-Session or Bearer validator. Without a header it falls
 * back to an LtpaToken2 cookie or a stored session cookie. Validators call the sign-in or
 * introspection endpoint, check groups and throw typed exceptions, which one catch chain maps to
 * 400, 401, 403, 503 or 500; results of the last call stay in instance fields until the next call
 * resets them.
 */
package com.ibm.team.integration.sdk.toolkit.sso.inbound;

import com.ibm.team.integration.sdk.toolkit.core.utilities.FileUtil;
import com.ibm.team.integration.sdk.toolkit.sso.adapters.HttpServletRequestAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.Groups;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.IntrospectionTokenResponse;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SSOInboundWebAuthConfig;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.ISessionStore;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderBadRequestException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderDuplicateException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderExpiredException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderForbiddenGroupsException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderForbiddenScopeException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderInvalidCredentialsException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderMangledException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderMissingException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderSchemeException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthUnavailableException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.UnsupportedHttpMethodException;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SignInHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.SSOAuthUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONException;

/**
 * 
 * This class is not thread-safe
 *
 */
public class SSOInboundManager {
	
	/**
	 * Receives access tokens for introspection, both from Authorization headers and from stored
	 * sessions; the client id and secret below are passed along with each such request.
	 */
	private URI introspectionEndpoint = null;
	/**
	 * Sign-in endpoint that exchanges a Basic header value or LtpaToken2 cookies for a session
	 * token.
	 */
	private URI signInEndpoint = null;
	private String clientId = null;
	private String clientSecret = null;
	/**
	 * Scheme names in order of preference. The first one found in the request wins, and every one
	 * is offered in a missing-header challenge. The first is also named when a stored token turns
	 * out not to be a session token.
	 */
	private List<String> authSchemesByPref = null;
	/**
	 * Written into every WWW-Authenticate value as realm="...".
	 */
	private String realm = null;
	/**
	 * Null for native-client instances. Then no session cookie is read or issued and no HTML body
	 * is written, so the session store is never dereferenced on these paths.
	 */
	private SSOInboundWebAuthConfig ssoWebConfig = null;
	
	/**
	 * Set per call from the User-Agent header; when true, Basic challenges and Basic error headers
	 * are left out of the response.
	 */
	private boolean isClientBrowser = false;
	
	/**
	 * Used for sign-in and introspection requests; if null, sign-in falls back to the
	 * SignInHttpUtil overloads that take no client.
	 */
	private HttpClient httpClient = null;
	
	/**
	 * Outcome of the last check, read through getIntrospectionResponse; null until a validator or
	 * the cookie check fills it, and cleared at the start of each call.
	 */
	private IntrospectionTokenResponse introspectionResponse = null;
	/**
	 * Access token from the last Basic or LTPA sign-in; Bearer and X-Jazz-Session checks leave it
	 * null.
	 */
	private String sessionToken = null;
	/**
	 * Wrapper the current call writes its status, headers and body to; it is null until the first
	 * check, which is why the setters below test it.
	 */
	private ResponseWrapper response = null;
	
	/**
	 * Classpath resource used as a MessageFormat pattern for the HTML body; see setResponseBody.
	 */
	protected static final String ERROR_HTML = "responseFile.html";
	
	
	/**
	 * Native-client instance with no web config, so only headers and LtpaToken2 cookies can
	 * authenticate; uses the factory's default HTTP client.
	 */
	public static SSOInboundManager getInstanceForNativeClientOnly(URI introspectionEndpoint, URI signInEndpoint, 
			String clientId, String clientSecret, List<String> authSchemesByPref, String realm) {
		    return new SSOInboundManager(introspectionEndpoint, signInEndpoint, clientId, clientSecret, authSchemesByPref, 
					realm, null, HttpClientFactory.getDefaultHttpClient());
	}
	
	/**
	 * Native-client instance as above, but with a caller-supplied HTTP client, which may be null.
	 */
	public static SSOInboundManager getInstanceForNativeClientOnly(URI introspectionEndpoint, URI signInEndpoint, 
			String clientId, String clientSecret, List<String> authSchemesByPref, 
				String realm, HttpClient httpClient) {
		return new SSOInboundManager(introspectionEndpoint, signInEndpoint, clientId, clientSecret, authSchemesByPref, 
				realm, null, httpClient);
	}
	
	/**
	 * Web instance that reads and issues session cookies and can write the HTML body; uses the
	 * factory's default HTTP client.
	 */
	public static SSOInboundManager getInstance(URI introspectionEndpoint, URI signInEndpoint,
			String clientId, String clientSecret, List<String> authSchemesByPref,
			String realm, SSOInboundWebAuthConfig ssoWebConfig) {
		return new SSOInboundManager(introspectionEndpoint, signInEndpoint, clientId, clientSecret, authSchemesByPref,
				realm, ssoWebConfig, HttpClientFactory.getDefaultHttpClient());
	}
	
	/**
	 * Web instance as above, but with a caller-supplied HTTP client.
	 */
	public static SSOInboundManager getInstance(URI introspectionEndpoint, URI signInEndpoint, 
			String clientId, String clientSecret, List<String> authSchemesByPref, 
				String realm, SSOInboundWebAuthConfig ssoWebConfig, HttpClient httpClient) {
		
		
		return new SSOInboundManager(introspectionEndpoint, signInEndpoint, clientId, clientSecret, authSchemesByPref, 
				realm, ssoWebConfig,httpClient);
	}
	
	/**
	 * Private, so instances come only from the factory methods; every value, the preference list
	 * included, is stored as given.
	 */
	private SSOInboundManager(URI introspectionEndpoint, URI signInEndpoint, 
			String clientId, String clientSecret, List<String> authSchemesByPref, 
			String realm, SSOInboundWebAuthConfig ssoWebConfig, HttpClient httpClient) {
		
		this.introspectionEndpoint = introspectionEndpoint;
		this.signInEndpoint = signInEndpoint;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.authSchemesByPref = authSchemesByPref;
		this.realm = realm;
		this.ssoWebConfig = ssoWebConfig;
		this.httpClient = httpClient;
	}
	/**
	 * 
	 * @return the URI of the introspection endpoint
	 */
	public URI getIntrospectionEndpoint() {
		return introspectionEndpoint;
	}
	
	/**
	 * Setters take effect from the next checkAuthorization call, since each call reads these
	 * fields afresh.
	 */
	public void setIntrospectionEndpoint(URI introspectionEndpoint) {
		this.introspectionEndpoint = introspectionEndpoint;
	}

	/**
	 * 
	 * @return clientId
	 */
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	/**
	 * Sets the client secret passed with each introspection request.
	 */
	public void setSecretId(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * 
	 * @return List of authentication schemes in the order of preference
	 */
	public List<String> getAuthSchemesByPref() {
		return authSchemesByPref;
	}

	public void setAuthSchemesByPref(List<String> authSchemesByPref) {
		this.authSchemesByPref = authSchemesByPref;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}
	
	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	public SSOInboundWebAuthConfig getSSOWebConfig() {
		return ssoWebConfig;
	}

	public void setSSOWebConfig(SSOInboundWebAuthConfig ssoWebConfig) {
		this.ssoWebConfig = ssoWebConfig;
	}

	/**
	 * 
	 * @return The introspection response of type IntrospectionResponse for a valid token authentication attempt
	 */
	public IntrospectionTokenResponse getIntrospectionResponse() {
		return introspectionResponse;
	}
	
	/**
	 * 
	 * @return The response of type ResponseWrapper containing any outgoing headers to the client
	 */
	public ResponseWrapper getResponseWrapper() {
		return response;
	}
	
	/**
	 * 
	 * @param request
	 * @param response
	 * @param groups
	 * @param sessionStore
	 * @return true for valid token or session authentication, false for common auth pattern mismatch or token failure
	 */
	public boolean checkAuthorization(HttpServletRequest request, HttpServletResponse response, Groups groups, ISessionStore sessionStore) 
				throws IOException, URISyntaxException, UnsupportedHttpMethodException {
		ResponseWrapper responseStub = new ResponseWrapper();						
		// The check writes only into responseStub, so the servlet response stays untouched until
		// the next line applies the collected result to it.
		boolean isAuthorized = this.checkAuthorization(HttpServletRequestAdapter.getInstance(request).getRequestWrapper(), responseStub, groups, sessionStore);
		
		responseStub.getAdapter().applyToHttpServletResponse(response);
		return isAuthorized;
	}
	/**
	 * @param request
	 * @param groups
	 * @param sessionStore
	 * @return true for valid token or session authentication, false for common auth pattern mismatch or token failure
	 */
	public boolean checkAuthorization(RequestWrapper request, Groups groups, ISessionStore sessionStore) {
		// Uses a fresh wrapper; callers read the outcome afterwards through getResponseWrapper,
		// because resetResults stores this wrapper in the response field.
		return this.checkAuthorization(request, new ResponseWrapper(), groups, sessionStore);
	}
	
	/**
	 * Every failure is caught here and turned into a status on the wrapper, so this method returns
	 * false instead of throwing.
	 */
	private boolean checkAuthorization(RequestWrapper request, ResponseWrapper response, Groups groups, ISessionStore sessionStore) {	
		
		try {
			// Must run first: it binds the wrapper used by every header and status setter and
			// clears the previous call's results.
			resetResults(response);
			this.readUserAgent(request);
			List<String> authHeaderValues = request.getHeaders("Authorization");
		  	// A null map means the request has no Authorization header; the lookup of the chosen
		  	// scheme further down uses lowercased keys.
		  	Map<String, String> authHeaderMap = HttpUtils.parseAuthHeaders(authHeaderValues);
		  	String sessionCookieValue = null;
		  	if(ssoWebConfig != null) {
		  		// Only web instances read the SSO cookie; otherwise the value stays null and the
		  		// session store is not consulted.
		  		sessionCookieValue = SSOAuthUtil.extractSessionCookieValue(request, ssoWebConfig.getSSOCookieName());
		  	}
		  	if(authHeaderMap == null) {
		  		// LtpaToken2 is tried only when there is no session cookie or the store has no
		  		// entry for it, so a stored session takes precedence.
		  		if(sessionCookieValue == null || sessionStore.getSessionTokenForkey(sessionCookieValue) == null) { 
			  		//no stored session, check ltpa
			  		List<Cookie> ltpaCookies = SSOAuthUtil.extractCookies(request, "LtpaToken2");
					if(ltpaCookies!=null && ltpaCookies.size() > 0){					
						// Throws on a failed sign-in or a groups mismatch, and the catches below
						// map that to a status.
						validateLtpaRequest(ltpaCookies, "LtpaToken2", groups);
						setStatusOfResponse(HttpServletResponse.SC_OK);
				  		return true;
					} 
		  		}
			  	// Returns false when there is no cookie, no stored token or an empty one. It
			  	// throws for a non-session token type or insufficient groups.
			  	if(isCookieSessionTokenValid(groups, sessionStore, sessionCookieValue)) {
					setStatusOfResponse(HttpServletResponse.SC_OK);
			  		return true;
			  	}
			  	// Reached for header-less requests that have neither LTPA cookies nor a valid
			  	// session, including a session that introspection marks invalid; the catch answers
			  	// 401 with one challenge per scheme.
			  	throw new AuthHeaderMissingException(MessageFormat.format("Incoming request did not contain authorization header name: {0}.", "Authorization"));
		  	}	  
		  	
		  	// Example: preferences [Bearer, Basic] and a request carrying both schemes give
		  	// Bearer; a request carrying only a scheme missing from the list gives null.
		  	String authSchemePriority = extractAuthSchemePriority(authHeaderMap);
		  	if(authSchemePriority == null) {
		  		throw new AuthHeaderMissingException("Incoming request contained authorization headers, but none supported by server.");
		  	}
		  	
		  	String authSchemePriorityHeaderValue = authHeaderMap.get(authSchemePriority.toLowerCase());
		  	
		  	if(HttpUtils.isAuthHeaderValueMangled(authSchemePriorityHeaderValue)) {
		  		throw new AuthHeaderMangledException(null, authSchemePriority);
		  	}		  
		  	
		  	// Each validator returns at once unless the chosen scheme matches its own name,
		  	// ignoring case, so at most one of the three does any work for a request.
		  	validateBasicRequest(authSchemePriority, authSchemePriorityHeaderValue, groups, sessionCookieValue, sessionStore);
			validateXJazzSessionRequest(authSchemePriority, authSchemePriorityHeaderValue, groups);	
			validateBearerRequest(authSchemePriority, authSchemePriorityHeaderValue, groups);	
			
			setStatusOfResponse(HttpServletResponse.SC_OK);
			return true;
		  	
		} catch(AuthHeaderDuplicateException e) {
			setDuplicateAuthErrorHeader(e);
			setStatusOfResponse(HttpServletResponse.SC_BAD_REQUEST);
		} catch(AuthHeaderBadRequestException e) {
			setBadRequestAuthErrorHeader(e);	
			setStatusOfResponse(HttpServletResponse.SC_BAD_REQUEST);
		} catch(AuthHeaderInvalidCredentialsException e) {
			setInvalidCredentialsAuthErrorHeader(e);
			setStatusOfResponse(HttpServletResponse.SC_UNAUTHORIZED);
		} catch(AuthHeaderMissingException e) {
			// Missing and expired failures also get the HTML body, but only on web instances.
			setMissingAuthErrorHeader();
			setResponseBody(request);
			setStatusOfResponse(HttpServletResponse.SC_UNAUTHORIZED);
		} catch(AuthHeaderMangledException e)  {
			setMangledAuthErrorHeader(e);
			setStatusOfResponse(HttpServletResponse.SC_BAD_REQUEST);
		} catch(AuthHeaderExpiredException e) {
			setExpiredAuthErrorHeader(e);
			setResponseBody(request);
			setStatusOfResponse(HttpServletResponse.SC_UNAUTHORIZED);
		} catch(AuthHeaderForbiddenScopeException e) {
			setForbiddenScopeAuthErrorHeader(e);
			setStatusOfResponse(HttpServletResponse.SC_FORBIDDEN);
		} catch(AuthHeaderForbiddenGroupsException e) {
			setForbiddenGroupsAuthErrorHeader(e);
			setStatusOfResponse(HttpServletResponse.SC_FORBIDDEN);
		} catch(AuthUnavailableException e) {
			// An unreachable server gets only a 503 status, with no challenge header.
			setStatusOfResponse(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		} catch(Exception e) {
			// Any other failure, runtime errors included, ends in 500.
			setStatusOfResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		return false;
	}
	
	private void readUserAgent(RequestWrapper request) {
		// Any User-Agent starting with Mozilla counts as a browser; a missing or empty header
		// leaves the flag false, as resetResults set it.
		String userAgent = request.getFirstHeader("User-Agent");
		if(userAgent == null || userAgent.isEmpty()) {
			return;
		}	
		if(userAgent.startsWith("Mozilla")) {
			isClientBrowser = true;
		}
		return;
	}
  	
	/**
	 * validates common token patterns by sending it via the introspection endpoint
	 * @param authSchemePriority
	 * @param authSchemePriorityHeaderValue
	 * @param groups
	 * @throws AuthHeaderBadRequestException
	 * @throws AuthUnavailableException
	 * @throws AuthHeaderException
	 * @throws JSONException
	 * @throws IOException
	 */
	private void validateCommonAuthTokenPatterns(String authSchemePriority, String authSchemePriorityHeaderValue, 
			Groups groups) throws AuthHeaderBadRequestException, AuthUnavailableException, AuthHeaderException, JSONException, IOException {
 	   
	  	// Takes the text after the first space; for example, "Bearer abc" gives abc.
	  	String accessToken = getToken(authSchemePriorityHeaderValue);
	  	// The result is kept in the shared field so the calling validator can check validity, type
	  	// and scope after groups pass.
	  	introspectionResponse = SSOAuthUtil.sendTokenForIntrospection(accessToken, 
					introspectionEndpoint, clientId, clientSecret, authSchemePriority, httpClient);
	  	validateGroups(groups, introspectionResponse.getGroups(), authSchemePriority);
	}
	
	/**
	 * validates the session token stored in the session store for the
	 * given session cookie value by sending it for introspection
	 * @param groups
	 * @param sessionStore
	 * @param sessionCookieValue
	 * @throws AuthUnavailableException
	 * @throws AuthHeaderBadRequestException
	 * @throws AuthHeaderException
	 * @throws JSONException
	 * @throws IOException
	 * @throws AuthHeaderExpiredException
	 * @throws AuthHeaderForbiddenGroupsException
	 */
	private boolean isCookieSessionTokenValid(Groups groups, ISessionStore sessionStore, String sessionCookieValue) throws AuthUnavailableException, AuthHeaderBadRequestException, AuthHeaderException, JSONException, IOException, AuthHeaderExpiredException, AuthHeaderForbiddenGroupsException {
	  	
		// Overwrites introspectionResponse with the stored session's result. Introspection and the
		// groups check get a null scheme, so exceptions raised here carry none.
		boolean isValidCookie = false;
		
		if(sessionCookieValue != null) {
			IAccessToken actResp = sessionStore.getSessionTokenForkey(sessionCookieValue);
			if(actResp != null) {
				String accessToken = actResp.getAccessToken();
				if(accessToken != null && accessToken.length() > 0) {
						introspectionResponse = SSOAuthUtil.sendTokenForIntrospection(accessToken, 
						introspectionEndpoint, clientId, clientSecret, null, httpClient);
					// Type is checked before validity. A non-session token type throws expired,
					// while a session token that introspection marks invalid only makes this
					// method return false.
					validateSessionCookieRequest();
					validateGroups(groups, introspectionResponse.getGroups(), null);
					isValidCookie = isTokenValid();
				}
			}
		}
	  	return isValidCookie;
	}
	/**
	 * 
	 * @param authSchemePriority
	 * @param authSchemePriorityHeaderValue
	 * @throws AuthHeaderBadRequestException
	 * @throws AuthHeaderInvalidCredentialsException
	 * @throws AuthUnavailableException
	 * @throws SSLHttpClientInitException
	 * @throws JSONException
	 * @throws IOException
	 * @throws AuthHeaderException
	 */
	private SessionToken fetchAccessTokenForBasicAuthentication
			(String authSchemePriority, String authSchemePriorityHeaderValue) throws SSLHttpClientInitException, JSONException, IOException, AuthUnavailableException, AuthHeaderBadRequestException, AuthHeaderInvalidCredentialsException, AuthHeaderException {
		
		// The full header value, scheme included, is passed to sign-in.
		HttpResponse signInResponse = null;
		if(httpClient != null) {
			 signInResponse = SignInHttpUtil.requestSignIn(signInEndpoint, 
					authSchemePriorityHeaderValue, httpClient);
		} else {
			signInResponse = SignInHttpUtil.requestSignIn(signInEndpoint, 
					authSchemePriorityHeaderValue);
		}
		
		// A null response from sign-in is reported as 503.
		if(signInResponse == null) {
			throw new AuthUnavailableException("Authorization server is unvailable to process request.");
		}
		
		if(signInResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// Releases the connection, so the next request on this client can use it.
			EntityUtils.consume(signInResponse.getEntity());
			// 400 maps to bad request and 401 to invalid credentials. Any other non-200 status
			// becomes a plain AuthHeaderException and so a 500; for example, a 403 from sign-in
			// gives 500.
			if(signInResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
				throw new AuthHeaderBadRequestException(null, authSchemePriority);
			} else if(signInResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				throw new AuthHeaderInvalidCredentialsException("Invalid credentials for user", authSchemePriority);
			} else {
				throw new AuthHeaderException(MessageFormat.format("Signin request was unsuccessful with status: {0}.", signInResponse.getStatusLine().getStatusCode()));
			}
			
		} 
		
		// Reads the session token from the 200 response.
		return DatatypeUtils.getSessionTokenObj(signInResponse);
	}

	/**
	 * 
	 * @param authSchemePriority
	 * @param ltpaToken2Cookies
	 * @throws AuthHeaderBadRequestException
	 * @throws AuthHeaderInvalidCredentialsException
	 * @throws AuthUnavailableException
	 * @throws SSLHttpClientInitException
	 * @throws JSONException
	 * @throws IOException
	 * @throws AuthHeaderException
	 */
	private SessionToken fetchAccessTokenForLTPAToken(String authSchemePriority, 
			List<Cookie> ltpaToken2Cookies) throws SSLHttpClientInitException, JSONException, IOException, 
			AuthUnavailableException, AuthHeaderBadRequestException, AuthHeaderInvalidCredentialsException, AuthHeaderException {
		
		// Same status mapping as the Basic sign-in, but the LTPA cookies are forwarded instead of
		// a header value.
		HttpResponse signInResponse = null;
		if(httpClient != null) {
			 signInResponse = SignInHttpUtil.requestSignInLTPA(signInEndpoint, 
					ltpaToken2Cookies, httpClient);
		} else {
			signInResponse = SignInHttpUtil.requestSignInLTPA(signInEndpoint, 
					ltpaToken2Cookies);
		}
		
		if(signInResponse == null) {
			throw new AuthUnavailableException("Authorization server is unvailable to process request.");
		}
		
		if(signInResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// Releases the connection, so the next request on this client can use it.
			EntityUtils.consume(signInResponse.getEntity());
			if(signInResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
				throw new AuthHeaderBadRequestException(null, authSchemePriority);
			} else if(signInResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				throw new AuthHeaderInvalidCredentialsException("Invalid credentials for user", authSchemePriority);
			} else {
				throw new AuthHeaderException(MessageFormat.format("Signin request was unsuccessful with status: {0}.", signInResponse.getStatusLine().getStatusCode()));
			}
		} 
		
		return DatatypeUtils.getSessionTokenObj(signInResponse);
	}

	/**
	 * 
	 * @param authHeaderMap
	 * @return the first preferred authentication scheme present in the headers, or null
	 */
	private String extractAuthSchemePriority(Map<String, String> authHeaderMap) {
		
		// Preference order decides, not header order; an empty preference list always yields null.
		for(String authScheme : authSchemesByPref) {
			if(HttpUtils.hasAuthScheme(authHeaderMap, authScheme)) {
				return authScheme;
			}
		}
		
		return null;
		
	}

	/**
	 * validates ltpa request
	 * @param ltpaCookies
	 * @param authScheme
	 * @param groups
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws AuthUnavailableException 
	 * @throws SSLHttpClientInitException 
	 * @throws AuthHeaderInvalidCredentialsException 
	 * @throws AuthHeaderBadRequestException 
	 * @throws AuthHeaderException 
	 */
	private void validateLtpaRequest(List<Cookie> ltpaCookies, String authScheme, 
			Groups groups) throws AuthHeaderBadRequestException, AuthHeaderInvalidCredentialsException, AuthUnavailableException, 
				SSLHttpClientInitException, JSONException, IOException, AuthHeaderException {
		
		// Here authScheme is the cookie name LtpaToken2, so error headers on this path name it as
		// the scheme.
		SessionToken accessToken = fetchAccessTokenForLTPAToken(authScheme, ltpaCookies);
		if(accessToken != null){
			// Both result fields are set before groups are checked, so a forbidden result still
			// leaves them filled.
			sessionToken = accessToken.getAccessToken();
			introspectionResponse = new IntrospectionTokenResponse(accessToken.getTokenType(), true, accessToken.getGroups(), 
				accessToken.getUserPrincipal().getName(), null);			
		}
		if(accessToken != null &&  accessToken.getAccessToken() != null) {
			validateGroups(groups, accessToken.getGroups(), authScheme);
		} else {
			throw new IOException("Unable to parse for Access Token Response object");
		}
	}
	
	/**
	 * 
	 * @param authScheme
	 * @param authSchemeHeaderValue
	 * @param groups
	 * @param sessionCookieValue
	 * @param sessionStore
	 * @throws AuthHeaderBadRequestException
	 * @throws AuthHeaderInvalidCredentialsException
	 * @throws AuthUnavailableException
	 * @throws SSLHttpClientInitException
	 * @throws JSONException
	 * @throws IOException
	 * @throws AuthHeaderException
	 */
	private void validateBasicRequest(String authScheme, String authSchemeHeaderValue, 
			Groups groups, String sessionCookieValue, ISessionStore sessionStore) throws AuthHeaderBadRequestException, AuthHeaderInvalidCredentialsException, AuthUnavailableException, 
				SSLHttpClientInitException, JSONException, IOException, AuthHeaderException {
		
		if(!authScheme.equalsIgnoreCase("Basic")) {
			return;
		}
		
		// Groups are checked before any result is recorded or session stored, so a user with
		// insufficient groups gets no cookie.
		SessionToken accessToken = fetchAccessTokenForBasicAuthentication(authScheme, authSchemeHeaderValue);
		if(accessToken != null && accessToken.getAccessToken() != null) {
			validateGroups(groups, accessToken.getGroups(), authScheme);
			 
			// Built from the sign-in data rather than from introspection, with an empty scope set.
			introspectionResponse = new IntrospectionTokenResponse(accessToken.getTokenType(), true, accessToken.getGroups(), 
					accessToken.getUserPrincipal() != null ? accessToken.getUserPrincipal().getName() : null, new HashSet<String>());
			sessionToken = accessToken.getAccessToken();
			
			// Without an incoming cookie a new one is issued, on web instances only.
			if(sessionCookieValue == null) {
				setNewSSOCookieAndSession(sessionStore, accessToken);
			} else {
				// The check below records the old session's introspection; this sign-in's is put back
				// before that session is replaced.
				IntrospectionTokenResponse signInResponse = introspectionResponse;
				// The stored session is kept only if it is valid and belongs to the same
				// principal. On that early return, introspectionResponse holds the stored
				// session's result, not this sign-in's.
				try {
					//check session expired or user does not match
					if(isCookieSessionTokenValid(groups, sessionStore, sessionCookieValue)) {
						//check user is same 
						Principal existingUser = sessionStore.getSessionTokenForkey(sessionCookieValue).getUserPrincipal();
						if(existingUser != null && 
								existingUser.equals(accessToken.getUserPrincipal())) {
							return;
						}
					} 
				} catch (Exception e) {
					// A session that cannot be checked is replaced below, like an invalid one.
				}
				introspectionResponse = signInResponse;
				//remove old session
				replaceExistingSession(sessionStore, accessToken, sessionCookieValue);
			}
			
		} else {
			throw new IOException("Unable to parse for Access Token Response object");
		}
	}

	/**
	 * 
	 * @param sessionStore
	 * @param accessToken
	 * @param cookieValue
	 */
	private void replaceExistingSession(ISessionStore sessionStore, IAccessToken accessToken, String cookieValue) {
		// The old key is removed first, so the previous cookie value no longer maps to a token.
		sessionStore.removeSesionTokenEntry(cookieValue);
		setNewSSOCookieAndSession(sessionStore, accessToken);
	}
	
	/**
	 * 
	 * @param sessionStore
	 * @param accessToken
	 */
	private void setNewSSOCookieAndSession(ISessionStore sessionStore, IAccessToken accessToken) {
		// The cookie name comes from ssoWebConfig, so native-client instances issue no cookie and
		// store nothing. The returned cookie value becomes the store key.
		if(ssoWebConfig == null) {
			return;
		}
		String cookieValue = SSOAuthUtil.setSSOCookie(response, ssoWebConfig.getSSOCookieName());
		sessionStore.setSessionTokenForkey(cookieValue, accessToken);
	}
	
	/**
	 * 
	 * @param authScheme
	 * @param authSchemeHeaderValue
	 * @param groups
	 * @throws AuthUnavailableException
	 * @throws AuthHeaderBadRequestException
	 * @throws AuthHeaderException
	 * @throws JSONException
	 * @throws IOException
	 */
	private void validateXJazzSessionRequest(String authScheme, String authSchemeHeaderValue, 
			Groups groups) throws AuthHeaderBadRequestException, AuthUnavailableException, AuthHeaderException, 
				JSONException, IOException {
		
		if(!authScheme.equalsIgnoreCase("X-Jazz-Session")) {
			return;
		}
		
		validateCommonAuthTokenPatterns(authScheme, authSchemeHeaderValue, groups);
		
		 
		// Passes only for a valid token whose type is exactly the Jazz session URN; a valid bearer
		// token sent under this scheme is rejected as expired.
		if(introspectionResponse.isValid() && introspectionResponse.getTokenType() != null && 
				introspectionResponse.getTokenType().equals("urn:jazz:params:oauth:token-type:session")) {
			return;
		}
		 
		throw new AuthHeaderExpiredException("The session was terminated", 
				authScheme);
	}
	
	/**
	 * 
	 * @throws AuthHeaderExpiredException
	 * @throws AuthHeaderForbiddenGroupsException
	 */
	private void validateSessionCookieRequest() throws AuthHeaderExpiredException, AuthHeaderForbiddenGroupsException {
		
		// Checks the type only; validity is read afterwards by isTokenValid.
		if(introspectionResponse.getTokenType() != null && 
				introspectionResponse.getTokenType().equals("urn:jazz:params:oauth:token-type:session")) {
			return;
		} 
		
		// Names the first preferred scheme, since a cookie carries none; an empty preference list
		// makes get(0) throw, and the call ends with 500.
		throw new AuthHeaderExpiredException("The session was terminated", 
				authSchemesByPref.get(0));
	}
	
	/**
	 * 
	 * @return true if introspection for session token response returned true, else false
	 */
	private boolean isTokenValid() {
		return introspectionResponse.isValid();
	}

	/**
	 * Validates groups from the app with groups from the authorization server
	 * @param appGroups
	 * @param asGroupSet
	 * @param authScheme
	 * @throws AuthHeaderForbiddenGroupsException
	 */
	private void validateGroups(Groups appGroups, 
			Set<String> asGroupSet, String authScheme) throws AuthHeaderForbiddenGroupsException {
		
		// Groups.validatedMatch decides the rule; this method only maps a mismatch to a 403
		// exception.
		boolean isMatch = appGroups.validatedMatch(asGroupSet);
		if(!isMatch) {
			throw new AuthHeaderForbiddenGroupsException("Session has insufficient groups", 
					authScheme);
		}
	}
	

	/**
	 * 
	 * @param asScopeSet
	 * @param authScheme
	 * @throws AuthHeaderForbiddenScopeException
	 */
	private void validateScope(Set<String> asScopeSet, String authScheme) throws AuthHeaderForbiddenScopeException {
		// Passes if any scope equals default, ignoring case, and an empty set fails. Example:
		// {read, DEFAULT} passes and {read} fails.
		boolean isMatch = false;
		for(String scope : asScopeSet) {
			if(scope.equalsIgnoreCase("default")) {
				isMatch = true;
			}
		}
		if(!isMatch) {
			throw new AuthHeaderForbiddenScopeException("Session has insufficient scope", 
					authScheme);
		}
	}
	
	
	/**
	 * 
	 * @param authScheme
	 * @param authSchemeHeaderValue
	 * @param groups
	 * @throws AuthUnavailableException
	 * @throws AuthHeaderBadRequestException
	 * @throws AuthHeaderException
	 * @throws JSONException
	 * @throws IOException
	 */
	private void validateBearerRequest(String authScheme, String authSchemeHeaderValue, 
			Groups groups) throws AuthHeaderBadRequestException, AuthUnavailableException, AuthHeaderException, 
				JSONException, IOException {
			
			if(!authScheme.equalsIgnoreCase("Bearer")) {
				return;
			}
			
			validateCommonAuthTokenPatterns(authScheme, authSchemeHeaderValue, groups);
			 
			// The token type must equal bearer exactly, in lower case; scope is checked only after
			// validity and type pass.
			if(introspectionResponse.isValid() && introspectionResponse.getTokenType() != null && 
					introspectionResponse.getTokenType().equals("bearer")) {
				
				validateScope(introspectionResponse.getScope(), authScheme);
				
				return;
			}
			 
			throw new AuthHeaderExpiredException("The access token has expired", 
					authScheme);
	}
	
	/**
	 * The error-header setters share one format and differ only in error code and fallback
	 * description; an exception message, when present, replaces the fallback.
	 */
	private void setMangledAuthErrorHeader(AuthHeaderSchemeException e) {
		setAuthErrorHeader("invalid_request", 
				getErrorDescription(e, "Syntax error in authorization header"),
				e.getAuthScheme());
	}
	
	private void setDuplicateAuthErrorHeader(AuthHeaderSchemeException e) {
		setAuthErrorHeader("invalid_request", 
				getErrorDescription(e, "Duplicate authentication schemes detected in authorization header"),
				e.getAuthScheme());
	}
	
	private void setBadRequestAuthErrorHeader(AuthHeaderSchemeException e) {
		setAuthErrorHeader("invalid_request", 
				getErrorDescription(e, "Bad request response from authorization server"),
				e.getAuthScheme());	
	}
	
	private void setExpiredAuthErrorHeader(AuthHeaderSchemeException e) {
		setAuthErrorHeader("invalid_token", 
				getErrorDescription(e, "The session or token was terminated"),
				e.getAuthScheme());
	}
	private void setForbiddenScopeAuthErrorHeader(AuthHeaderSchemeException e) {
		setAuthErrorHeader("insufficient_scope", 
				getErrorDescription(e, "Access session or token has insufficient scope"),
				e.getAuthScheme());
	}
	
	private void setForbiddenGroupsAuthErrorHeader(AuthHeaderSchemeException e) {
		setAuthErrorHeader("insufficient_group", 
				getErrorDescription(e, "Access session or token has insufficient groups"),
				e.getAuthScheme());
	}

	private void setInvalidCredentialsAuthErrorHeader(AuthHeaderSchemeException e) {
		setAuthErrorHeader("invalid_credentials", 
				getErrorDescription(e, "Invalid credentials supplied by user"),
				e.getAuthScheme());
	}
	
	/**
	 * Adds one challenge per preferred scheme with addHeader, so several WWW-Authenticate headers
	 * can go out. Example: preferences [Basic, Bearer] with realm jazz give a browser only Bearer
	 * realm="jazz", and give other clients both.
	 */
	private void setMissingAuthErrorHeader() {
		if(response == null) {
			return;
		}
		for(String authScheme : authSchemesByPref) {
			String authHeaderValue = MessageFormat.format("{0} realm=\"{1}\"", authScheme, realm);
			if(authScheme.equalsIgnoreCase("Basic") && 
					isClientBrowser) {
				continue;
			}
			response.addHeader("WWW-Authenticate", authHeaderValue);
		}
		
	}
	
	private void setResponseBody(RequestWrapper request) {
		if(ssoWebConfig == null) {
			return;
		}
		// The loaded text is a MessageFormat pattern with {0} callback URI, {1} authorization
		// endpoint, {2} jazz_session_code, {3} client id and {4} state. Literal braces or
		// apostrophes in the file therefore follow MessageFormat quoting rules.
		String responseBody = FileUtil.readFileAsString(getClass().getClassLoader().getResourceAsStream(ERROR_HTML));
		responseBody = MessageFormat.format(responseBody, ssoWebConfig.getSignInCallbackURI().toString(), 
				ssoWebConfig.getAuthorizationEndpoint().toString(), "jazz_session_code", clientId, ssoWebConfig.getState());
		response.setContent(IOUtils.toInputStream(responseBody));
		response.setContentType("text/html");
	}
	
	private void setAuthErrorHeader(String error, String errorDescription, String authScheme) {
		// Browsers get no Basic error header; a null scheme is not skipped, and MessageFormat
		// writes it as the text null.
		if( response == null || (authScheme != null && authScheme.equalsIgnoreCase("Basic") &&
				isClientBrowser)) {
			return;
		}
		// Example: Bearer, realm jazz and invalid_token give Bearer realm="jazz"
		// error="invalid_token",error_description="..."; setHeader replaces any earlier challenge.
		String authErrorHeaderValue = MessageFormat.format("{0} {1}=\"{2}\" {3}=\"{4}\",{5}=\"{6}\"", 
				authScheme, "realm", this.realm, 
				"error", error, "error_description", 
				errorDescription);
		response.setHeader("WWW-Authenticate", authErrorHeaderValue);
	}
	
	/**
	 * @param validAuthHeaderValue
	 * @return the token part following the scheme in the header value
	 */
	private String getToken(String validAuthHeaderValue) {
		// Splits on single spaces, so "Bearer abc" gives abc; the mangled-value check in
		// checkAuthorization runs on this value first.
		String[] authValueArr = validAuthHeaderValue.split(" ");
		return authValueArr[1];
	}
	
	
	private void setStatusOfResponse(int statusCode) {
		// The wrapper is null only before the first check has run.
		if(response != null) {
			response.setStatusCode(statusCode);
		}
	}
	
	
	/**
	 * 
	 * @param response
	 */
	private void resetResults(ResponseWrapper response) {
		// Clears per-call state so the getters never show a previous request's outcome;
		// readUserAgent sets isClientBrowser again.
		introspectionResponse = null;
		this.response = response;
		isClientBrowser = false;
		sessionToken = null;
	}
	
	/**
	 * 
	 * @param e
	 * @param defaultErrorDescription
	 * @return the exception message, or the default description if it has none
	 */
	private String getErrorDescription(AuthHeaderException e, String defaultErrorDescription) {
		// Falls back to the default when the exception carries no localized message.
		return e.getLocalizedMessage() == null ? defaultErrorDescription : e.getLocalizedMessage();
	}

	/**
	 * @return the sessionToken
	 */
	public String getSessionToken() {
		return sessionToken;
	}
}
