package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.ResponseWrapperAdapter;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * A response's status, headers and body, independent of the servlet and Apache APIs.
 */
public class ResponseWrapper extends HttpMessageWrapper {

	private int statusCode = HttpStatus.SC_OK;
	private InputStream content = null;
	private String contentType = null;
	private boolean proxied = false;
	private HttpResponse internalResponse = null;

	public ResponseWrapper() {
		super();
	}

	/**
	 * @param statusCode
	 * @param content the body, or null
	 * @param contentType
	 * @param internalResponse the Apache response this one was read from, or null
	 * @param headerGroup
	 */
	public ResponseWrapper(int statusCode, InputStream content, String contentType, HttpResponse internalResponse, HeaderGroup headerGroup) {
		super(headerGroup);
		this.statusCode = statusCode;
		this.content = content;
		this.contentType = contentType;
		this.internalResponse = internalResponse;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public InputStream getContent() {
		return content;
	}

	public void setContent(InputStream content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return true when the request went through the proxy endpoint
	 */
	public boolean isProxied() {
		return proxied;
	}

	public void setProxied(boolean proxied) {
		this.proxied = proxied;
	}

	public HttpResponse getInternalResponse() {
		return internalResponse;
	}

	/**
	 * Returns an adapter for this response
	 * @return ResponseWrapperAdapter
	 */
	public ResponseWrapperAdapter getAdapter() {
		return new ResponseWrapperAdapter(this);
	}
}
