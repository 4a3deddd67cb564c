package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import java.io.IOException;
import java.io.InputStream;

/**
 * Response Entity interface
 * 
 */
public interface IHttpEntity {

	/**
	 * Tells if the content is chunked or not
	 * 
	 * @return a boolean
	 * 		true if it is chunked, false otherwise
	 */
	boolean isChunked();

	/**
	 * Sets if content is Chunked or not
	 * 
	 * @param isChunked
	 */
	void setIsChunked(boolean isChunked);

	/**
	 * Retrieves the length of the content
	 * 
	 * @return a long value representing the length of the message
	 */
	long getContentLength();


	/**
	 * Tells the content type of this message
	 * 
	 * @return a string depiction of the message's content type
	 */
	String getContentType();

	/**
	 * Sets the content type of this message
	 * 
	 */
	void setContentType(String type);

	/**
	 * Returns the Content-type header's encoding
	 * 
	 * @return a string depiction of the message's content encoding type
	 */
	String getContentEncoding();

	/**
	 * Sets the Encoding
	 * @param encoding
	 */
	void setContentEncoding(String encoding);

	/**
	 * Reads the stream that forms the message body
	 * 
	 * @return an input stream to read the message's content from 
	 * @throws IOException if there is a problem while reading the stream
	 * @throws IllegalStateException if the entity is not streamed or repeatable
	 */
	InputStream getContent() throws IOException, IllegalStateException;
}
