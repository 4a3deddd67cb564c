/*
 * Presents a servlet request's body as an IHttpEntity. The content type, encoding and chunked flag
 * are copied once in the constructor, and the setters change only those copies, never the request.
 * The content length and the body stream are read live from the request.
 */
package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Entity over a servlet request's body. The body is not read until getContent is called.
 */
public class HttpServletInputStreamEntityWrapper implements IHttpEntity {

	private final HttpServletRequest request;
	private String contentType;
	private String contentEncoding;
	private boolean chunked;

	public HttpServletInputStreamEntityWrapper(HttpServletRequest request) {
		this.request = request;
		this.contentType = request.getContentType();
		this.contentEncoding = request.getCharacterEncoding();
		// Only a header equal to "chunked", ignoring case, sets the flag; for example, "gzip,
		// chunked" leaves it false.
		this.chunked = "chunked".equalsIgnoreCase(request.getHeader("Transfer-Encoding")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean isChunked() {
		return chunked;
	}

	@Override
	public void setIsChunked(boolean isChunked) {
		this.chunked = isChunked;
	}

	/**
	 * @return the request's Content-Length, or -1 when it is unknown
	 */
	@Override
	public long getContentLength() {
		return request.getContentLength();
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setContentType(String type) {
		this.contentType = type;
	}

	@Override
	public String getContentEncoding() {
		return contentEncoding;
	}

	@Override
	public void setContentEncoding(String encoding) {
		this.contentEncoding = encoding;
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		// This is the request's own stream, so reading it consumes the body. Under the servlet API
		// it throws IllegalStateException if getReader was already used on the request.
		return request.getInputStream();
	}
}
