/*
 * Starts an embedded Jetty server on the loopback address. It serves three servlets built from a
 * single endpoint discovery: "/" checks the caller's authorization with the inbound manager,
 * admitting group "developers", and greets the user. "/callback" trades the sign-in code for a
 * token and sets the SSO cookie, and "/signout" ends the session. The endpoints are resolved once
 * in start and captured by every lambda. "/" and "/signout" both use SessionStoreSingleton, so a
 * session created by a sign-in is visible to later checks and sign-outs.
 */
package example;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.HttpServletRequestAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.Groups;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SSOInboundWebAuthConfig;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;
import com.ibm.team.integration.sdk.toolkit.sso.inbound.SSOInboundManager;
import com.ibm.team.integration.sdk.toolkit.sso.inbound.SSOSignInCallbackManager;
import com.ibm.team.integration.sdk.toolkit.sso.signout.SSOSignOutManager;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStoreSingleton;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example web application on embedded Jetty: a page guarded by SSOInboundManager, the sign-in
 * callback and sign-out, configured from the authorization server's discovery URL.
 * Arguments: [discovery URL] [port]; the client and group match stubs/authserver.properties.
 */
public class ExampleApp {

	public static final String CLIENT_ID = "example-app";
	public static final String CLIENT_SECRET = "example-secret";
	public static final String COOKIE = "example_sso";

	public static void main(String[] args) throws Exception {
		// Without arguments the defaults apply; a non-numeric second argument makes
		// Integer.parseInt throw NumberFormatException before anything starts.
		Server server = start(args.length > 0 ? args[0] : "http://127.0.0.1:9080/auth-discovery",
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Example application: " + server.getURI().resolve("/"));
		// join blocks the main thread until the server stops, keeping the process alive.
		server.join();
	}

	public static Server start(String discoveryUrl, int port) throws Exception {
		// Discovery runs before any server is built, so an unreachable or unreadable discovery URL
		// fails start with an exception and no port is bound.
		AuthEndpoints endpoints = AuthEndpoints.getEndpointsFromDiscoveryUrl(discoveryUrl);
		URI introspection = URI.create(endpoints.getIntrospectionUri());
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(servlet((request, response) -> {
			// The manager is requested on every call because its callback URI depends on the host
			// and port the request arrived on.
			SSOInboundManager manager = SSOInboundManager.getInstance(introspection,
					URI.create(endpoints.getSessionSigninUri()), CLIENT_ID, CLIENT_SECRET,
					Arrays.asList("Bearer", "X-Jazz-Session", "Basic"), "example",
					new SSOInboundWebAuthConfig(COOKIE, URI.create(base(request) + "/callback"),
							URI.create(endpoints.getAuthorizeUri()), "example-state"));
			// The greeting is written only when checkAuthorization returns true; when it returns
			// false nothing more is written here.
			if (manager.checkAuthorization(request, response, new Groups("developers"), SessionStoreSingleton.getInstance())) {
				response.setContentType("text/plain");
				response.getWriter().println("Signed in as " + manager.getIntrospectionResponse().getUserPrincipal());
			}
		}), "/");
		// The redirect URI passed here is built by the same base(request) + "/callback" expression
		// as the one in the inbound config, so both sides of the code exchange name the same
		// callback.
		context.addServlet(servlet((request, response) -> new SSOSignInCallbackManager(URI.create(endpoints.getTokenUri()),
				CLIENT_ID, CLIENT_SECRET, COOKIE)
				.fetchTokenAndSetCookie(request.getParameter("code"), base(request) + "/", base(request) + "/callback")
				.getAdapter().applyToHttpServletResponse(response)), "/callback");
		context.addServlet(servlet((request, response) -> {
			SSOSignOutManager signOut = SSOSignOutManager.getInstance(introspection,
					URI.create(endpoints.getTokenRevokeUri()), CLIENT_ID, CLIENT_SECRET, COOKIE);
			// The servlet request is converted to the toolkit's own request wrapper before
			// sign-out; the resulting status, headers and body are then copied back onto the
			// servlet response.
			signOut.doSignOut(HttpServletRequestAdapter.getInstance(request).getRequestWrapper(), SessionStoreSingleton.getInstance());
			signOut.getResponse().getAdapter().applyToHttpServletResponse(response);
		}), "/signout");
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		// The server is started before it is returned, so callers get one that already accepts
		// requests.
		server.start();
		return server;
	}

	/**
	 * Lets the servlet bodies be lambdas that throw checked exceptions.
	 */
	interface Page {
		void serve(HttpServletRequest request, HttpServletResponse response) throws Exception;
	}

	/**
	 * Overriding service sends every HTTP method to the page. Because this override declares only
	 * IOException, any other exception is wrapped in one and rethrown; IOExceptions pass through
	 * unchanged.
	 */
	private static ServletHolder servlet(Page page) {
		return new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					page.serve(request, response);
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		});
	}

	private static String base(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
	}
}
