/*
 * Holds a message body as a caller-supplied input stream with a fixed length, plus a settable
 * content type, encoding and chunked flag.
 */
package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamEntityWrapper implements IHttpEntity {

	/**
	 * Handed back as-is by getContent, so repeated calls return the same stream at its current
	 * read position; this class never closes it.
	 */
	private final InputStream content;

	/**
	 * Fixed at construction and not checked against the stream; the factory passes 0 with its
	 * empty body.
	 */
	private final long length;

	private String contentType;
	private String contentEncoding;
	private boolean chunked;

	public InputStreamEntityWrapper(final InputStream instream, long length) {
		super();
		if (instream == null) {
			throw new IllegalArgumentException("Source input stream may not be null");
		}
		this.content = instream;
		this.length = length;
	}

	@Override
	public boolean isChunked() {
		return this.chunked;
	}

	@Override
	public long getContentLength() {
		return this.length;
	}

	@Override
	public String getContentType() {
		return this.contentType;
	}

	@Override
	public String getContentEncoding() {
		
		return this.contentEncoding;
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return this.content;
	}


	@Override
	public void setIsChunked(boolean isChunked) {
		this.chunked = isChunked;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

}
