/*
 * Starts the example application in Jetty, pointed at the stub server's discovery URL, and drives
 * it over real HTTP with the JDK client. One test signs in with Basic, reuses the returned cookie,
 * then signs out and sees that cookie refused. The other follows the browser path: a 401 sign-in
 * page, the authorize endpoint, the callback and a cookie. Both tests share one server, started in
 * start and stopped in stop, and each test signs in on its own.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import example.ExampleApp;

/**
 * The servlet form in a real container: the example application guards its page, serves the
 * callback and sign-out, as the README's curl lines use it.
 */
public class ExampleAppTest {

	private static Server app;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// The port argument is 0, and base is read back from the running server's URI, so the
		// tests address whatever port the server bound.
		app = ExampleApp.start(Fixture.stub().httpBase() + "/auth-discovery", 0);
		base = "http://127.0.0.1:" + app.getURI().getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/**
	 * The builder's default method is GET. headers() is called only when at least one name/value
	 * pair was passed.
	 */
	private static HttpRequest.Builder get(String url, String... headers) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		return headers.length == 0 ? request : request.headers(headers);
	}

	/**
	 * Checks that Set-Cookie names the app's cookie and is HttpOnly. It then keeps only the
	 * name=value part before the first ';', which is the form a Cookie request header carries.
	 */
	private static String cookie(HttpResponse<String> response) {
		String setCookie = response.headers().firstValue("Set-Cookie").get();
		assertTrue(setCookie, setCookie.startsWith(ExampleApp.COOKIE + "=") && setCookie.contains("HttpOnly"));
		return setCookie.substring(0, setCookie.indexOf(';'));
	}

	@Test
	public void basicThenCookieThenSignOut() throws Exception {
		HttpResponse<String> signedIn = send(get(base + "/page", "Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "alice-pw")));
		assertEquals(200, signedIn.statusCode());
		assertEquals("Signed in as alice", signedIn.body().trim());
		String cookie = cookie(signedIn);
		// The cookie alone, with no Authorization header, keeps the user signed in.
		assertEquals(200, send(get(base + "/page", "Cookie", cookie)).statusCode());

		HttpResponse<String> signedOut = send(get(base + "/signout", "Cookie", cookie));
		assertEquals(200, signedOut.statusCode());
		assertTrue(signedOut.body().contains("Successful sign out"));
		// Sign-out clears the cookie by resending it empty with max-age=0. The old value is then
		// refused with 401, so the session ends on the server too, not only in the browser.
		assertEquals(ExampleApp.COOKIE + "=; max-age=0; Path=/;", signedOut.headers().firstValue("Set-Cookie").get());
		assertEquals(401, send(get(base + "/page", "Cookie", cookie)).statusCode());

		// Signing out with no cookie still answers 200 but sets nothing.
		HttpResponse<String> noCookie = send(get(base + "/signout"));
		assertEquals(200, noCookie.statusCode());
		assertFalse(noCookie.headers().firstValue("Set-Cookie").isPresent());
	}

	@Test
	public void browserIsSentToSignInAndComesBackWithACookie() throws Exception {
		// A browser User-Agent with no credentials gets a 401 carrying two WWW-Authenticate
		// challenges and an HTML body with the sign-in link.
		HttpResponse<String> challenge = send(get(base + "/page", "User-Agent", "Mozilla/5.0"));
		assertEquals(401, challenge.statusCode());
		assertEquals(2, challenge.headers().allValues("WWW-Authenticate").size());
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(challenge.body());
		assertTrue(challenge.body(), link.find());
		// The link sits in an HTML attribute, so '&' arrives escaped as '&amp;'. It is unescaped
		// before the URL is compared and followed.
		String authorize = link.group(1).replace("&amp;", "&");
		assertEquals(Fixture.endpoints().getAuthorizeUri() + "?response_type=jazz_session_code&client_id=example-app&redirect_uri="
				+ base + "/callback&state=example-state", authorize);

		// Given Basic credentials, the authorize endpoint answers 302 to the callback with a code.
		// The JDK client follows no redirects, so each hop is sent by hand.
		HttpResponse<String> code = send(get(authorize, "Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "alice-pw")));
		assertEquals(302, code.statusCode());
		HttpResponse<String> callback = send(get(code.headers().firstValue("Location").get()));
		// The callback trades the code for a session, sets the cookie and sends the browser to the
		// app root with 303, marked not to be cached.
		assertEquals(303, callback.statusCode());
		assertEquals(base + "/", callback.headers().firstValue("Location").get());
		assertEquals("no-store", callback.headers().firstValue("Cache-Control").get());
		assertEquals("no-cache", callback.headers().firstValue("Pragma").get());
		HttpResponse<String> page = send(get(base + "/", "Cookie", cookie(callback)));
		assertEquals("Signed in as alice", page.body().trim());

		// A code the server does not know gives 200 without a cookie, not an error status.
		HttpResponse<String> unknown = send(get(base + "/callback?code=used-or-unknown"));
		assertEquals(200, unknown.statusCode());
		assertFalse(unknown.headers().firstValue("Set-Cookie").isPresent());
	}
}
