/*
 * Unit checks of HttpUtils with no server. They cover parsing Authorization headers into a map
 * keyed by lower-cased scheme, spotting malformed header values, and reading max-age from
 * Cache-Control on an Apache HttpCore response.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderDuplicateException;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.http.message.BasicHttpResponse;
import org.apache.http.HttpVersion;
import org.junit.Test;

/** The header rules that the inbound checks rest on. */
public class HttpUtilsTest {

	@Test
	public void parseAuthHeadersKeysBySchemeAndRefusesDuplicatesIgnoringCase() throws Exception {
		// Keys are the lower-cased scheme and values the whole header. So a plain get with
		// "bearer" and hasAuthScheme with "BASIC" both match.
		Map<String, String> map = HttpUtils.parseAuthHeaders(Arrays.asList("Bearer abc", "Basic xyz"));
		assertEquals("Bearer abc", map.get("bearer"));
		assertTrue(HttpUtils.hasAuthScheme(map, "BASIC"));
		// An empty header value gives null, not an empty map.
		assertNull(HttpUtils.parseAuthHeaders(Collections.singletonList("")));
		try {
			// Basic and BASIC count as the same scheme, and the exception reports the scheme in
			// lower case.
			HttpUtils.parseAuthHeaders(Arrays.asList("Basic a", "BASIC b"));
			fail("duplicate schemes accepted");
		} catch (AuthHeaderDuplicateException e) {
			assertEquals("basic", e.getAuthScheme());
		}
	}

	@Test
	public void mangledHeaderValues() throws Exception {
		// A value is mangled when nothing follows the scheme, when it holds a double space, or
		// when it is null. One space followed by a token is well formed.
		assertTrue(HttpUtils.isAuthHeaderValueMangled("Bearer "));
		assertTrue(HttpUtils.isAuthHeaderValueMangled("Bearer  x"));
		assertTrue(HttpUtils.isAuthHeaderValueMangled(null));
		assertFalse(HttpUtils.isAuthHeaderValueMangled("Bearer x"));
	}

	@Test
	public void maxAgeIsReadFromItsCacheControlDirective() {
		assertEquals(300, HttpUtils.getMaxAgeFromCacheControl(response("private, max-age=300")));
		assertEquals(300, HttpUtils.getMaxAgeFromCacheControl(response("max-age=300")));
		// The directive is found whether or not it comes first. Without a max-age directive the
		// result is 0.
		assertEquals(0, HttpUtils.getMaxAgeFromCacheControl(response("no-cache, private")));
	}

	private static BasicHttpResponse response(String cacheControl) {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.addHeader("Cache-Control", cacheControl);
		return response;
	}
}
