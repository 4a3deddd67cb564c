package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.RequestWrapperAdapter;

import java.net.URI;

/**
 * Adds a URI and an HTTP method to the header handling. Constructors are protected, so instances
 * come from the factory.
 */
public class RequestWrapper extends HttpMessageWrapper {

	protected RequestWrapper() {
		// Leaves the URI and the method null until the setters are called.
		super();
	}	

	private URI requestURI = null;
	private HttpMethodsEnum httpMethod = null;
	
	/**
	 * Constructor for the request wrapper
	 * @param requestURI
	 * @param httpMethod
	 */
	protected RequestWrapper(URI requestURI, HttpMethodsEnum httpMethod){
		// super() creates a fresh, empty HeaderGroup.
		super();
		this.requestURI = requestURI;
		this.httpMethod = httpMethod;
	}
	
	/**
	 * Constructor for the request wrapper with headerGroup
	 * @param requestURI
	 * @param httpMethod
	 * @param headerGroup
	 */
	protected RequestWrapper(URI requestURI, HttpMethodsEnum httpMethod, HeaderGroup headerGroup){
		super(headerGroup);
		this.requestURI = requestURI;
		this.httpMethod = httpMethod;
	}
	
	/**
	 * @return the requestURI
	 */
	public URI getRequestURI() {
		return requestURI;
	}
	/**
	 * @param requestURI the requestURI to set
	 */
	public void setRequestURI(URI requestURI) {
		this.requestURI = requestURI;
	}
	/**
	 * @return the httpMethod
	 */
	public HttpMethodsEnum getHttpMethod() {
		return httpMethod;
	}
	/**
	 * @param httpMethod the httpMethod to set
	 */
	public void setHttpMethod(HttpMethodsEnum httpMethod) {
		this.httpMethod = httpMethod;
	}
	
	/**
	 * Returns an adapter for this request
	 * @return RequestWrapperAdapter
	 */
	public RequestWrapperAdapter getAdapter(){
		// Creates a new adapter on each call.
		return new RequestWrapperAdapter(this);
	}
	
	
}
