package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.BaseHeader;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HeaderGroup;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HttpMethodsEnum;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HttpServletInputStreamEntityWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapperFactory;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.UnsupportedHttpMethodException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Adapter class for {@link HttpServletRequest} to adapt it to customized {@link RequestWrapper}.
 * 
 *
 */
public class HttpServletRequestAdapter {
	
	private HttpServletRequest request = null; 

	/**
	 * Constructor of {@link HttpServletRequestAdapter}
	 * @param request {@link HttpServletRequest}. Must not be null, 
	 * 				 otherwise there will be an {@link IllegalArgumentException} thrown.
	 * @exception IllegalArgumentException is thrown when the request is null.
	 */
	public HttpServletRequestAdapter(HttpServletRequest request) {
		// A null request fails here, so getters need no null checks later.
		if (null == request) {
			throw new IllegalArgumentException("Cannot construct adapter with null request object");	
		}
		this.request = request;
	}
	
	static public HttpServletRequestAdapter getInstance(HttpServletRequest request) {
		return new HttpServletRequestAdapter(request);
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	/**
	 * Get the {@link HeaderGroup} of a {@link HttpServletRequest}.
	 * 
	 * @return a non-null {@link HeaderGroup} 
	 * 
	 */
	public HeaderGroup getHeaders() {
		HeaderGroup headerGroup = new HeaderGroup();
		// The servlet API allows getHeaderNames to return null when the container denies header
		// access; this gives an empty group instead.
		if (null==request.getHeaderNames() || !request.getHeaderNames().hasMoreElements()) {
			return headerGroup;
		}
		
		Enumeration<String> headerEnums = request.getHeaderNames();
		
		while (headerEnums.hasMoreElements()) {
			String name = headerEnums.nextElement();
			//skip headers whose values cannot be read
			if (null == request.getHeaders(name)){
				continue;
			}
			Enumeration<String> headerValues = request.getHeaders(name);
			// Each value of a multi-valued header becomes its own entry under the same name.
			while(headerValues.hasMoreElements()){
				String value = headerValues.nextElement();
				headerGroup.addHeader(new BaseHeader(name,value));
			}
		}
		return headerGroup;
	}

	/**
	 * Get the {@link HttpMethodsEnum} of a {@link HttpServletRequest}.
	 * 
	 * @return a non-null {@link HttpMethodsEnum}
	 * 
	 */
	public HttpMethodsEnum getHttpMethodEnum() throws UnsupportedHttpMethodException {
		try {
			return HttpMethodsEnum.getEnum(request.getMethod());
		} catch (IllegalArgumentException e) {
			throw new UnsupportedHttpMethodException(e.getMessage());
		}
	}
	
	/**
	 * Get the {@link RequestWrapper} of a {@link HttpServletRequest}.
	 * 
	 * @return a non-null {@link RequestWrapper} 
	 * 
	 */
	public RequestWrapper getRequestWrapper() throws URISyntaxException, UnsupportedHttpMethodException, IOException {
		
		// getRequestURI holds only the path, without scheme or host, so the query string is
		// appended. The body is not read here; the wrapper is built on the request.
		return RequestWrapperFactory.createRequestWrapper(new URI(request.getQueryString() == null ? request.getRequestURI()
				: request.getRequestURI() + "?" + request.getQueryString()),//wrap the original request uri to a new request wrapper
				   										  getHeaders(),
				   										  new HttpServletInputStreamEntityWrapper(request),//wrap the original http servlet request input stream
				   										  getHttpMethodEnum());
	}
}
