package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.SSOHttpServletResponseWrapper;

import javax.servlet.http.HttpServletResponse;

/**
 * Wrapper class for {@link SSOHttpServletResponseWrapper} to get a
 * {@link HttpServletResponseAdapter} from a {@link HttpServletResponse}.
 *
 */
public class HttpServletResponseAdapter {
	
	private SSOHttpServletResponseWrapper response = null;
	
	/**
	 * Constructor of {@link HttpServletResponseAdapter}.
	 * @param response {@link SSOHttpServletResponseWrapper}. Must not be null, 
	 * 				or there will be an {@link IllegalArgumentException} thrown.
	 * @exception IllegalArgumentException is thrown when the response is null.
	 */
	public HttpServletResponseAdapter(SSOHttpServletResponseWrapper response) {
		if (null == response) {
			throw new IllegalArgumentException("Cannot construct adapter with null response object");
		}
		this.response = response;
	}
	
	/**
	 * The constructor wants the SSO wrapper, so this factory builds it around a plain servlet
	 * response.
	 */
	static public HttpServletResponseAdapter getInstance(HttpServletResponse response) {
		return new HttpServletResponseAdapter(new SSOHttpServletResponseWrapper(response));
	}
	
	public SSOHttpServletResponseWrapper getResponse(){
		return response;
	}
}
