package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.BaseHeader;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HeaderGroup;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Wrapper class for {@link HttpResponse} to adapt it to customized 
 * {@link ResponseWrapper}.
 *
 */
public class ApacheHttpResponseAdapter {
	
	private HttpResponse response = null;
	
	/**
	 * Constructor of {@link ApacheHttpResponseAdapter}.
	 * @param response {@link HttpResponse}. Must not be null, 
	 * 				or there will be an {@link IllegalArgumentException} thrown.
	 * @exception IllegalArgumentException is thrown when the response is null.
	 */
	public ApacheHttpResponseAdapter(HttpResponse response) {
		if (null == response) {
			throw new IllegalArgumentException("Cannot construct adapter with null response object");
		}
		this.response = response;
	}
	
	static public ApacheHttpResponseAdapter getInstance(HttpResponse response) {
		return new ApacheHttpResponseAdapter(response);
	}
	
	public HttpResponse getResponse() {
		return response;
	}
	
	/**
	 * Get the {@link HeaderGroup} of a {@link ApacheHttpResponseAdapter}.
	 * 
	 * @return a non-null {@link HeaderGroup}
	 * 
	 */
	public HeaderGroup getHeaderGroup(){
		
		HeaderGroup headerGroup = new HeaderGroup();
		// Missing or empty headers give an empty group, not null.
		if (null==response.getAllHeaders() || response.getAllHeaders().length == 0) {
			return headerGroup;
		}
		
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			headerGroup.addHeader(new BaseHeader(header.getName(), header.getValue()));
		}
		
		return headerGroup;
	}
	
	public ResponseWrapper getResponseWrapper() throws IllegalStateException, IOException {
		// A response without an entity gives null content and a null content type, and so does an
		// entity without a Content-Type header. The Apache response itself is passed along as the
		// internal response, which getApacheHttpResponse of ResponseWrapperAdapter later returns.
		return new ResponseWrapper(response.getStatusLine().getStatusCode(),
								   null == response.getEntity() ? null : response.getEntity().getContent(),
								   null == response.getEntity() ? null : null==response.getEntity().getContentType()? null: response.getEntity().getContentType().getValue(),
								   response,
								   getHeaderGroup());
	}

}
