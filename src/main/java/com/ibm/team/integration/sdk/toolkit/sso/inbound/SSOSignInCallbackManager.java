package com.ibm.team.integration.sdk.toolkit.sso.inbound;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.ISessionStore;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SessionTokenHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStoreSingleton;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.SSOAuthUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.wink.json4j.JSONException;

/**
 * Manager class controlling the OAuth SSO callback, where the auth code is exchanged for an access token
 * and the application cookie and return headers are set
 **/
public class SSOSignInCallbackManager {

	/**
	 * All settings are fixed at construction; every callback on this instance uses the same
	 * endpoint, credentials and cookie name.
	 */
	private URI tokenEndpoint = null;
	private String clientId = null;
	private String clientSecret = null;
	private String appCookieName = null;
	private HttpClient httpClient = null;
	
	
	
	/**
	 * 
	 * <p>
	 *  Constructor called for using the default Apache http client.
	 * </p>
	 * @param tokenEndpoint
	 * @param clientId
	 * @param clientSecret
	 * @param appCookieName
	 */
	public SSOSignInCallbackManager(URI tokenEndpoint,String clientId, String clientSecret , String appCookieName) throws SSLHttpClientInitException {
		this(tokenEndpoint, clientId, clientSecret, appCookieName , HttpClientFactory.getDefaultHttpClient());
	}
	
	public SSOSignInCallbackManager(URI tokenEndpoint,String clientId, String clientSecret , String appCookieName, HttpClient httpClient ){
		this.tokenEndpoint = tokenEndpoint;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.appCookieName = appCookieName;
		this.httpClient = httpClient;
	}
	
	/**
	 * 
	 * <p>
	 * Fetches the access token for the auth code and stores it in the default session store
	 * @param code
	 * @param returnURI
	 * @param redirectURI
	 * </p>
	 * @return
	 */
	public ResponseWrapper fetchTokenAndSetCookie( String code, String returnURI , String redirectURI ) {
		// Uses the process-wide store, so sign-out must be handed the same store to find the
		// token.
		return fetchTokenAndSetCookie(code, returnURI, redirectURI, SessionStoreSingleton.getInstance());
	}
	
	/**
	 * Returns a response even on failure: an I/O or JSON error prints the trace and yields a
	 * response with no return headers and no cookie.
	 */
	public ResponseWrapper fetchTokenAndSetCookie( String code, String returnURI , String redirectURI , ISessionStore sessionStore ){
		ResponseWrapper response = new ResponseWrapper();
		
		try { 
			 SessionToken actResp = DatatypeUtils.getSessionTokenObj
					 (SessionTokenHttpUtil.requestTokenForCode(tokenEndpoint,
							 clientId,
							 clientSecret,
							 code, 
							 redirectURI,
							 httpClient));
			
			 // Headers and cookie are set only after the token exchange succeeded, so a failed
			 // exchange never issues a cookie.
			 SSOAuthUtil.setSignInReturnURIHeaders(response, returnURI);
			 
			 String cookieValue = SSOAuthUtil.setSSOCookie(response, appCookieName);
			 // The cookie value is the store key; sign-out reads the same cookie name to find and
			 // remove this token.
			 sessionStore.setSessionTokenForkey(cookieValue, actResp);
			 
		}catch( FileNotFoundException e ){
			e.printStackTrace();
		}catch( IOException e ){
			e.printStackTrace();
		}catch( JSONException e){
			e.printStackTrace();
		}
		
		 return response;
		
	}
	
}
