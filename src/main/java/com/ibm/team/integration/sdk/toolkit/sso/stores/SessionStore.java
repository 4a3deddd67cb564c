/*
 * Stores access tokens in memory, keyed by session cookie value, in a Hashtable. Each method is
 * synchronized, and a null key or value throws NullPointerException.
 */
package com.ibm.team.integration.sdk.toolkit.sso.stores;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.ISessionStore;

import java.util.Hashtable;

/**
 * In-memory session store mapping cookie values to access tokens.<br/>
 */
public class SessionStore implements ISessionStore {
	
	private Hashtable<String,IAccessToken> cookieToTokenMap = null;
	
	public SessionStore(){
		cookieToTokenMap = new Hashtable<String, IAccessToken>();
	}

	@Override
	public IAccessToken getSessionTokenForkey(String key) {
		return cookieToTokenMap.get(key);
	}

	@Override
	public void setSessionTokenForkey(String key, IAccessToken tokenResp) {
		cookieToTokenMap.put(key, tokenResp); 
	}
	
	@Override
	public void removeSesionTokenEntry(String key) {
		cookieToTokenMap.remove(key);
		
	}
	
	@Override
	public String toString(){
		return cookieToTokenMap.toString();
	}

	/**
	 * Goes through the values view, so only the first entry holding an equal token is removed;
	 * other cookies mapped to that token stay.
	 */
	@Override
	public void removeSesionToken(IAccessToken token) {
		cookieToTokenMap.values().remove(token);
	}
	

}
