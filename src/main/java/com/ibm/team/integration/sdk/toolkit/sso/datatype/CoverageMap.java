package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.net.URI;
import java.util.List;

/**
 * The URI prefixes that the authorization server's session covers directly; other URIs go
 * through the proxy.
 */
public class CoverageMap {

	private final List<URI> prefixes;

	public CoverageMap(List<URI> prefixes) {
		this.prefixes = prefixes;
	}

	/**
	 * @param uri
	 * @return true when the URI starts with one of the prefixes
	 */
	public boolean hasPrefix(URI uri) {
		String target = uri.toString();
		for (URI prefix : prefixes) {
			if (target.startsWith(prefix.toString())) {
				return true;
			}
		}
		return false;
	}
}
