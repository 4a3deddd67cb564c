package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import java.util.ArrayList;
import java.util.List;

/**
 * HeaderGroup is a class for managing a group of Headers
 * 
 */
public class HeaderGroup {
	
	/**
	 * Get total Headers in group  
	 * @return size 		Total number of headers
	 */
	public int getSize()
	{
		return headers.size();
	}
	
	/**
	 * Internal list to hold headers
	 */
	private final List<BaseHeader> headers;

	/**
	 * Default Constructor
	 */
	public HeaderGroup() {
		super();
		this.headers= new ArrayList<BaseHeader>();
	}

	/**
	 * Clears the HeaderGroup
	 */
	public void clear() {
		this.headers.clear();
	}

	/**
	 * Adds a given Header to the headerGroup 
	 * @param header 
	 */
	public void addHeader(final BaseHeader header) {
		// Null headers are ignored silently rather than stored.
		if (header == null) {
			return;
		}
		this.headers.add(header);
	}

	/**
	 * Removes a given Header from the headerGroup
	 * @param header 
	 */
	public void removeHeader(final BaseHeader header) {
		if (header == null) {
			return;
		}
		// Uses BaseHeader.equals and removes at most the first equal entry.
		this.headers.remove(header);
	}
	
	/**
	 * Replaces a given Header in the headerGroup
	 * @param header 
	 */
	public void replaceHeader(final BaseHeader header) {
		if (header == null) {
			return;
		}
		// Removes only an entry equal to this header; other headers with the same name stay unless
		// BaseHeader.equals treats them as equal. The new header then ends up last in the list.
		removeHeader(header);
		addHeader(header);
	}

	/**
	 * Replaces the Headers in the HeaderGroup with an Headers array provided as parameter.
	 * @param headers 
	 */
	public void setHeaders(final BaseHeader[] headers) {
		// Clears first, so a null array leaves the group empty rather than unchanged.
		clear();
		if (headers == null) {
			return;
		}
		for(int i = 0;i < headers.length;i++){
			// Elements are added without the null check that addHeader applies.
			this.headers.add(headers[i]);
		}
	}
	
	/**
	 * Returns a list of headers 
	 * @param name
	 * 		   Name of header to check for
	 * @return list of headers 
	 */
	public BaseHeader[] getHeaders(final String name) {
		ArrayList<BaseHeader> headersFound = new ArrayList<BaseHeader>();
		for (BaseHeader header: this.headers) {
			// Names match ignoring case. A null name argument matches nothing.
			if (header.getName().equalsIgnoreCase(name)) {
				headersFound.add(header);
			}
		}
		// Returns a new array in insertion order, empty rather than null when nothing matches.
		return headersFound.toArray(new BaseHeader[headersFound.size()]);
	}
	
	/**
	 * @return all the headers of the HeaderGroup 
	 */
	public BaseHeader[] getAllHeaders() {
		// Returns a fresh array; changing it does not change the group.
		return this.headers.toArray(new BaseHeader[this.headers.size()]);
	}
	
	/**
	 * Returns first occurrence of a header
	 * @param name
	 * 		  Name of header to check for
	 * @return a single header matching the given name
	 */
	public BaseHeader getFirstHeader(final String name) {
		for (BaseHeader header : this.headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		// Returns null when no header has this name.
		return null;
	}

	/**
	 * Tests if headers with the given name are present  
	 * 
	 * @param name
	 * 		  Name of header to check for 
	 * @return true if at least one header with the given name is found, false otherwise
	 */
	public boolean containsHeader(final String name) {
		for (BaseHeader header : this.headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
