/*
 * Drives the sign-in callback, sign-out and the SSOAuthUtil session helpers against the
 * authorization server from Fixture. Each test signs users in through the callback manager, which
 * writes sessions into a SessionStore keyed by the SSO cookie value, and then checks the store,
 * the response headers, IntrospectionResponseCache and the server's own introspection answer. The
 * cache and SessionStoreSingleton are process-wide, so only the per-instance store is isolated
 * between tests.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.CLIENT_ID;
import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.CLIENT_SECRET;
import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.uri;
import static com.ibm.team.integration.sdk.toolkit.sso.InboundManagerTest.cookieValue;
import static com.ibm.team.integration.sdk.toolkit.sso.InboundManagerTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.inbound.SSOSignInCallbackManager;
import com.ibm.team.integration.sdk.toolkit.sso.signout.SSOSignOutManager;
import com.ibm.team.integration.sdk.toolkit.sso.stores.IntrospectionResponseCache;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStore;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStoreSingleton;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.SSOAuthUtil;


import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8-10: the sign-in callback, sign-out and the session helpers against the stand-in. */
public class CallbackSignOutTest {

	/**
	 * Passed both when the code is issued and when it is exchanged, so the two redirect URIs
	 * match.
	 */
	private static final String CALLBACK = "http://app.test/callback";
	private static AuthEndpoints endpoints;
	private static SSOSignInCallbackManager callback;
	/**
	 * JUnit creates a new test instance for each test method, so each test starts with an empty
	 * store.
	 */
	private final SessionStore store = new SessionStore();

	@BeforeClass
	public static void startStandIn() throws Exception {
		endpoints = Fixture.endpoints();
		// The cookie name "sso" must match the "sso=" Cookie headers built in the tests.
		callback = new SSOSignInCallbackManager(uri(endpoints.getTokenUri()), CLIENT_ID, CLIENT_SECRET, "sso");
	}

	private static String code() throws Exception {
		// Each call asks for a new code, so every sign-in creates a separate session.
		return Fixture.code("jazz_session_code", CALLBACK);
	}

	/** Signs alice in through the callback and returns the SSO cookie's value. */
	private String signedIn() throws Exception {
		return cookieValue(callback.fetchTokenAndSetCookie(code(), "http://app.test/home", CALLBACK, store));
	}

	private static SSOSignOutManager signOutManager(String introspection, String revoke) {
		return SSOSignOutManager.getInstance(uri(introspection), uri(revoke), CLIENT_ID, CLIENT_SECRET, "sso",
				HttpClientFactory.getDefaultHttpClient());
	}

	@Test
	public void callbackRedirectsWithTheCookieOfTheStoredSession() throws Exception {
		String code = code();
		ResponseWrapper response = callback.fetchTokenAndSetCookie(code, "http://app.test/home", CALLBACK, store);
		// A successful exchange answers with a 303 to the success URL and forbids caching.
		assertEquals(303, response.getStatusCode());
		assertEquals("http://app.test/home", response.getFirstHeader("Location"));
		assertEquals("no-store", response.getFirstHeader("Cache-Control"));
		assertEquals("no-cache", response.getFirstHeader("Pragma"));
		IAccessToken token = store.getSessionTokenForkey(cookieValue(response));
		assertEquals("alice", token.getUserPrincipal().getName());

		String before = store.toString();
		// Replaying a code that was already used must set no cookie and leave the store unchanged;
		// the toString snapshot taken before the call detects any change.
		ResponseWrapper reused = callback.fetchTokenAndSetCookie(code, "http://app.test/home", CALLBACK, store);
		assertFalse(reused.containsHeader("Set-Cookie"));
		assertEquals(before, store.toString());

		// The three-argument overload must put the session in SessionStoreSingleton rather than in
		// this test's store.
		String defaultStoreCookie = cookieValue(callback.fetchTokenAndSetCookie(code(), "http://app.test/home", CALLBACK));
		assertNotNull(SessionStoreSingleton.getInstance().getSessionTokenForkey(defaultStoreCookie));
	}

	@Test
	public void signOutRevokesForgetsAndExpiresTheCookie() throws Exception {
		String cookie = signedIn();
		String token = store.getSessionTokenForkey(cookie).getAccessToken();
		// Introspecting first places the token in the cache, so the later check that sign-out
		// removed it means something.
		assertTrue(SSOAuthUtil.sendTokenForIntrospection(token, uri(endpoints.getIntrospectionUri()), CLIENT_ID, CLIENT_SECRET, null,
				HttpClientFactory.getDefaultHttpClient()).isValid());
		assertTrue(IntrospectionResponseCache.getInstance().hasTokenResponse(token));

		SSOSignOutManager signOut = signOutManager(endpoints.getIntrospectionUri(), endpoints.getTokenRevokeUri());
		signOut.doSignOut(request("Cookie", "sso=" + cookie), store);
		ResponseWrapper response = signOut.getResponse();
		assertEquals(200, response.getStatusCode());
		// The cookie is expired with an empty value and max-age=0 on path "/".
		assertEquals("sso=; max-age=0; Path=/;", response.getFirstHeader("Set-Cookie"));
		assertTrue(IOUtils.toString(response.getContent(), "UTF-8").contains("Successful sign out"));
		assertNull(store.getSessionTokenForkey(cookie));
		assertFalse(IntrospectionResponseCache.getInstance().hasTokenResponse(token));
		// The server itself must now report the token invalid, which shows that sign-out revoked
		// it remotely.
		assertFalse(SSOAuthUtil.sendTokenForIntrospection(token, uri(endpoints.getIntrospectionUri()), CLIENT_ID, CLIENT_SECRET, null,
				HttpClientFactory.getDefaultHttpClient()).isValid());

		// Without a cookie, sign-out still returns 200 but sets no cookie.
		signOut.doSignOut(request(), store);
		assertEquals(200, signOut.getResponse().getStatusCode());
		assertFalse(signOut.getResponse().containsHeader("Set-Cookie"));

		String ended = signedIn();
		// When the token was already revoked on the server, sign-out still succeeds and clears
		// both the cookie and the store entry.
		InboundManagerTest.revoke(store.getSessionTokenForkey(ended).getAccessToken());
		signOut.doSignOut(request("Cookie", "sso=" + ended), store);
		assertEquals(200, signOut.getResponse().getStatusCode());
		assertEquals("sso=; max-age=0; Path=/;", signOut.getResponse().getFirstHeader("Set-Cookie"));
		assertNull(store.getSessionTokenForkey(ended));

		String down = Fixture.unreachableBase();
		SSOSignOutManager unreachable = signOutManager(down + "/introspection", down + "/token-revoke");
		String other = signedIn();
		unreachable.doSignOut(request("Cookie", "sso=" + other), store);
		// When the server cannot be reached, sign-out answers 503 and the local session is kept.
		assertEquals(503, unreachable.getResponse().getStatusCode());
		assertNotNull(store.getSessionTokenForkey(other));
	}

	@Test
	public void sessionHelpers() throws Exception {
		String cookie = signedIn();
		assertEquals("alice", SSOAuthUtil.getUserPrincipal(request("Cookie", "sso=" + cookie), "sso", store).getName());
		// Without a cookie no principal is found, and null is returned rather than an exception
		// thrown.
		assertNull(SSOAuthUtil.getUserPrincipal(request(), "sso", store));

		String token = store.getSessionTokenForkey(cookie).getAccessToken();
		// Fills the introspection cache so that the cleanup below can be seen removing the entry.
		SSOAuthUtil.sendTokenForIntrospection(token, uri(endpoints.getIntrospectionUri()), CLIENT_ID, CLIENT_SECRET, null,
				HttpClientFactory.getDefaultHttpClient());
		// Macro-session cleanup expires the cookie, drops the store entry and evicts the cached
		// introspection.
		ResponseWrapper cleaned = SSOAuthUtil.cleanupMacroSession(request("Cookie", "sso=" + cookie), "sso", store);
		assertEquals("sso=; max-age=0; Path=/;", cleaned.getFirstHeader("Set-Cookie"));
		assertNull(store.getSessionTokenForkey(cookie));
		assertFalse(IntrospectionResponseCache.getInstance().hasTokenResponse(token));

		String second = signedIn();
		IAccessToken secondToken = store.getSessionTokenForkey(second);
		// Removes the session by its token rather than by its cookie key.
		SSOAuthUtil.cleanupToken(secondToken, store);
		assertNull(store.getSessionTokenForkey(second));
	}
}
