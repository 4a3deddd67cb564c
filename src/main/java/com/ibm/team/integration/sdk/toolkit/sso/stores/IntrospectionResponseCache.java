/*
 * Keeps one process-wide cache that maps an access-token string to its introspection response.
 * getInstance builds the single instance on first use, and a class-level lock ensures that
 * concurrent first calls produce only one instance. The map is a ConcurrentHashMap, so adds,
 * lookups and removals need no further locking. Add, replace and remove skip a null token, and add
 * and replace also skip a null response.
 */
package com.ibm.team.integration.sdk.toolkit.sso.stores;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.IntrospectionTokenResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntrospectionResponseCache {
	
	private static IntrospectionResponseCache introspectionCache = null;
	
	private Map<String ,IntrospectionTokenResponse> tokenToResponseCache = new ConcurrentHashMap<String, IntrospectionTokenResponse>();
	
	
	public static IntrospectionResponseCache getInstance(){
		lazyInitializeCache();
		return introspectionCache;
		
	}
	
	
	private static synchronized void lazyInitializeCache(){
		if( introspectionCache == null ){
			introspectionCache = new IntrospectionResponseCache();
		}
	}
	
	
	public void clearCache(){
		tokenToResponseCache.clear();
	}
	
	
	public void addTokenResponse(String token , IntrospectionTokenResponse tokenResponse ){
		if ( token != null && tokenResponse != null )
			tokenToResponseCache.put(token, tokenResponse);
	}
	
	/**
	 * A null token goes straight to ConcurrentHashMap.get, which throws NullPointerException; an
	 * unknown token returns null.
	 */
	public IntrospectionTokenResponse getTokenResponse( String token ){
		// Don't test if token is present
		return tokenToResponseCache.get(token);
	}
	
	public void removeTokenResponse( String token ){
		if( token != null )
			tokenToResponseCache.remove(token);
	}
	
	/**
	 * Afterwards the token maps to the new response whether or not it had an entry before.
	 */
	public void replaceTokenResponse( String token, IntrospectionTokenResponse tokenResponse ){
		if ( token != null && tokenResponse != null ){
			if( hasTokenResponse(token)){
				tokenToResponseCache.remove(token);
			}
			tokenToResponseCache.put(token, tokenResponse);
		}
	}
	
	public boolean hasTokenResponse( String token ){
		return ( tokenToResponseCache.containsKey(token));
	}
	
	
}
