/*
 * Checks that AuthEndpoints finds the authorization server's endpoints both from a discovery URL
 * and from a registry URL. Valid sources must yield endpoints rooted at the HTTP base, and bad
 * sources must fail with IOException.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;

import java.io.IOException;

import org.junit.Test;

/** Jobs 14 and 15: endpoint discovery from a discovery URL and from a registry URL. */
public class AuthEndpointsTest {

	/**
	 * All seven endpoints must be the base plus a fixed path, and the clients URI must be absent.
	 */
	private static void assertStandInEndpoints(String base, AuthEndpoints endpoints) throws IOException {
		assertEquals(base + "/token", endpoints.getTokenUri());
		assertEquals(base + "/introspection", endpoints.getIntrospectionUri());
		assertEquals(base + "/session-signin", endpoints.getSessionSigninUri());
		assertEquals(base + "/authorize", endpoints.getAuthorizeUri());
		assertEquals(base + "/coveragemap", endpoints.getCoverMapUri());
		assertEquals(base + "/proxy", endpoints.getProxyUri());
		assertEquals(base + "/token-revoke", endpoints.getTokenRevokeUri());
		assertNull(endpoints.getClientsUri());
	}

	/**
	 * Passes only when the lookup throws IOException. Any other exception propagates and fails the
	 * test, and a normal return reaches fail. The flag chooses between the registry lookup and the
	 * discovery lookup.
	 */
	private static void assertRefused(String url, boolean registry) {
		try {
			if (registry) {
				AuthEndpoints.getEndpointsFromRegistryUrl(url);
			} else {
				AuthEndpoints.getEndpointsFromDiscoveryUrl(url);
			}
			fail("endpoints from " + url);
		} catch (IOException e) {
			// expected
		}
	}

	@Test
	public void fromADiscoveryUrl() throws Exception {
		String base = Fixture.stub().httpBase();
		assertStandInEndpoints(base, AuthEndpoints.getEndpointsFromDiscoveryUrl(base + "/auth-discovery"));
		// A missing document, the same document over the HTTPS base, and a plain-text page must
		// each be refused.
		assertRefused(base + "/no-such-document", false);
		assertRefused(Fixture.stub().httpsBase() + "/auth-discovery", false);
		assertRefused(Fixture.target() + "/plain-text", false);
	}

	@Test
	public void fromARegistryUrlByItsAuthDescriptorOrBySparql() throws Exception {
		String base = Fixture.stub().httpBase();
		assertStandInEndpoints(base, AuthEndpoints.getEndpointsFromRegistryUrl(base + "/registry"));
		// A registry that can be queried only through SPARQL must still yield the same endpoints
		// as one that serves an auth descriptor.
		assertStandInEndpoints(base, AuthEndpoints.getEndpointsFromRegistryUrl(base + "/registry-sparql-only"));
		// A document that is not RDF, and the registry over HTTPS, must both be refused.
		assertRefused(Fixture.target() + "/not-rdf", true);
		assertRefused(Fixture.stub().httpsBase() + "/registry", true);
	}
}
