package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Forwards every call to the wrapped servlet response; subclasses override what they record.
 */
public class ForwardingHttpServletResponse extends HttpServletResponseWrapper {

	public ForwardingHttpServletResponse(HttpServletResponse response) {
		super(response);
	}
}
