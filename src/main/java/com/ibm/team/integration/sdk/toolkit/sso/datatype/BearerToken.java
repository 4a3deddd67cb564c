package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.util.HashSet;
import java.util.Set;

/**
 * A bearer token from the token endpoint, with its scope and lifetime.
 */
public class BearerToken extends AccessTokenResponse {

	private Set<String> scope = new HashSet<String>();
	private String expiresIn = null;

	public void setScope(Set<String> scope) {
		this.scope = scope;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
