package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.util.HashSet;
import java.util.Set;

/**
 * A bearer token from the token endpoint, with its scope and lifetime.
 */
public class BearerToken extends AccessTokenResponse {

	private Set<String> scope = new HashSet<String>();
	private String expires_In = null;

	public void setScope(Set<String> scope) {
		this.scope = scope;
	}

	public void setExpires_In(String expires_In) {
		this.expires_In = expires_In;
	}
}
