package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.security.Principal;

import com.sun.security.auth.UserPrincipal;

/**
 * The token fields that session and bearer tokens share.
 */
public class AccessTokenResponse {

	private String tokenType = null;
	private String accessToken = null;
	private String userPrincipal = null;
	private String refreshToken = null;

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * @return the user the token was issued to, or null when the server named none
	 */
	public Principal getUserPrincipal() {
		return userPrincipal == null ? null : new UserPrincipal(userPrincipal);
	}

	public void setUserPrincipal(String userPrincipal) {
		this.userPrincipal = userPrincipal;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
