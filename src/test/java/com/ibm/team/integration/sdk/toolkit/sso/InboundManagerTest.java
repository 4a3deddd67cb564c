/*
 * Runs SSOInboundManager.checkAuthorization against the stub server, using RequestWrapper requests
 * built in memory. It covers Bearer and X-Jazz-Session tokens, Basic sign-in with its sso cookie,
 * the LtpaToken2 cookie, the no-credentials challenge page and the error statuses. Tokens come
 * from the stub through the library's protocol helpers and are revoked at its revoke endpoint. The
 * manager's response wrapper and introspection result are read back right after each call.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.CLIENT_ID;
import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.CLIENT_SECRET;
import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.Groups;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SSOInboundWebAuthConfig;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HeaderGroup;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapperFactory;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.OAuthBearerTokenHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SignInHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SignOutHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.inbound.SSOInboundManager;
import com.ibm.team.integration.sdk.toolkit.sso.signout.SSOSignOutManager;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStore;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-7: SSOInboundManager in its RequestWrapper form against the stand-in. */
public class InboundManagerTest {

	/**
	 * Scheme preference order. The no-credentials test expects the WWW-Authenticate challenges in
	 * this same order.
	 */
	private static final List<String> PREFS = Arrays.asList("Bearer", "X-Jazz-Session", "Basic");
	/**
	 * Group the caller must belong to. A token for bob is expected to fail with
	 * insufficient_group.
	 */
	private static final Groups DEVELOPERS = new Groups("developers");
	private static AuthEndpoints endpoints;
	private static SSOInboundWebAuthConfig webConfig;
	/**
	 * An instance field, and JUnit builds a new test instance per test method, so each test starts
	 * with an empty store.
	 */
	private final SessionStore store = new SessionStore();

	@BeforeClass
	public static void startStandIn() throws Exception {
		endpoints = Fixture.endpoints();
		webConfig = new SSOInboundWebAuthConfig("sso", URI.create("http://app.test/callback"), uri(endpoints.getAuthorizeUri()), "st-1");
	}

	/**
	 * Realm "r" appears in every expected challenge. Passing a null config gives a manager with no
	 * cookie or sign-in page, as the native-client tests expect.
	 */
	static SSOInboundManager manager(SSOInboundWebAuthConfig config) throws Exception {
		return SSOInboundManager.getInstance(uri(endpoints.getIntrospectionUri()), uri(endpoints.getSessionSigninUri()),
				CLIENT_ID, CLIENT_SECRET, PREFS, "r", config);
	}

	/**
	 * Headers come as name, value pairs, added in order, so one name can be sent twice.
	 */
	static RequestWrapper request(String... headers) {
		HeaderGroup group = new HeaderGroup();
		RequestWrapper request = RequestWrapperFactory.createGET(URI.create("http://app.test/page"), group);
		for (int i = 0; i < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		return request;
	}

	/**
	 * Resource-owner password grant for the given scope. Only the access token string is returned.
	 */
	static String bearer(String user, String password, String scope) throws Exception {
		return DatatypeUtils.getBearerTokenObj(OAuthBearerTokenHttpUtil.requestTokenForResourceOwnerGrant(uri(endpoints.getTokenUri()),
				CLIENT_ID, CLIENT_SECRET, user, password, scope, HttpClientFactory.getDefaultHttpClient())).getAccessToken();
	}

	/**
	 * Signs in at the session endpoint and returns the token string sent after X-Jazz-Session.
	 */
	static String session(String user, String password) throws Exception {
		return DatatypeUtils.getSessionTokenObj(SignInHttpUtil.requestSignIn(uri(endpoints.getSessionSigninUri()), user, password,
				HttpClientFactory.getDefaultHttpClient())).getAccessToken();
	}

	/**
	 * Revokes a bearer or session token with the client's credentials, so later introspection
	 * finds it invalid.
	 */
	static void revoke(String token) throws Exception {
		SignOutHttpUtil.requestSignOut(uri(Fixture.endpoints().getTokenRevokeUri()), token, CLIENT_ID, CLIENT_SECRET, HttpClientFactory.getDefaultHttpClient());
	}

	/**
	 * Asserts the boolean result, then returns the wrapper the manager built for that call, which
	 * holds the status and headers to send back.
	 */
	private ResponseWrapper check(SSOInboundManager manager, boolean expected, RequestWrapper request) {
		assertEquals(expected, manager.checkAuthorization(request, DEVELOPERS, store));
		return manager.getResponseWrapper();
	}

	/**
	 * Checks the status and that the first challenge starts with the given scheme, realm and
	 * error.
	 */
	private static void assertError(ResponseWrapper response, int status, String challenge) {
		assertEquals(status, response.getStatusCode());
		String header = response.getFirstHeader("WWW-Authenticate");
		assertTrue(header, header.startsWith(challenge));
	}

	@Test
	public void bearerToken() throws Exception {
		SSOInboundManager manager = manager(webConfig);
		// A default-scope token from a member of developers passes with 200, and introspection
		// exposes the user and groups.
		ResponseWrapper ok = check(manager, true, request("Authorization", "Bearer " + bearer("alice", "alice-pw", "default")));
		assertEquals(200, ok.getStatusCode());
		assertEquals("alice", manager.getIntrospectionResponse().getUserPrincipal());
		assertTrue(manager.getIntrospectionResponse().getGroups().contains("developers"));

		// Expected mapping: wrong scope gives 403 insufficient_scope, a revoked token 401
		// invalid_token, and a user outside developers 403 insufficient_group.
		assertError(check(manager, false, request("Authorization", "Bearer " + bearer("alice", "alice-pw", "other"))), 403,
				"Bearer realm=\"r\" error=\"insufficient_scope\"");
		String revoked = bearer("alice", "alice-pw", "default");
		revoke(revoked);
		assertError(check(manager, false, request("Authorization", "Bearer " + revoked)), 401, "Bearer realm=\"r\" error=\"invalid_token\"");
		assertError(check(manager, false, request("Authorization", "Bearer " + bearer("bob", "bob-pw", "default"))), 403,
				"Bearer realm=\"r\" error=\"insufficient_group\"");
	}

	@Test
	public void xJazzSession() throws Exception {
		SSOInboundManager manager = manager(webConfig);
		assertEquals(200, check(manager, true, request("Authorization", "X-Jazz-Session " + session("alice", "alice-pw"))).getStatusCode());
		// A bearer token sent under the X-Jazz-Session scheme is refused, so the two token kinds
		// are not interchangeable.
		assertError(check(manager, false, request("Authorization", "X-Jazz-Session " + bearer("alice", "alice-pw", "default"))), 401,
				"X-Jazz-Session realm=\"r\" error=\"invalid_token\"");
		String revoked = session("alice", "alice-pw");
		revoke(revoked);
		assertEquals(401, check(manager, false, request("Authorization", "X-Jazz-Session " + revoked)).getStatusCode());
	}

	@Test
	public void basicSignsInAndIssuesTheSsoCookie() throws Exception {
		SSOInboundManager manager = manager(webConfig);
		// Basic credentials are exchanged for a session token. It is stored under the new cookie
		// value, and its user principal is alice.
		ResponseWrapper ok = check(manager, true, request("Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "alice-pw")));
		assertEquals(200, ok.getStatusCode());
		assertNotNull(manager.getSessionToken());
		String cookie = cookieValue(ok);
		assertEquals(manager.getSessionToken(), store.getSessionTokenForkey(cookie).getAccessToken());
		assertEquals("alice", store.getSessionTokenForkey(cookie).getUserPrincipal().getName());

		assertError(check(manager, false, request("Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "wrong"))), 401,
				"Basic realm=\"r\" error=\"invalid_credentials\"");
		// With a browser User-Agent the failed Basic attempt still gives 401, but no
		// WWW-Authenticate header is sent.
		ResponseWrapper browser = check(manager, false, request("Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "wrong"),
				"User-Agent", "Mozilla/5.0"));
		assertEquals(401, browser.getStatusCode());
		assertFalse(browser.containsHeader("WWW-Authenticate"));
	}

	@Test
	public void basicOnANativeClientInstanceIssuesNoCookie() throws Exception {
		// With a null web config, Basic still signs in and yields a session token, but no cookie
		// is set.
		SSOInboundManager manager = manager(null);
		ResponseWrapper ok = check(manager, true, request("Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "alice-pw")));
		assertEquals(200, ok.getStatusCode());
		assertNotNull(manager.getSessionToken());
		assertFalse(ok.containsHeader("Set-Cookie"));
	}

	@Test
	public void basicWithAStaleCookieIssuesOneNewCookie() throws Exception {
		// Seeds a store entry under key stale whose token the server does not know. Sending Basic
		// with that cookie must leave exactly one Set-Cookie, remove stale and store the new key.
		SessionToken stale = new SessionToken();
		stale.setAccessToken("unknown-to-the-server");
		store.setSessionTokenForkey("stale", stale);
		SSOInboundManager manager = manager(webConfig);
		ResponseWrapper ok = check(manager, true, request("Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "alice-pw"),
				"Cookie", "sso=stale"));
		assertTrue(manager.getIntrospectionResponse().isValid());
		assertEquals("alice", manager.getIntrospectionResponse().getUserPrincipal());
		assertEquals(1, ok.getHeaders("Set-Cookie").size());
		assertNull(store.getSessionTokenForkey("stale"));
		assertNotNull(store.getSessionTokenForkey(cookieValue(ok)));
	}

	@Test
	public void sessionCookieUntilSignOut() throws Exception {
		SSOInboundManager manager = manager(webConfig);
		String cookie = cookieValue(check(manager, true, request("Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "alice-pw"))));
		// Among several cookies, only the exact name sso matches, not sso_old.
		assertEquals(200, check(manager, true, request("Cookie", "other=1; sso_old=1; sso=" + cookie)).getStatusCode());
		assertEquals("alice", manager.getIntrospectionResponse().getUserPrincipal());

		SSOSignOutManager signOut = SSOSignOutManager.getInstance(uri(endpoints.getIntrospectionUri()), uri(endpoints.getTokenRevokeUri()),
				CLIENT_ID, CLIENT_SECRET, "sso");
		// Sign-out uses the same store, and afterwards the same cookie gets 401.
		signOut.doSignOut(request("Cookie", "sso=" + cookie), store);
		assertEquals(401, check(manager, false, request("Cookie", "sso=" + cookie)).getStatusCode());
	}

	@Test
	public void ltpaToken2Cookie() throws Exception {
		SSOInboundManager manager = manager(webConfig);
		// An unknown LtpaToken2 value fails. For a known value, the LtpaToken2Old cookie is not
		// mistaken for it.
		assertEquals(401, check(manager, false, request("Cookie", "LtpaToken2=unknown")).getStatusCode());
		assertEquals(200, check(manager, true, request("Cookie", "LtpaToken2=alice-ltpa-2f9c; LtpaToken2Old=x")).getStatusCode());
		assertEquals("alice", manager.getIntrospectionResponse().getUserPrincipal());
	}

	@Test
	public void noCredentialsGiveAChallengePerSchemeAndTheSignInPage() throws Exception {
		// No credentials with a web config gives one challenge per preferred scheme, in order,
		// plus an HTML sign-in page. The page's link has '&' escaped as &amp;.
		ResponseWrapper response = check(manager(webConfig), false, request());
		assertEquals(401, response.getStatusCode());
		assertEquals(Arrays.asList("Bearer realm=\"r\"", "X-Jazz-Session realm=\"r\"", "Basic realm=\"r\""), response.getHeaders("WWW-Authenticate"));
		assertEquals("text/html", response.getContentType());
		String page = IOUtils.toString(response.getContent(), "UTF-8");
		assertTrue(page, page.contains("href=\"" + endpoints.getAuthorizeUri()
				+ "?response_type=jazz_session_code&amp;client_id=example-app&amp;redirect_uri=http://app.test/callback&amp;state=st-1\""));

		// Without a web config, a browser gets no Basic challenge and no body.
		ResponseWrapper browser = check(manager(null), false, request("User-Agent", "Mozilla/5.0"));
		assertEquals(Arrays.asList("Bearer realm=\"r\"", "X-Jazz-Session realm=\"r\""), browser.getHeaders("WWW-Authenticate"));
		assertNull(browser.getContent());
	}

	@Test
	public void errorMapping() throws Exception {
		SSOInboundManager manager = manager(webConfig);
		// Two Authorization headers whose schemes differ only in case give 400 invalid_request,
		// and the challenge names the scheme in lower case.
		assertError(check(manager, false, request("Authorization", "Bearer a", "Authorization", "bearer b")), 400,
				"bearer realm=\"r\" error=\"invalid_request\"");
		// A scheme with nothing after it is mangled and also gives 400.
		assertError(check(manager, false, request("Authorization", "Bearer ")), 400, "Bearer realm=\"r\" error=\"invalid_request\"");
		// An unsupported scheme is answered like no credentials: 401 with all three challenges.
		ResponseWrapper unsupported = check(manager, false, request("Authorization", "Digest x"));
		assertEquals(401, unsupported.getStatusCode());
		assertEquals(3, unsupported.getHeaders("WWW-Authenticate").size());

		// Introspection at a port with no listener gives 503 and no challenge, so an unreachable
		// server is not reported as bad credentials.
		String nobody = Fixture.unreachableBase();
		SSOInboundManager unreachable = SSOInboundManager.getInstanceForNativeClientOnly(URI.create(nobody + "/introspection"),
				URI.create(nobody + "/session-signin"), CLIENT_ID, CLIENT_SECRET, PREFS, "r");
		ResponseWrapper down = check(unreachable, false, request("Authorization", "Bearer some-token"));
		assertEquals(503, down.getStatusCode());
		assertFalse(down.containsHeader("WWW-Authenticate"));
	}

	/**
	 * Expects sso=value; Path=/; HttpOnly and returns the value after the four characters "sso=".
	 */
	static String cookieValue(ResponseWrapper response) {
		String setCookie = response.getFirstHeader("Set-Cookie");
		assertTrue(setCookie, setCookie.startsWith("sso=") && setCookie.endsWith("; Path=/; HttpOnly"));
		return setCookie.substring(4, setCookie.indexOf(';'));
	}
}
