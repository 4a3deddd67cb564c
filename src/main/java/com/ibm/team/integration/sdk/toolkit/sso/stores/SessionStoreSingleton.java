/*
 * Creates one shared SessionStore on the first getInstance call. The synchronized initializer
 * keeps concurrent first calls from creating two stores.
 */
package com.ibm.team.integration.sdk.toolkit.sso.stores;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.ISessionStore;

/**
 * Singleton class for managing session stores
 */
public class SessionStoreSingleton {

	private static ISessionStore sessionStore = null;
	
	public static ISessionStore getInstance(){
		lazyInitializeStore();
		return sessionStore;
		
	}
	
	private static synchronized void lazyInitializeStore(){
		if( sessionStore == null )
			sessionStore = new SessionStore();
	}
}
