package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.BaseHeader;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HeaderGroup;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HttpMethodsEnum;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.InputStreamEntityWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapperFactory;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.UnsupportedHttpMethodException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;

/**
 * Wrapper class for {@link HttpRequest} to adapt it to customized 
 * {@link RequestWrapper}.
 * <br/>
 * It is wrapped for user to change the target URI in this request.
 *
 */
public class ApacheHttpRequestAdapter {
	
	private HttpRequest request = null;
	
	/**
	 * Constructor of {@link ApacheHttpRequestAdapter}.
	 * @param request {@link HttpRequest}. Must not be null, 
	 * 				or there will be an {@link IllegalArgumentException} thrown.
	 * @exception IllegalArgumentException is thrown when the request is null.
	 */
	public ApacheHttpRequestAdapter(HttpRequest request) {
		// A null request fails here rather than in a later getter, so every other method can use
		// the field without a null check.
		if (null == request) {
			throw new IllegalArgumentException("Cannot construct adapter with null request object");
		}
		this.request = request;
	}
	
	static public ApacheHttpRequestAdapter getInstance(HttpRequest request) {
		return new ApacheHttpRequestAdapter(request);
	}
	
	public HttpRequest getRequest() {
		return request;
	}

		
	/**
	 * Get the {@link HeaderGroup} of a {@link ApacheHttpRequestAdapter}.
	 * 
	 * @return a non-null {@link HeaderGroup}
	 * 
	 */
	public HeaderGroup getHeaderGroup(){
		
		HeaderGroup headerGroup = new HeaderGroup();
		// A missing or empty header array gives an empty group, never null, which keeps the
		// non-null contract.
		if (null==request.getAllHeaders() || request.getAllHeaders().length == 0) {
			return headerGroup;
		}
		
		Header[] headers = request.getAllHeaders();
		for (Header header : headers) {
			// Every header is passed to addHeader in request order, repeated names included, as a
			// plain name/value pair.
			headerGroup.addHeader(new BaseHeader(header.getName(), header.getValue()));
		}
		
		return headerGroup;
	}
	
	/**
	 * Get the {@link HttpMethodsEnum} of a {@link ApacheHttpRequestAdapter}.
	 * 
	 * @return a non-null {@link HttpMethodsEnum}
	 * 
	 */
	public HttpMethodsEnum getHttpMethodEnum() throws UnsupportedHttpMethodException {
		// Method names that HttpMethodsEnum does not know surface as
		// UnsupportedHttpMethodException.
		try {
			return HttpMethodsEnum.getEnum(request.getRequestLine().getMethod());
		} catch (IllegalArgumentException e) {
			throw new UnsupportedHttpMethodException(e.getMessage());
		}
	}

	/**
	 * Get the {@link RequestWrapper} of a {@link ApacheHttpRequestAdapter}.
	 * 
	 * @return a non-null {@link RequestWrapper}
	 * 
	 */
	public RequestWrapper getRequestWrapper() throws URISyntaxException, UnsupportedHttpMethodException, IllegalStateException, IOException {
		// The default is an empty body of length 0, so bodyless requests and requests with no
		// entity still give the wrapper a non-null entity.
		InputStreamEntityWrapper entity = new InputStreamEntityWrapper(new ByteArrayInputStream(new byte[0]), 0L);
		if (request instanceof HttpEntityEnclosingRequest && null != ((HttpEntityEnclosingRequest)request).getEntity()) {
			// The entity's stream is handed on without being read, together with its declared
			// length; Apache entities report a negative length when it is unknown.
			entity = new InputStreamEntityWrapper(((HttpEntityEnclosingRequest)request).getEntity().getContent(),
					((HttpEntityEnclosingRequest)request).getEntity().getContentLength());
		}
		
		// The URI is parsed from the request line, so a malformed value raises URISyntaxException
		// here, after the entity stream has already been fetched.
		return RequestWrapperFactory.createRequestWrapper(new URI(request.getRequestLine().getUri()),	//targetURI can be override by customization code 									
				   										  getHeaderGroup(),
				   										  entity,
				   										  getHttpMethodEnum());
	}

	
}
