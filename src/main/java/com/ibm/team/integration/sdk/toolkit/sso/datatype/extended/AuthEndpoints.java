package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import com.ibm.team.integration.sdk.toolkit.sso.utilities.AuthEndpointUtil;

import java.io.IOException;
import java.util.Map;

/**
 * Holds discovered authentication endpoint URIs, keyed by identifier URIs. The constructor is
 * private, so instances come only from the two static factory methods below.
 */
public class AuthEndpoints {

	/**
	 * Every getter checks this for null and throws IOException instead of failing with a
	 * NullPointerException.
	 */
	private Map<String,String> endpoints = null;
	/**
	 * Retrieves the URI for call to authorize
	 * @return URI
	 * @throws IOException
	 */
	public String getAuthorizeUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		// Returns null when the discovered map has no entry for this key, so callers must check
		// the result.
		return this.endpoints.get("http://jazz.net/auth/jsa/authorize"); 
	}
						
	/**
	 * Retrieves the URI for call to client
	 * @return URI
	 * @throws IOException
	 */
	public String getClientsUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/clients"); 
	}
	
	/**
	 * Retrieves the URI for call to config
	 * @return URI
	 * @throws IOException
	 */
	public String getConfigUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/config"); 
	}
	
	/**
	 * Retrieves the URI for call to coveragemap
	 * @return URI
	 * @throws IOException
	 */
	public String getCoverMapUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/coveragemap"); 
	}
	
	/**
	 * Retrieves the URI for call to introspection
	 * @return URI
	 * @throws IOException
	 */
	public String getIntrospectionUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/introspection"); 
	}
	
	/**
	 * Retrieves the URI for call to proxy
	 * @return URI
	 * @throws IOException
	 */
	public String getProxyUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/proxy"); 
	}
	
	/**
	 * Retrieves the URI for call to session-coordination
	 * @return URI
	 * @throws IOException
	 */
	public String getSessionCoordinationUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/session-coordination"); 
	}
	
	/**
	 * Retrieves the URI for call to session-signin
	 * @return URI
	 * @throws IOException
	 */
	public String getSessionSigninUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/session-signin"); 
	}
	
	/**
	 * Retrieves the URI for call to token
	 * @return URI
	 * @throws IOException
	 */
	public String getTokenUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/token"); 
	}
	
	/**
	 * Retrieves the URI for call to deauthorize
	 * @return URI
	 * @throws IOException
	 */
	public String getDeauthorizeUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/deauthorize"); 
	}
		
	/**
	 * Retrieves the URI for call to token revoke
	 * @return URI
	 * @throws IOException
	 */
	public String getTokenRevokeUri() throws IOException{ 
		if(this.endpoints == null){
			throw new IOException("Please initialize endpoints by first calling getEndpointsFromDiscoveryUrl or getEndpointsFromRegistryUrl.");
		}
		return this.endpoints.get("http://jazz.net/auth/jsa/token-revoke"); 
	}
	
	/**
	 * Retrieves the AuthEndpoints for a provided discovery url
	 * @param discoveryUrl
	 * @return AuthEndpoints
	 * @throws IOException
	 */
	public static AuthEndpoints getEndpointsFromDiscoveryUrl(String discoveryUrl) throws IOException {
		AuthEndpoints authEndpoints = null;
		try {
			 // Any failure from the utility, including runtime exceptions, is rethrown as
			 // IOException with the cause kept. Callers then handle a single checked type.
			 authEndpoints = new AuthEndpoints(AuthEndpointUtil.getEndpointsFromDiscoveryUrl(discoveryUrl));
		} catch (Exception e) {
			throw new IOException("Unable to parse endpoint URLs from discovery URL", e);
		}
		return authEndpoints;
	}
	
	/**
	 * Retrieves the AuthEndpoints for a provided registry url
	 * @param registryUrl
	 * @return AuthEndpoints
	 * @throws IOException
	 */
	public static AuthEndpoints getEndpointsFromRegistryUrl(String registryUrl) throws IOException {
		AuthEndpoints authEndpoints = null;
		try {
			// Same wrapping as the discovery variant: every exception becomes an IOException that
			// keeps its cause.
			authEndpoints = new AuthEndpoints(AuthEndpointUtil.getEndpointsFromRegistryUrl(registryUrl));
		} catch (Exception e) {
			throw new IOException("Unable to parse endpoint URLs from registry URL", e);
		}
		return authEndpoints;
	}
	
	/**
	 *  Private contructor to initialize the map
	 * @param endpoints
	 */
	private AuthEndpoints(Map<String, String> endpoints) {
		// Stores the caller's map reference without copying it, so later changes to that map show
		// through the getters.
		this.endpoints = endpoints; 
	}
}
