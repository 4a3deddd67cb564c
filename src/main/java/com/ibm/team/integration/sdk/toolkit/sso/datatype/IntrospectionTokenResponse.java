/*
 * Holds the introspection endpoint's verdict on a single token: whether it is valid, its type,
 * user, groups, scope and a cache deadline. The group and scope setters turn null into an empty
 * set, and the full constructor goes through them, so getGroups and getScope never return null.
 */
package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.util.HashSet;
import java.util.Set;

/**
 * The introspection endpoint's answer for one token.
 */
public class IntrospectionTokenResponse {

	private String tokenType = null;
	/**
	 * Defaults to false, so an instance built without arguments counts as an invalid token until
	 * setValid is called.
	 */
	private boolean valid = false;
	private Set<String> groups = new HashSet<String>();
	private String userPrincipal = null;
	private Set<String> scope = new HashSet<String>();
	/**
	 * Epoch millis until which a cached copy of this answer may be used.
	 */
	private long expiresIn = 0;

	public IntrospectionTokenResponse() {
	}

	public IntrospectionTokenResponse(String tokenType, boolean valid, Set<String> groups, String userPrincipalName, Set<String> scope) {
		this.tokenType = tokenType;
		this.valid = valid;
		// Routed through the setter so that a null from the server becomes an empty set.
		setGroups(groups);
		this.userPrincipal = userPrincipalName;
		setScope(scope);
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Set<String> getGroups() {
		return groups;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups == null ? new HashSet<String>() : groups;
	}

	public String getUserPrincipal() {
		return userPrincipal;
	}

	public void setUserPrincipal(String userPrincipal) {
		this.userPrincipal = userPrincipal;
	}

	public Set<String> getScope() {
		return scope;
	}

	public void setScope(Set<String> scope) {
		this.scope = scope == null ? new HashSet<String>() : scope;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}
}
