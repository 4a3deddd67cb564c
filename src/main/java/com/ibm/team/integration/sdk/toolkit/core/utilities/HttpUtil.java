package com.ibm.team.integration.sdk.toolkit.core.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP helpers shared by the toolkit.
 */
public class HttpUtil {

	/**
	 * Builds a form-encoded query string, k=v&amp;k2=v2, with names and values URL-encoded as UTF-8.
	 * @param params
	 * @return the query string, empty for no parameters
	 * @throws UnsupportedEncodingException
	 */
	public static String toQueryString(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('='); //$NON-NLS-1$
			if (param.getValue() != null) {
				query.append(URLEncoder.encode(param.getValue(), "UTF-8")); //$NON-NLS-1$
			}
		}
		return query.toString();
	}
}
