package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.net.URI;

/**
 * What a web application adds for browsers: the SSO cookie's name and where a browser without
 * credentials is sent to sign in.
 */
public class SSOInboundWebAuthConfig {

	private final String ssoCookieName;
	private final URI signInCallbackURI;
	private final URI authorizationEndpoint;
	private final String state;

	/**
	 * @param ssoCookieName name of the cookie that carries the session
	 * @param signInCallbackURI the application's callback, where the authorization server returns the code
	 * @param authorizationEndpoint the authorization server's authorize endpoint
	 * @param state value handed back to the callback unchanged
	 */
	public SSOInboundWebAuthConfig(String ssoCookieName, URI signInCallbackURI, URI authorizationEndpoint, String state) {
		this.ssoCookieName = ssoCookieName;
		this.signInCallbackURI = signInCallbackURI;
		this.authorizationEndpoint = authorizationEndpoint;
		this.state = state;
	}

	public String getSSOCookieName() {
		return ssoCookieName;
	}

	public URI getSignInCallbackURI() {
		return signInCallbackURI;
	}

	public URI getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public String getState() {
		return state;
	}
}
