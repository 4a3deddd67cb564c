/*
 * Runs SSOHttpClient against the stub's endpoints and Fixture's target server. After
 * configureEndpoints, initialize and a sign-in, execute sends covered URLs directly with an
 * X-Jazz-Session header. Other URLs go through the proxy endpoint, and no Authorization header
 * reaches the target; Fixture's echo body shows which path was taken. The tests also expect
 * exceptions for an uncovered URL with no proxy, for a covered plain-http URL outside debug mode,
 * and for a coverage map that cannot be fetched. A final test shows the insecure client accepting
 * the stub's self-signed HTTPS server while the default client refuses it.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.WebLink;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HeaderGroup;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.InputStreamEntityWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapperFactory;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderInvalidCredentialsException;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.SSOHttpClient;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SignInHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/** Jobs 11 and 13: the SSO client with its coverage map and proxy, and the insecure TLS client. */
public class SSOHttpClientTest {

	/**
	 * withProxy picks the three-argument configureEndpoints, which adds the proxy URL. All URLs
	 * use the stub's HTTPS base.
	 */
	private static SSOHttpClient configured(SSOHttpClient client, boolean withProxy) throws Exception {
		String base = Fixture.stub().httpsBase();
		if (withProxy) {
			client.configureEndpoints(uri(base + "/session-signin"), uri(base + "/coveragemap"), uri(base + "/proxy"));
		} else {
			client.configureEndpoints(uri(base + "/session-signin"), uri(base + "/coveragemap"));
		}
		return client;
	}

	/**
	 * Reads the whole content as UTF-8, which consumes the stream.
	 */
	private static String body(ResponseWrapper response) throws Exception {
		return IOUtils.toString(response.getContent(), "UTF-8");
	}

	@Test
	public void insideTheCoverageMapDirectlyOutsideThroughTheProxy() throws Exception {
		SSOHttpClient client = configured(HttpClientFactory.getInsecureSSOHttpClient(), true);
		// Debug is on here. errorPaths shows that without it a covered plain-http target is
		// refused.
		client.setDebug(true);
		client.initialize();
		client.signInWithBasic("alice", "alice-pw");
		String token = client.getAccessToken().getAccessToken();
		String target = Fixture.target();

		// The target's /covered/ prefix is in the coverage map, so the request goes direct and the
		// target sees the session token under X-Jazz-Session.
		ResponseWrapper direct = client.execute(RequestWrapperFactory.createGET(URI.create(target + "/covered/doc")));
		assertFalse(direct.isProxied());
		assertEquals("GET /covered/doc|auth=X-Jazz-Session " + token + "|body=|recorded=[one, two]onetrue[new]", body(direct));

		// /other/ is outside the map, so this POST goes through the proxy. The 7-byte body arrives
		// intact, and no Authorization header reaches the target.
		ResponseWrapper proxied = client.execute(RequestWrapperFactory.createPOST(URI.create(target + "/other/doc"), new HeaderGroup(),
				new InputStreamEntityWrapper(new ByteArrayInputStream("payload".getBytes()), 7)));
		assertTrue(proxied.isProxied());
		assertEquals(200, proxied.getStatusCode());
		assertEquals("POST /other/doc|auth=null|body=payload|recorded=[one, two]onetrue[new]", body(proxied));

		// /forbidden makes the target answer 403 with a rel=consent Link. getWebLink parses it
		// into a URI and rel, and returns null for the plain direct response.
		ResponseWrapper forbidden = client.execute(RequestWrapperFactory.createGET(URI.create(target + "/other/forbidden")));
		assertEquals(403, forbidden.getStatusCode());
		body(forbidden);
		WebLink link = forbidden.getAdapter().getWebLink();
		assertEquals(URI.create(target + "/consent"), link.getURI());
		assertEquals("consent", link.getRel());
		assertNull(direct.getAdapter().getWebLink());

		// A covered POST also goes direct with its body.
		ResponseWrapper covered = client.execute(RequestWrapperFactory.createPOST(URI.create(target + "/covered/doc"), new HeaderGroup(),
				new InputStreamEntityWrapper(new ByteArrayInputStream("direct".getBytes()), 6)));
		assertTrue(body(covered).contains("|body=direct|"));

		// executeNoSSO sends no Authorization header, even to a covered URL.
		ResponseWrapper noSSO = client.executeNoSSO(RequestWrapperFactory.createGET(URI.create(target + "/covered/doc")));
		assertTrue(body(noSSO).contains("|auth=null|"));

		// The stub's coverage map URL is itself a covered prefix, so it is fetched directly, and
		// its body lists the target's /covered/ prefix.
		ResponseWrapper https = client.execute(RequestWrapperFactory.createGET(URI.create(Fixture.stub().httpsBase() + "/coveragemap")));
		assertFalse(https.isProxied());
		assertTrue(body(https).contains(target + "/covered/"));
	}

	@Test
	public void signInWithAnAccessTokenOverHttpInDebug() throws Exception {
		SSOHttpClient client = HttpClientFactory.getSSOHttpClient();
		String base = Fixture.stub().httpBase();
		client.configureEndpoints(uri(base + "/session-signin"), uri(base + "/coveragemap"), uri(base + "/proxy"));
		client.setDebug(true);
		client.initialize();
		// The session token is obtained outside the client, with the default client over plain
		// HTTP, and handed in through signInWithAccessToken.
		HttpResponse signIn = SignInHttpUtil.requestSignIn(uri(base + "/session-signin"), "alice", "alice-pw", HttpClientFactory.getDefaultHttpClient());
		client.signInWithAccessToken(DatatypeUtils.getSessionTokenObj(signIn));
		// Over HTTP in debug mode, an uncovered target still goes through the proxy and returns
		// 200.
		ResponseWrapper proxied = client.execute(RequestWrapperFactory.createGET(URI.create(Fixture.target() + "/other/doc")));
		assertTrue(proxied.isProxied());
		assertEquals(200, proxied.getStatusCode());
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			// A wrong password surfaces as AuthHeaderInvalidCredentialsException carrying the 401
			// response, even though initialize was never called.
			configured(HttpClientFactory.getInsecureSSOHttpClient(), true).signInWithBasic("alice", "wrong");
			fail("wrong password accepted");
		} catch (AuthHeaderInvalidCredentialsException e) {
			assertEquals(401, e.getResponseWrapper().getStatusCode());
		}

		SSOHttpClient client = configured(HttpClientFactory.getInsecureSSOHttpClient(), false);
		// No proxy is configured, so a URL outside the map is refused with IllegalStateException,
		// both before initialize and after sign-in.
		RequestWrapper outside = RequestWrapperFactory.createGET(URI.create("https://elsewhere.test/doc"));
		expect(IllegalStateException.class, client, outside);
		client.initialize();
		client.signInWithBasic("alice", "alice-pw");
		// Without debug mode, the covered plain-http target is refused with
		// IllegalArgumentException.
		expect(IllegalArgumentException.class, client, RequestWrapperFactory.createGET(URI.create(Fixture.target() + "/covered/doc")));
		expect(IllegalStateException.class, client, outside);

		String nobody = Fixture.unreachableBase();
		SSOHttpClient unreachable = HttpClientFactory.getSSOHttpClient();
		unreachable.configureEndpoints(uri(nobody + "/session-signin"), uri(nobody + "/coveragemap"));
		// initialize fetches the coverage map, so an endpoint with no listener makes it throw
		// IOException.
		try {
			unreachable.initialize();
			fail("coverage map from an unreachable server");
		} catch (IOException e) {
			// expected
		}
	}

	/**
	 * Only the two runtime exceptions are caught, so any other failure propagates. The exact class
	 * is compared, so a subclass would not pass.
	 */
	private static void expect(Class<? extends Exception> expected, SSOHttpClient client, RequestWrapper request) throws Exception {
		try {
			client.execute(request);
			fail(expected.getSimpleName() + " expected");
		} catch (IllegalStateException | IllegalArgumentException e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void insecureClientReachesASelfSignedServerThatTheDefaultClientRefuses() throws Exception {
		// The same HTTPS discovery URL is read successfully by the insecure client, while the
		// default client fails the TLS handshake with SSLException.
		HttpGet get = new HttpGet(Fixture.stub().httpsBase() + "/auth-discovery");
		HttpResponse response = HttpClientFactory.getInsecureHttpClient().execute(get);
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertTrue(EntityUtils.toString(response.getEntity()).contains("/token"));
		try {
			HttpClientFactory.getDefaultHttpClient().execute(new HttpGet(Fixture.stub().httpsBase() + "/auth-discovery"));
			fail("self-signed certificate accepted");
		} catch (SSLException e) {
			// expected
		}
	}
}
