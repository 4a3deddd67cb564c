package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.EntityEnclosingRequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * Wrapper class for {@link RequestWrapper} to adapt it to Apache {@link HttpRequest}.
 *
 */
public class RequestWrapperAdapter {

	private RequestWrapper request = null;
	
	/**
	 * Constructor of {@link RequestWrapperAdapter}
	 * @param request {@link RequestWrapper}. Must not be null, 
	 * 				 otherwise there will be an {@link IllegalArgumentException} thrown.
	 * @exception IllegalArgumentException is thrown when the request is null.
	 */	
	public RequestWrapperAdapter(RequestWrapper request) {		
		if (null == request) {
			throw new IllegalArgumentException("Cannot construct adapter with null request object");
		}
		this.request = request;
		
	}
	
	static public RequestWrapperAdapter getInstance(RequestWrapper request) {
		return new RequestWrapperAdapter(request);
	}
	
	public RequestWrapper getRequest() {
		return request;
	}
	
	/**
	 * Get Apache {@link HttpRequest} of {@link RequestWrapperAdapter}.
	 * @return {@link HttpRequest}, a new request built from the {@link RequestWrapper} 
	 * @throws IllegalStateException 
	 * @throws IOException 
	 */
	public HttpRequest getApacheHttpRequest() throws IllegalStateException, IOException {
		
		HttpRequest destRequest = null;
		// A null method ends in NullPointerException from the switch itself. Bodyless methods map
		// to BasicHttpRequest and body-carrying ones to an entity-enclosing request; any other
		// value throws IllegalArgumentException.
		switch (getRequest().getHttpMethod()) {
		case GET:
		case DELETE:
		case HEAD:
		case OPTIONS:
		case TRACE:
			destRequest = getHttpRequest();
			break;
		case PATCH:
		case POST:
		case PUT:
			destRequest = getHttpEntityEnclosingRequest();
			break;
		default:
			{
				throw new IllegalArgumentException("Illegal HttpMethodsEnum specified in creating the RequestWrapper");
			}
		}
		
		return destRequest;
	}
	
	/*
	 * get the non entity enclosing http request from request wrapper 
	 * @return HttpRequest
	 */
	private HttpRequest getHttpRequest(){
		HttpRequest destRequest = null;
		// toASCIIString percent-encodes non-ASCII characters so the request line stays ASCII.
		destRequest = new BasicHttpRequest(request.getHttpMethod().getValue(), request.getRequestURI().toASCIIString());
		
		// Headers are copied onto the new request after it is built; the body is not touched.
		HttpUtils.copyHeaders(request, destRequest);
		return destRequest;
	}

	/*
	 * get the entity enclosing http request from request wrapper 
	 * @return HttpRequest
	 */
	private HttpRequest getHttpEntityEnclosingRequest() throws IllegalStateException, IOException{
				
		HttpEntityEnclosingRequest destRequest = null;
		destRequest = new BasicHttpEntityEnclosingRequest(request.getHttpMethod().getValue(),request.getRequestURI().toASCIIString());
		
		HttpUtils.copyHeaders(request, destRequest);
		
		//set the adapted entity with the source request wrapper raw entity
		destRequest.setEntity(EntityAdapter.getInstance(((EntityEnclosingRequestWrapper)getRequest()).getEntity()).getApacheHttpEntity());

		
		return destRequest;
	}
	
}
