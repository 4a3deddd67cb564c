/*
 * Runs the SSO toolkit's HTTP request helpers end to end against the authorization server whose
 * endpoints Fixture describes. Each HTTP response is turned into a datatype with DatatypeUtils and
 * then checked. The @BeforeClass method resolves the token, sign-in, revocation and introspection
 * URIs once into static fields that every test reads. Most checks go through introspect, which
 * asks the introspection endpoint, with the client credentials, whether an access token is valid
 * and which groups and scope it carries; assertSession adds checks on the session token's own type
 * and user.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.CLIENT_ID;
import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.CLIENT_SECRET;
import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.BearerToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.CoverageMap;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.IntrospectionTokenResponse;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.CoverageMapHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.IntrospectionHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.OAuthBearerTokenHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SessionTokenHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SignInHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SignOutHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;

import java.net.URI;
import java.util.Arrays;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: each grant and request reaches the stand-in and parses through DatatypeUtils. */
public class TokenRequestsTest {

	/**
	 * These are assigned only in startStandIn and only read by the tests and helpers below.
	 */
	private static URI token;
	private static URI signIn;
	private static URI revoke;
	private static URI introspection;

	/**
	 * JUnit runs this once before any test, so the static URIs are set before anything reads them;
	 * if it throws, every test in the class fails.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		token = uri(Fixture.endpoints().getTokenUri());
		signIn = uri(Fixture.endpoints().getSessionSigninUri());
		revoke = uri(Fixture.endpoints().getTokenRevokeUri());
		introspection = uri(Fixture.endpoints().getIntrospectionUri());
	}

	/**
	 * Authenticates as CLIENT_ID and CLIENT_SECRET and parses the reply; the tests use it to check
	 * tokens after they are issued, refreshed and signed out.
	 */
	private static IntrospectionTokenResponse introspect(String accessToken) throws Exception {
		return DatatypeUtils.getIntrospectionTokenResponse(IntrospectionHttpUtil.requestValidateSessionToken(introspection, CLIENT_ID, CLIENT_SECRET, accessToken));
	}

	/**
	 * Checks a session token twice: its own fields (the session token type and the expected
	 * principal), and the server's view through introspection, which must report it valid with the
	 * same groups the token carries.
	 */
	private static void assertSession(String user, SessionToken session) throws Exception {
		assertEquals("urn:jazz:params:oauth:token-type:session", session.getTokenType());
		assertEquals(user, session.getUserPrincipal().getName());
		IntrospectionTokenResponse answer = introspect(session.getAccessToken());
		assertTrue(answer.isValid());
		assertEquals(session.getGroups(), answer.getGroups());
	}

	@Test
	public void bearerGrantsAndRefresh() throws Exception {
		// The resource-owner password grant with scope default; this token is kept for its refresh
		// token further down.
		BearerToken password = DatatypeUtils.getBearerTokenObj(OAuthBearerTokenHttpUtil.requestTokenForResourceOwnerGrant(token, CLIENT_ID, CLIENT_SECRET,
				"alice", "alice-pw", "default"));
		assertEquals("bearer", password.getTokenType());
		assertEquals("alice", password.getUserPrincipal().getName());
		IntrospectionTokenResponse answer = introspect(password.getAccessToken());
		// The scope is compared as a list, so it must hold exactly one entry, default.
		assertEquals(Arrays.asList("default"), Arrays.asList(answer.getScope().toArray()));
		// Uses contains rather than equals, so alice may belong to groups besides readers.
		assertTrue(answer.getGroups().contains("readers"));

		BearerToken fromCode = DatatypeUtils.getBearerTokenObj(OAuthBearerTokenHttpUtil.requestTokenForCode(token, CLIENT_ID, CLIENT_SECRET, Fixture.code("code", "http://app.test/cb")));
		assertEquals("alice", fromCode.getUserPrincipal().getName());

		BearerToken refreshed = DatatypeUtils.getBearerTokenObj(OAuthBearerTokenHttpUtil.requestTokenForRefresh(token, CLIENT_ID, CLIENT_SECRET,
				password.getRefreshToken()));
		assertEquals("bearer", refreshed.getTokenType());
		// A refresh must return a different access token, and that new token must itself
		// introspect as valid.
		assertNotEquals(password.getAccessToken(), refreshed.getAccessToken());
		assertTrue(introspect(refreshed.getAccessToken()).isValid());
	}

	@Test
	public void sessionGrantsSignInAndRefresh() throws Exception {
		BearerToken bearer = DatatypeUtils.getBearerTokenObj(OAuthBearerTokenHttpUtil.requestTokenForResourceOwnerGrant(token, CLIENT_ID, CLIENT_SECRET,
				"alice", "alice-pw", "default"));
		// Four session grants: exchanging alice's bearer token, naming bob directly, the client's
		// own credentials (whose principal is CLIENT_ID), and a session code with its redirect
		// URI.
		assertSession("alice", DatatypeUtils.getSessionTokenObj(SessionTokenHttpUtil.requestTokenForBearer(token, CLIENT_ID, CLIENT_SECRET, bearer.getAccessToken())));
		assertSession("bob", DatatypeUtils.getSessionTokenObj(SessionTokenHttpUtil.requestTokenForUser(token, CLIENT_ID, CLIENT_SECRET, "bob")));
		assertSession(CLIENT_ID, DatatypeUtils.getSessionTokenObj(SessionTokenHttpUtil.requestTokenForApplication(token, CLIENT_ID, CLIENT_SECRET)));
		assertSession("alice", DatatypeUtils.getSessionTokenObj(SessionTokenHttpUtil.requestTokenForCode(token, CLIENT_ID, CLIENT_SECRET,
				Fixture.code("jazz_session_code", "http://app.test/cb"), "http://app.test/cb")));

		// Kept in a variable because its refresh token is used at the end of the test.
		SessionToken basic = DatatypeUtils.getSessionTokenObj(SignInHttpUtil.requestSignIn(signIn, "alice", "alice-pw"));
		assertSession("alice", basic);
		// A wrong password must give status 401, so the raw response status is read instead of
		// being parsed into a token.
		assertEquals(401, SignInHttpUtil.requestSignIn(signIn, "alice", "wrong").getStatusLine().getStatusCode());
		// LTPA sign-in sends only the LtpaToken2 cookie and no credentials; the server must map
		// that cookie value to alice.
		assertSession("alice", DatatypeUtils.getSessionTokenObj(SignInHttpUtil.requestSignInLTPA(signIn,
				Arrays.asList(new BasicClientCookie("LtpaToken2", "alice-ltpa-2f9c")))));

		SessionToken refreshed = DatatypeUtils.getSessionTokenObj(SessionTokenHttpUtil.requestTokenForRefresh(token, CLIENT_ID, CLIENT_SECRET, basic.getRefreshToken()));
		assertNotEquals(basic.getAccessToken(), refreshed.getAccessToken());
		assertSession("alice", refreshed);
	}

	@Test
	public void signOutRevokesWithClientCredentialsAndAnonymously() throws Exception {
		// Two separate sessions, so each sign-out path revokes its own token and one cannot hide a
		// failure of the other.
		SessionToken first = DatatypeUtils.getSessionTokenObj(SignInHttpUtil.requestSignIn(signIn, "alice", "alice-pw"));
		SessionToken second = DatatypeUtils.getSessionTokenObj(SignInHttpUtil.requestSignIn(signIn, "alice", "alice-pw"));
		// requestSignOut authenticates with the client credentials, while requestSignOutAnonymous
		// sends only the token; both must answer 200.
		assertEquals(200, SignOutHttpUtil.requestSignOut(revoke, first.getAccessToken(), CLIENT_ID, CLIENT_SECRET).getStatusLine().getStatusCode());
		assertEquals(200, SignOutHttpUtil.requestSignOutAnonymous(revoke, second.getAccessToken()).getStatusLine().getStatusCode());
		// The revocation must show at introspection, where both tokens now report invalid.
		assertFalse(introspect(first.getAccessToken()).isValid());
		assertFalse(introspect(second.getAccessToken()).isValid());
		// Characters that have meaning in a URL query (space, +, &, =) are appended to a revoked
		// token, and the answer must still be a parsed invalid result, not an error.
		assertFalse(introspect(first.getAccessToken() + " +&=").isValid());
	}

	@Test
	public void coverageMap() throws Exception {
		// This endpoint's URI is resolved here from Fixture.endpoints().getCoverMapUri(), not from
		// a static field.
		CoverageMap map = DatatypeUtils.getCoverageMapObj(CoverageMapHttpUtil.requestURIPrefixes(uri(Fixture.endpoints().getCoverMapUri())));
		// A path under covered at the start of the target must match, while a path where covered
		// appears only after another segment must not.
		assertTrue(map.hasPrefix(URI.create(Fixture.target() + "/covered/a/b")));
		assertFalse(map.hasPrefix(URI.create(Fixture.target() + "/other/covered/")));
	}
}
