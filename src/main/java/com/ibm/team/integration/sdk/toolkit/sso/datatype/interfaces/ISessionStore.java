package com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces;

/**
 * Maps SSO cookie values to the access tokens of their sessions.
 */
public interface ISessionStore {

	IAccessToken getSessionTokenForkey(String key);

	void setSessionTokenForkey(String key, IAccessToken tokenResp);

	void removeSesionTokenEntry(String key);

	void removeSesionToken(IAccessToken token);
}
