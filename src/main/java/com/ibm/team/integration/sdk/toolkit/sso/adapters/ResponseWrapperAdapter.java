package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.WebLink;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;

/**
 * Wrapper class for {@link ResponseWrapper} to adapt it to Apache
 * {@link HttpResponse}.
 *
 */
public class ResponseWrapperAdapter {
	
	private ResponseWrapper response = null;
	
	/**
	 * Constructor of {@link ResponseWrapperAdapter}.
	 * @param response {@link ResponseWrapper}. Must not be null, 
	 * 				or there will be an {@link IllegalArgumentException} thrown.
	 * @exception IllegalArgumentException is thrown when the response is null.
	 */
	public ResponseWrapperAdapter(ResponseWrapper response) {
		if (null == response) {
			throw new IllegalArgumentException("Cannot construct adapter with null response object");
		}
		this.response = response;
	}
	
	static public ResponseWrapperAdapter getInstance(ResponseWrapper response) {
		return new ResponseWrapperAdapter(response);
	}
	
	public ResponseWrapper getResponse() {
		return response;
	}

	/**
	 * Get Link header of {@link ResponseWrapperAdapter}.
	 * @return {@link WebLink} when status is 403, the response is proxied and it has a link header, otherwise null
	 */
	public WebLink getWebLink() {
		
		// getFirstHeader is used, so only the first Link header is parsed. Any status other than
		// 403, or a response that is not proxied, returns null.
		if(HttpServletResponse.SC_FORBIDDEN == response.getStatusCode() && response.isProxied() && response.getFirstHeader("Link")!=null){
			return new WebLink(response.getFirstHeader("Link"));
		}
		return null;
	}

	/**
	 * Get Apache {@link HttpResponse} of {@link ResponseWrapperAdapter}.
	 * @return {@link HttpResponse}, it could be null if there is no such internal response in {@link ResponseWrapper}.
	 */
	public HttpResponse getApacheHttpResponse() {
		// This may be null when the wrapper holds no Apache response.
		return response.getInternalResponse();
	}

	/**
	 * Get servlet style response by setting status, headers, contents 
	 * to a {@link HttpServletResponse}.
	 * 
	 * @param response {@link HttpServletResponse}, must not be null.
	 * @throws IOException 
	 */
	public void applyToHttpServletResponse(HttpServletResponse response) throws IOException{
		// Status, headers and content type go first, because writing the body can commit the
		// response and a container ignores later status or header changes.
		response.setStatus(this.response.getStatusCode());
		
		HttpUtils.copyHeaders(this.response, response);
		
		if (null != this.response.getContentType()) {
			response.setContentType(this.response.getContentType());
		}
		
		if (null != this.response.getContent()) {
			// The whole body is read into memory before it is written. Null content writes nothing
			// and leaves the output stream untouched.
			response.getOutputStream().write(IOUtils.toByteArray(this.response.getContent()));
		}
	}
	
}
