/*
 * Shared test servers, each created lazily once per JVM behind synchronized accessors. They are
 * the stub authorization server loaded from stubs/authserver.properties, its discovered endpoints,
 * and a Jetty target server. The target's servlet echoes what the library's servlet adapters read
 * from each request. stub() starts the target too, because the stub's coverage.prefixes setting
 * names the target's /covered/ path. code() and send() drive the stub's authorize endpoint, or any
 * URL, with the JDK HTTP client.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.HttpServletRequestAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.adapters.HttpServletResponseAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.EntityEnclosingRequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HeaderGroup;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.SSOHttpServletResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.UnsupportedHttpMethodException;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stubs.AuthServerStub;

/**
 * Test helper: the authorization-server stand-in and a target web server, each started once on
 * 127.0.0.1 and a free port. The target answers through the library's servlet adapters.
 */
final class Fixture {

	/**
	 * Client id and secret used by every test that calls the stub as a client. example-app also
	 * appears in the authorize URLs the tests assert.
	 */
	static final String CLIENT_ID = "example-app";
	static final String CLIENT_SECRET = "example-secret";
	/**
	 * One JDK client shared by all tests. With its default policy it follows no redirects, so
	 * tests see each 302 or 303 themselves.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();

	private static AuthServerStub stub;
	private static Properties settings;
	private static String target;
	private static AuthEndpoints endpoints;

	static synchronized AuthServerStub stub() throws Exception {
		if (stub == null) {
			settings = new Properties();
			// The path is relative, so tests must run with the project root as the working
			// directory.
			try (InputStream in = new FileInputStream("stubs/authserver.properties")) {
				settings.load(in);
			}
			// Both ports are set to 0, overriding the file. The real bases are later read back
			// from httpBase() and httpsBase(), never from these settings.
			settings.setProperty("http.port", "0");
			settings.setProperty("https.port", "0");
			stub = AuthServerStub.start(settings);
			// Set after start because it needs the stub's own HTTPS base, and computing it starts
			// the target server. The value lists two prefixes separated by a space: the target's
			// /covered/ path and the stub's coverage map URL.
			settings.setProperty("coverage.prefixes", target() + "/covered/ " + stub.httpsBase() + "/coveragemap");
		}
		return stub;
	}

	/** The stand-in's endpoints, discovered once. */
	static synchronized AuthEndpoints endpoints() throws Exception {
		if (endpoints == null) {
			// Discovery uses the plain HTTP base, so it works with the default client, which
			// refuses the stub's HTTPS certificate.
			endpoints = AuthEndpoints.getEndpointsFromDiscoveryUrl(stub().httpBase() + "/auth-discovery");
		}
		return endpoints;
	}

	/**
	 * Turns the endpoint strings from AuthEndpoints into URIs for the library calls.
	 */
	static URI uri(String endpoint) {
		return URI.create(endpoint);
	}

	/** Base URL of a Jetty server whose servlet reports the request as the adapters read it. */
	static synchronized String target() throws Exception {
		if (target == null) {
			ServletContextHandler context = new ServletContextHandler();
			context.addServlet(new ServletHolder(new HttpServlet() {
				@Override
				protected void service(HttpServletRequest request, HttpServletResponse response) {
					try {
						RequestWrapper wrapper;
						try {
							// If the adapter cannot map the method it throws
							// UnsupportedHttpMethodException. The servlet then answers 501 and
							// writes the exception's simple name, so a test can see the cause.
							wrapper = HttpServletRequestAdapter.getInstance(request).getRequestWrapper();
						} catch (UnsupportedHttpMethodException e) {
							response.setStatus(501);
							response.getWriter().print(e.getClass().getSimpleName());
							return;
						}
						// recorded is the adapter's response wrapper. Status, headers and body set
						// through it are what the client tests read back.
						SSOHttpServletResponseWrapper recorded = HttpServletResponseAdapter.getInstance(response).getResponse();
						// A path ending in /large skips the echo. It writes 100000 zero bytes as
						// application/octet-stream through the library's ResponseWrapper adapter.
						if (request.getRequestURI().endsWith("/large")) {
							new ResponseWrapper(200, new ByteArrayInputStream(new byte[100000]), "application/octet-stream", null, new HeaderGroup())
									.getAdapter().applyToHttpServletResponse(response);
							return;
						}
						// A path ending in /forbidden sets 403 and a rel="consent" Link pointing
						// at the target's /consent. It still falls through to write the echo body.
						// target is read when a request arrives, after it has been assigned.
						if (request.getRequestURI().endsWith("/forbidden")) {
							recorded.setStatus(403);
							recorded.addHeader("Link", "<" + target + "/consent>; rel=\"consent\"");
						}
						// Two adds whose names differ only in case, then two sets of one name.
						// SSOHttpClientTest expects the echo to show [one, two]onetrue[new]:
						// lookups ignore case, and the second set replaces the first.
						recorded.addHeader("X-Echo", "one");
						recorded.addHeader("x-echo", "two");
						recorded.setHeader("X-Set", "old");
						recorded.setHeader("X-Set", "new");
						String body = wrapper instanceof EntityEnclosingRequestWrapper
								? IOUtils.toString(((EntityEnclosingRequestWrapper) wrapper).getEntity().getContent(), StandardCharsets.UTF_8) : "";
						// Echo format: method and URI, the first Authorization header (null when
						// absent), the entity body (empty for requests without one), then the
						// recorded-header checks.
						recorded.getWriter().print(wrapper.getHttpMethod() + " " + wrapper.getRequestURI() + "|auth=" + wrapper.getFirstHeader("Authorization")
								+ "|body=" + body + "|recorded=" + recorded.getHeaders("X-ECHO") + recorded.getFirstHeader("X-Echo") + recorded.containsHeader("x-echo") + recorded.getHeaders("X-Set"));
					} catch (Exception e) {
						// service() declares no checked exceptions here, so any failure is
						// rethrown unchecked for the container to handle.
						throw new IllegalStateException(e);
					}
				}
			}), "/");
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			server.setHandler(context);
			server.start();
			target = "http://127.0.0.1:" + server.getURI().getPort();
		}
		return target;
	}

	/** A one-time code for alice from the stand-in's authorize endpoint, as a browser gets it. */
	static String code(String responseType, String redirectUri) throws Exception {
		// Asks the authorize endpoint for a code as a browser would, sending Basic credentials.
		// redirectUri and state go into the query unencoded, so redirectUri must not contain '?',
		// '=' or '&'.
		HttpResponse<String> redirect = send(HttpRequest.newBuilder(URI.create(endpoints().getAuthorizeUri() + "?response_type=" + responseType
				+ "&client_id=" + CLIENT_ID + "&redirect_uri=" + redirectUri + "&state=s"))
				.header("Authorization", HttpUtils.generateBasicAuthHeaderValue("alice", "alice-pw")));
		String location = redirect.headers().firstValue("Location").get();
		assertTrue(location, location.startsWith(redirectUri + "?code=") && location.endsWith("&state=s"));
		return location.substring(location.indexOf('=') + 1, location.indexOf('&'));
	}

	/** Base URL of a port on 127.0.0.1 that nothing listens on. */
	static String unreachableBase() throws Exception {
		// Binds a free port, then closes the socket on return, so the URL points at a port with no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	/** A request sent with the JDK's client, which follows no redirects. */
	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// Blocks until the whole body is read as a String. The charset comes from the response's
		// Content-Type and defaults to UTF-8.
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private Fixture() {
	}
}
