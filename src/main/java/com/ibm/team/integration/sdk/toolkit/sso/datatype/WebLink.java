package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.net.URI;

/**
 * One web link from a Link header value of the form {@code <uri>; rel="..."}.
 */
public class WebLink {

	private final URI uri;
	private String rel = null;

	/**
	 * @param linkHeaderValue
	 * @throws IllegalArgumentException when the value holds no {@code <uri>}
	 */
	public WebLink(String linkHeaderValue) {
		int start = linkHeaderValue.indexOf('<');
		int end = linkHeaderValue.indexOf('>', start + 1);
		if (start < 0 || end < 0) {
			throw new IllegalArgumentException("Link header value has no <uri>: " + linkHeaderValue); //$NON-NLS-1$
		}
		this.uri = URI.create(linkHeaderValue.substring(start + 1, end).trim());
		for (String param : linkHeaderValue.substring(end + 1).split(";")) { //$NON-NLS-1$
			String[] nameValue = param.split("=", 2); //$NON-NLS-1$
			if (nameValue.length == 2 && nameValue[0].trim().equalsIgnoreCase("rel")) { //$NON-NLS-1$
				this.rel = nameValue[1].trim().replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public URI getURI() {
		return uri;
	}

	public String getRel() {
		return rel;
	}
}
