package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.HttpServletResponseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Forwards header calls to the wrapped response and records each one in a local HeaderGroup, so
 * the headers can be read back through this wrapper.
 */
public class SSOHttpServletResponseWrapper extends ForwardingHttpServletResponse{

	/**
	 * Stores all of the headers added to the HttpServletResponse
	 */
	private final HeaderGroup headerGroup  = new HeaderGroup();
	
	public SSOHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}
	
	@Override
	public void addDateHeader(String name, long date){
		// Forwards first, so the header is recorded only if the delegate call does not throw.
		super.addDateHeader(name, date);
		// Dates are recorded as the raw millisecond number, not as a formatted HTTP date; 0 is
		// stored as "0".
		this.headerGroup.addHeader(new BaseHeader(name,String.valueOf(date)));
	}
	
	@Override
	public void addHeader(String name, String value){
		super.addHeader(name, value);
		this.headerGroup.addHeader(new BaseHeader(name,value));
	}
	
	@Override
	public void addIntHeader(String name, int value){
		super.addIntHeader(name, value);
		this.headerGroup.addHeader(new BaseHeader(name,String.valueOf(value)));
	}
	
	@Override
	public void setDateHeader(String name, long date){
		super.setDateHeader(name, date);
		this.headerGroup.replaceHeader(new BaseHeader(name,String.valueOf(date)));
	}
	
	@Override
	public void setHeader(String name, String value){
		super.setHeader(name, value);
		// The set methods replace the recorded value, as the delegate does.
		this.headerGroup.replaceHeader(new BaseHeader(name,value));
	}
	
	@Override
	public void setIntHeader(String name, int value){
		super.setIntHeader(name, value);
		this.headerGroup.replaceHeader(new BaseHeader(name,String.valueOf(value)));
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
	 * Returns a header Value
	 * @param name
	 * @return a list of header values
	 */
	public List<String> getHeaders(String name) {

        List<String> headerValues = new ArrayList<String>();
		BaseHeader[] headerArray = this.headerGroup.getHeaders(name);
        for (BaseHeader baseHeader : headerArray) {
			headerValues.add(baseHeader.getValue());
		}

        return headerValues;
    }

	/**
	 * Returns first Header with specified name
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
		return null;
	}

	/**
	 * Checks if a certain Header is present based on the name
	 * 
	 * @param name
	 * @return boolean
	 *          true if header is present, false if not
	 */
	@Override
	public boolean containsHeader(String name)
	{
		// Answers from the local record only. Headers set directly on the wrapped response are not
		// seen.
		return this.headerGroup.containsHeader(name);
	}

	/**
	 * Returns the Name of all the headers
	 * 
	 * @return Headers
	 *          a list of strings with all headers within set header group
	 */
	public Set<String> getHeaderNames() {

		Set<String> headerNames = new HashSet<String>();
		BaseHeader[] headerArray = this.headerGroup.getAllHeaders();
		for (BaseHeader baseHeader : headerArray) {
			headerNames.add(baseHeader.getName());
		}

		return headerNames;
	}
	
	/**
	 * Returns an adapter for this response
	 * @return HttpServletResponseAdapter
	 */
	public HttpServletResponseAdapter getAdapter(){
		// Creates a new adapter on each call.
		return new HttpServletResponseAdapter(this);
	}
}
