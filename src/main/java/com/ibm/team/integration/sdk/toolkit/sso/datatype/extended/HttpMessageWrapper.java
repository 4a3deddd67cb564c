package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for request messages. Headers live in a HeaderGroup that may be shared with the caller.
 */
public class HttpMessageWrapper {
	private HeaderGroup headerGroup = null;
	
	/**
	 * Default Constructor
	 */
	public HttpMessageWrapper(){
		this.headerGroup = new HeaderGroup();
	}

	/**
	 * Constructor with HeaderGroup
	 * @param headerGroup
	 */
	public HttpMessageWrapper(HeaderGroup headerGroup)
	{
		// The group is kept by reference. It must not be null, because every header method
		// dereferences it.
		this.headerGroup = headerGroup;
	}

	/**
	 * Adds a Header by Name Value
	 * 
	 * @param name
	 * @param value
	 */
	public void addHeader(String name , String value)
	{
		this.headerGroup.addHeader(new BaseHeader(name,value));
	}

	/**
	 * Sets a Header by Name Value
	 * 
	 * @param name
	 * @param value
	 */
	public void setHeader(String name , String value)
	{
		// Replacement follows HeaderGroup.replaceHeader: an equal header is removed, then this one
		// is appended.
		this.headerGroup.replaceHeader(new BaseHeader(name,value));
	}

	/**
	 * Overrides Current HeaderGroup
	 * @param headerGroup
	 */
	public void setHeaderGroup(HeaderGroup headerGroup)
	{
		this.headerGroup = headerGroup;
	}

	 /**
     * Returns the HeaderGroup 
     * @return the HeaderGroup
     */
    public HeaderGroup getHeaderGroup()
    {
    	return this.headerGroup;
    }


	/**
	 * Returns all of header values
	 * @param name
	 * @return a list of header values
	 */
	public List<String> getHeaders(String name)
	{

        List<String> headerValues = new ArrayList<String>();
		BaseHeader[] headerArray = this.headerGroup.getHeaders(name);
        for (BaseHeader baseHeader : headerArray) {
			// Values come in insertion order. The list is empty when the name is absent.
			headerValues.add(baseHeader.getValue());
		}

        return headerValues;
    }

	/**
	 * Returns first Header with specified name
	 * 
	 * @param name
	 * @return
	 *		  header value
	 */
	public String getFirstHeader(String name)
	{
		BaseHeader header = this.headerGroup.getFirstHeader(name);
		if( header != null){
			return header.getValue();
		}
		// Returns null when no header has the name. A matching header whose value is null gives
		// the same result.
		return null;
	}

	 /**
     * Checks if a certain Header is present based on the name
     * 
     * @param name
     * @return boolean
     *          true if header is present, false if not
     */
    public boolean containsHeader(String name)
    {
    	return this.headerGroup.containsHeader(name);
    }
    
    /**
     * Returns the Name all of the headers
     * 
     * @return Headers
     *          a list of strings with all headers within set header group
     */
    public Set<String> getHeaderNames() {

    	// The HashSet drops duplicate names and loses order. Names that differ only in case stay
    	// as separate entries.
    	Set<String> headerNames = new HashSet<String>();
    	BaseHeader[] headerArray = this.headerGroup.getAllHeaders();
        for (BaseHeader baseHeader : headerArray) {
        	headerNames.add(baseHeader.getName());
		}
        
        return headerNames;
    }
}
