package com.ibm.team.integration.sdk.toolkit.sso.signout;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.IntrospectionTokenResponse;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.ISessionStore;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderBadRequestException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderExpiredException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderForbiddenGroupsException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthUnavailableException;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SignOutHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.stores.IntrospectionResponseCache;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.SSOAuthUtil;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;

/**
 * SSO Sign out manager for the application. 
 **/
public class SSOSignOutManager {
	
	
	private URI introspectionEndPoint;
	private URI signOutEndPoint;
	private String clientId;
	private String clientSecret;
	private String cookieName;
	/**
	 * Replaced on every doSignOut call, so getResponse returns the result of the latest call on
	 * this instance and null before the first.
	 */
	private ResponseWrapper response;
	private HttpClient httpClient;
	
	
	/**
	 * Method returns a instance of <SSOSignOutManager> with default http client instantiated . 
	 */
	public static SSOSignOutManager getInstance (URI introspectionEndpoint, URI signOutEndPoint, 
			String clientId, String clientSecret, String cookieName ){
		// Each call builds a new manager around the default client.
		return new SSOSignOutManager(introspectionEndpoint, signOutEndPoint, clientId, clientSecret, 
				cookieName, HttpClientFactory.getDefaultHttpClient());
	}
	
	/**
	 * Method returns a instance of <SSOSignOutManager> with provided http client instantiated . 
	 */
	public static SSOSignOutManager getInstance (URI introspectionEndpoint, URI signOutEndPoint, 
			String clientId, String clientSecret, String cookieName, HttpClient httpClient ){
		return new SSOSignOutManager(introspectionEndpoint, signOutEndPoint, clientId, clientSecret, 
				cookieName, httpClient  );
	}

	/**
	 * <p>
	 * Instantiate the class
	 * @param introspectionEndPoint
	 * @param signOutEndPoint
	 * @param clientId
	 * @param clientSecret
	 * @param cookieName
	 * @param httpClient
	 * </p>
	 */
	private SSOSignOutManager(URI introspectionEndPoint, URI signOutEndPoint, String clientId, String clientSecret, String cookieName, HttpClient httpClient) {
		this.introspectionEndPoint = introspectionEndPoint;
		this.signOutEndPoint = signOutEndPoint;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.cookieName = cookieName;
		this.httpClient = httpClient;
	}
	
	/**
	 * 
	 * <p>
	 * Handles and process the sign out request.
	 * @param request
	 * @param sessionStore
	 * </p>
	 */
	public void doSignOut( RequestWrapper request , ISessionStore sessionStore ) {
		response = new ResponseWrapper();
		try { 
			String sessionCookieValue = SSOAuthUtil.extractSessionCookieValue(request, cookieName);
			// Without a session cookie, nothing is revoked or invalidated, but the confirmation
			// page is still sent with 200.
			if ( sessionCookieValue != null ) {
				IAccessToken actResp = sessionStore.getSessionTokenForkey(sessionCookieValue);
				if( actResp != null ) {
					String accessToken = sessionStore.getSessionTokenForkey(sessionCookieValue).getAccessToken();
					if(accessToken != null && accessToken.length() > 0){
						IntrospectionTokenResponse tokenResponse = SSOAuthUtil.sendTokenForIntrospection(accessToken, introspectionEndPoint, clientId, clientSecret, null, httpClient);
						// Validation runs before the remote sign-out; a session the server has
						// already ended is not signed out there, but still removed here.
						try {
							validateSessionCookieRequest(tokenResponse);
							HttpResponse signOutResponse = SignOutHttpUtil.requestSignOut(signOutEndPoint, actResp.getAccessToken(), clientId, clientSecret,httpClient);
							// Releases the connection, so the next sign-out on this client can use it.
							if (signOutResponse != null) {
								EntityUtils.consume(signOutResponse.getEntity());
							}
						} catch (AuthHeaderExpiredException e) {
							// nothing left to revoke
						}
						
						// Local entries are dropped whether or not the remote sign-out ran.
						sessionStore.removeSesionTokenEntry(sessionCookieValue);
						// Drops the cached introspection for this token so a later lookup cannot
						// reuse it.
						IntrospectionResponseCache.getInstance().removeTokenResponse(accessToken);
					}
				}
				// Runs whenever a cookie was sent, even when the store held no token for it.
				SSOAuthUtil.invalidateCookie(response, cookieName);
			}
			
			// Respond with a sign out confirmation page
			response.setHeader("Content-Type", "text/html");
			setResponseBody();
			setStatusOfResponse(HttpStatus.SC_OK);
			
			
		}catch( AuthHeaderBadRequestException  e ) {
			e.printStackTrace();
			setStatusOfResponse(HttpStatus.SC_BAD_REQUEST);
		}catch( AuthUnavailableException e) {
			e.printStackTrace();
			setStatusOfResponse(HttpStatus.SC_SERVICE_UNAVAILABLE);
		}catch( Exception e ) {
			e.printStackTrace();
			setStatusOfResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
		
	}

	public ResponseWrapper getResponse() {
		return response;
	}


	public void setResponse(ResponseWrapper response) {
		this.response = response;
	}
	
	
	/**
	 * 
	 * <p>
	 *  Validate token response for valid session type token.<br/>
	 *  </p>
	 * @param introspectionResponse
	 * @throws AuthHeaderExpiredException
	 * @throws AuthHeaderForbiddenGroupsException
	 */
	private void validateSessionCookieRequest(IntrospectionTokenResponse introspectionResponse) throws AuthHeaderExpiredException,
			AuthHeaderForbiddenGroupsException {
		// Accepts only a valid token whose type matches this exact string; a null type or any
		// other type throws.
		if (introspectionResponse.isValid() &&
			introspectionResponse.getTokenType() != null &&
			introspectionResponse.getTokenType()
					.equals("urn:jazz:params:oauth:token-type:session")){
			return;
		}
		throw new AuthHeaderExpiredException("The session was terminated", null);
	}
	
	/**
	 * <p>Set the content-body for the response
	 */
	private void setResponseBody(){
		String responseBody = "<html><body><p>Successful sign out from Application</p></body></html>";
		// This overload of IOUtils.toInputStream encodes with the platform default charset.
		response.setContent(IOUtils.toInputStream(responseBody));
	}
	
	/**
	 * <P> Set the internal response object status code
	 * @param statusCode
	 */
	private void setStatusOfResponse( int statusCode ){
		if( response != null ){
			response.setStatusCode(statusCode);
		}
		
	}
}
