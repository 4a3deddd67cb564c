package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;

import java.util.HashSet;
import java.util.Set;

/**
 * A session token from the session-signin or token endpoint, with the groups of its user.
 */
public class SessionToken extends AccessTokenResponse implements IAccessToken {

	private Set<String> groups = new HashSet<String>();

	public Set<String> getGroups() {
		return groups;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}
}
