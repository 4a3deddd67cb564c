/*
 * STAND-IN for the OAuth-style authorization server that the library talks to. The real server
 * is a sign-in service that can't be had here, so this is not a rebuild: it is a plain stand-in,
 * using the JDK alone, that lets the library's code run. Every answer is computed from the
 * request and from its own state in memory (users, client and LtpaToken2 values from its
 * settings; issued tokens, one-time codes and refresh tokens).
 *
 * Run: java stubs/AuthServerStub.java stubs/authserver.properties
 * Tests start it in-process with AuthServerStub.start(settings). It listens on 127.0.0.1, over
 * http and, with a self-signed certificate made at start by the JDK's keytool, over https.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServerStub {

	public static final String SESSION_TYPE = "urn:jazz:params:oauth:token-type:session";
	private static final String GRANT = "urn:jazz:params:oauth:grant-type:";
	private static final String REL = "http://jazz.net/auth/jsa/";
	private static final String NS_SYS = "http://jazz.net/ns/sys#";
	/** Endpoint name, path, and the predicate the SPARQL endpoint answers for it. */
	private static final String[][] ENDPOINTS = {
			{ "authorize", "/authorize", "asAuthorizationEndpoint" },
			{ "token", "/token", "asTokenEndpoint" },
			{ "session-signin", "/session-signin", "asSessionSigninEndpoint" },
			{ "introspection", "/introspection", "asIntrospectionEndpoint" },
			{ "token-revoke", "/token-revoke", "asTokenRevocationEndpoint" },
			{ "coveragemap", "/coveragemap", "asCoverageMapEndpoint" },
			{ "proxy", "/proxy", "apxProxyEndpoint" } };

	/** An issued token. */
	static final class Token {
		final String value, user, type, scope, refresh;
		final long expiresAt;
		volatile boolean revoked;

		Token(String user, String type, String scope, long lifetimeSeconds) {
			this.value = UUID.randomUUID().toString();
			this.refresh = UUID.randomUUID().toString();
			this.user = user;
			this.type = type;
			this.scope = scope;
			this.expiresAt = System.currentTimeMillis() + lifetimeSeconds * 1000;
		}

		boolean valid() {
			return !revoked && System.currentTimeMillis() < expiresAt;
		}
	}

	private final Properties settings;
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
	/** One-time code to {user, redirect_uri}. */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final HttpClient forwarder = HttpClient.newHttpClient();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer http;
	private HttpsServer https;

	private AuthServerStub(Properties settings) {
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/authserver.properties")) {
			settings.load(in);
		}
		AuthServerStub stub = start(settings);
		System.out.println("Authorization-server stand-in: " + stub.httpBase() + "/auth-discovery and "
				+ stub.httpsBase() + "/auth-discovery");
	}

	/** Starts both listeners on 127.0.0.1; a port of 0 in the settings takes a free one. */
	public static AuthServerStub start(Properties settings) throws Exception {
		AuthServerStub stub = new AuthServerStub(settings);
		stub.http = HttpServer.create(new InetSocketAddress("127.0.0.1", stub.intSetting("http.port", 0)), 0);
		stub.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", stub.intSetting("https.port", 0)), 0);
		stub.https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		for (HttpServer server : new HttpServer[] { stub.http, stub.https }) {
			server.createContext("/", stub::handle);
			server.setExecutor(stub.executor);
			server.start();
		}
		return stub;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
	}

	public String httpBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String httpsBase() {
		return "https://127.0.0.1:" + https.getAddress().getPort();
	}

	/** Makes a key pair and self-signed certificate with keytool in a temporary folder. */
	private static SSLContext selfSignedContext() throws Exception {
		Path dir = Files.createTempDirectory("authstub");
		File store = dir.resolve("stub.p12").toFile();
		char[] pass = "changeit".toCharArray();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname",
					"CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore",
					store.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true)
					.start();
			String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keyStore.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pass);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} finally {
			store.delete();
			dir.toFile().delete();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			switch (path) {
			case "/authorize" -> authorize(exchange);
			case "/token" -> token(exchange);
			case "/session-signin" -> sessionSignIn(exchange);
			case "/introspection" -> introspection(exchange);
			case "/token-revoke" -> revoke(exchange);
			case "/coveragemap" -> send(exchange, 200, "application/json", json(List.of(setting("coverage.prefixes", "").split("\\s+")).stream().filter(prefix -> !prefix.isEmpty()).toList()));
			case "/proxy" -> proxy(exchange);
			case "/auth-discovery" -> discovery(exchange);
			case "/registry" -> registry(exchange, true);
			case "/registry-sparql-only" -> registry(exchange, false);
			case "/sparql" -> sparql(exchange);
			default -> send(exchange, 404, "text/plain", "Not found: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		String user = userFromBasic(exchange);
		if (user == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
			send(exchange, 401, "text/plain", "User credentials required");
			return;
		}
		// The request's response_type is never read, so a missing or unknown value still gets a
		// code. A standard OAuth 2.0 authorization endpoint instead rejects such a request with an
		// error.
		String redirect = query.get("redirect_uri");
		if (redirect == null || !clientId().equals(query.get("client_id"))) {
			send(exchange, 400, "application/json", error("invalid_request"));
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] { user, redirect });
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code)
				+ (query.containsKey("state") ? "&state=" + encode(query.get("state")) : "");
		exchange.getResponseHeaders().add("Location", location);
		send(exchange, 302, "text/plain", "");
	}

	private void token(HttpExchange exchange) throws IOException {
		if (!clientAuthenticated(exchange)) {
			send(exchange, 401, "application/json", error("invalid_client"));
			return;
		}
		Map<String, String> form = parseForm(body(exchange));
		String grant = String.valueOf(form.get("grant_type"));
		Token issued = null;
		if (grant.equals(GRANT + "session_code") || grant.equals("authorization_code")) {
			String[] code = codes.remove(String.valueOf(form.get("code")));
			// A code is accepted here even when the form leaves out redirect_uri, though
			// /authorize always stored one with it. A standard OAuth 2.0 token endpoint then
			// demands the same redirect_uri. Codes in this stub also never expire; they are only
			// dropped on first use, where a real server lets them lapse after a short time.
			boolean redirectMatches = code != null && (!form.containsKey("redirect_uri") || code[1].equals(form.get("redirect_uri")));
			if (redirectMatches) {
				issued = grant.equals("authorization_code") ? issue(code[0], "bearer", "default") : issue(code[0], SESSION_TYPE, null);
			}
		} else if (grant.equals(GRANT + "session_client_credentials")) {
			issued = issue(clientId(), SESSION_TYPE, null);
		} else if (grant.equals(GRANT + "session_continuation")) {
			String subject = form.get("jazz_subject");
			if (form.containsKey("access_token")) {
				Token bearer = tokens.get(form.get("access_token"));
				subject = bearer != null && bearer.valid() && bearer.type.equals(form.get("token_type")) ? bearer.user : null;
			}
			if (subject != null && settings.containsKey("user." + subject + ".password")) {
				issued = issue(subject, SESSION_TYPE, null);
			}
		} else if (grant.equals("password")) {
			String user = form.get("username");
			if (user != null && String.valueOf(form.get("password")).equals(settings.getProperty("user." + user + ".password"))) {
				issued = issue(user, "bearer", form.getOrDefault("scope", ""));
			}
		} else if (grant.equals("refresh_token")) {
			Token old = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
			if (old != null && !old.revoked) {
				issued = issue(old.user, old.type, old.scope);
			}
		} else {
			send(exchange, 400, "application/json", error("unsupported_grant_type"));
			return;
		}
		if (issued == null) {
			send(exchange, 400, "application/json", error("invalid_grant"));
		} else {
			send(exchange, 200, "application/json", tokenJson(issued));
		}
	}

	private void sessionSignIn(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String user;
		if (authorization != null) {
			user = userFromBasic(exchange);
		} else {
			String ltpa = cookies(exchange).get("LtpaToken2");
			if (ltpa == null) {
				send(exchange, 400, "application/json", error("invalid_request"));
				return;
			}
			user = settings.getProperty("ltpa." + ltpa);
		}
		if (user == null) {
			send(exchange, 401, "application/json", error("invalid_credentials"));
		} else {
			send(exchange, 200, "application/json", tokenJson(issue(user, SESSION_TYPE, null)));
		}
	}

	private void introspection(HttpExchange exchange) throws IOException {
		if (!clientAuthenticated(exchange)) {
			send(exchange, 401, "application/json", error("invalid_client"));
			return;
		}
		String value = parseForm(exchange.getRequestURI().getRawQuery()).get("token");
		if (value == null) {
			send(exchange, 400, "application/json", error("invalid_request"));
			return;
		}
		Token token = tokens.get(value);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("valid", token != null && token.valid());
		if (token != null) {
			answer.put("token_type", token.type);
			answer.put("sub", token.user);
			answer.put("jazz_groups", groups(token.user));
			if (token.scope != null) {
				answer.put("scope", token.scope);
			}
		}
		exchange.getResponseHeaders().add("Cache-Control", "private, max-age=" + intSetting("introspection.max-age", 0));
		send(exchange, 200, "application/json", json(answer));
	}

	private void revoke(HttpExchange exchange) throws IOException {
		// Client credentials are checked only when an Authorization header is present, so a
		// request with no credentials can revoke any token it names. A standard OAuth 2.0
		// revocation endpoint instead authenticates the client first.
		if (exchange.getRequestHeaders().containsKey("Authorization") && !clientAuthenticated(exchange)) {
			send(exchange, 401, "application/json", error("invalid_client"));
			return;
		}
		String value = String.valueOf(parseForm(body(exchange)).get("token"));
		Token token = tokens.containsKey(value) ? tokens.get(value) : refreshTokens.get(value);
		if (token != null) {
			token.revoked = true;
		}
		send(exchange, 200, "text/plain", "");
	}

	/** Forwards the request to ?uri= for a caller with a valid session token. */
	private void proxy(HttpExchange exchange) throws Exception {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Token session = authorization.startsWith("X-Jazz-Session ") ? tokens.get(authorization.substring(15).trim()) : null;
		if (session == null || !session.valid() || !session.type.equals(SESSION_TYPE)) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "X-Jazz-Session realm=\"stand-in\"");
			send(exchange, 401, "text/plain", "A valid session token is required");
			return;
		}
		String target = parseForm(exchange.getRequestURI().getRawQuery()).get("uri");
		if (target == null) {
			send(exchange, 400, "text/plain", "uri parameter required");
			return;
		}
		HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create(target)).method(exchange.getRequestMethod(),
				HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
		Set<String> skipped = Set.of("authorization", "host", "connection", "content-length", "expect", "upgrade", "transfer-encoding");
		exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> {
			if (!skipped.contains(name.toLowerCase())) {
				forward.header(name, value);
			}
		}));
		HttpResponse<byte[]> answer = forwarder.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
		answer.headers().map().forEach((name, values) -> {
			if (!Set.of("content-length", "transfer-encoding", "connection", ":status").contains(name.toLowerCase())) {
				values.forEach(value -> exchange.getResponseHeaders().add(name, value));
			}
		});
		byte[] bytes = answer.body();
		exchange.sendResponseHeaders(answer.statusCode(), bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private void discovery(HttpExchange exchange) throws IOException {
		List<Object> links = new ArrayList<>();
		for (String[] endpoint : ENDPOINTS) {
			links.add(Map.of("rel", REL + endpoint[0], "href", base(exchange) + endpoint[1]));
		}
		send(exchange, 200, "application/json", json(Map.of("links", links)));
	}

	/** RDF/JSON of the registry's non-member properties; the subject is the URL requested plus /. */
	private void registry(HttpExchange exchange, boolean withAuthDescriptor) throws IOException {
		Map<String, Object> properties = new LinkedHashMap<>();
		if (withAuthDescriptor) {
			properties.put("http://jazz.net/jlip/provisional#authDescriptor", List.of(Map.of("type", "uri", "value", base(exchange) + "/auth-discovery")));
		}
		properties.put(NS_SYS + "sparqlEndpoint", List.of(Map.of("type", "uri", "value", base(exchange) + "/sparql")));
		String subject = base(exchange) + exchange.getRequestURI().getPath() + "/";
		send(exchange, 200, "application/rdf+json", json(Map.of(subject, properties)));
	}

	/** Answers the endpoint predicates that the query names (sys:name) with its own URLs. */
	private void sparql(HttpExchange exchange) throws IOException {
		String query = body(exchange);
		List<Object> bindings = new ArrayList<>();
		for (String[] endpoint : ENDPOINTS) {
			if (query.contains("sys:" + endpoint[2] + " ") || query.contains("sys:" + endpoint[2] + ")")) {
				bindings.add(Map.of("p", Map.of("type", "uri", "value", NS_SYS + endpoint[2]),
						"o", Map.of("type", "uri", "value", base(exchange) + endpoint[1])));
			}
		}
		send(exchange, 200, "application/sparql-results+json",
				json(Map.of("head", Map.of("vars", List.of("p", "o")), "results", Map.of("bindings", bindings))));
	}

	private Token issue(String user, String type, String scope) {
		Token token = new Token(user, type, scope, intSetting("token.lifetime", 3600));
		tokens.put(token.value, token);
		refreshTokens.put(token.refresh, token);
		return token;
	}

	private String tokenJson(Token token) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("token_type", token.type);
		answer.put("access_token", token.value);
		answer.put("refresh_token", token.refresh);
		if (token.type.equals(SESSION_TYPE)) {
			answer.put("jazz_subject", token.user);
			answer.put("jazz_groups", groups(token.user));
		} else {
			answer.put("sub", token.user);
			answer.put("scope", token.scope);
			answer.put("expires_in", intSetting("token.lifetime", 3600));
		}
		return json(answer);
	}

	private String groups(String user) {
		return setting("user." + user + ".groups", "");
	}

	/** The user named by Basic credentials, or null when they are missing or wrong. */
	private String userFromBasic(HttpExchange exchange) {
		String[] credentials = basicCredentials(exchange);
		if (credentials == null) {
			return null;
		}
		String password = settings.getProperty("user." + credentials[0] + ".password");
		return password != null && password.equals(credentials[1]) ? credentials[0] : null;
	}

	private boolean clientAuthenticated(HttpExchange exchange) {
		String[] credentials = basicCredentials(exchange);
		return credentials != null && credentials[0].equals(clientId()) && credentials[1].equals(setting("client.secret", ""));
	}

	private static String[] basicCredentials(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Map<String, String> cookies(HttpExchange exchange) {
		Map<String, String> cookies = new HashMap<>();
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				int equals = cookie.indexOf('=');
				if (equals > 0) {
					cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim());
				}
			}
		}
		return cookies;
	}

	private String clientId() {
		return setting("client.id", "");
	}

	private String setting(String name, String fallback) {
		return settings.getProperty(name, fallback).trim();
	}

	private int intSetting(String name, int fallback) {
		return Integer.parseInt(setting(name, String.valueOf(fallback)));
	}

	private String base(HttpExchange exchange) {
		return (exchange instanceof com.sun.net.httpserver.HttpsExchange ? httpsBase() : httpBase());
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String error(String code) {
		return json(Map.of("error", code));
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Writes maps, lists, strings, numbers and booleans as JSON. */
	static String json(Object value) {
		if (value instanceof Map<?, ?> map) {
			StringBuilder out = new StringBuilder("{");
			map.forEach((key, item) -> out.append(out.length() > 1 ? "," : "").append(json(String.valueOf(key))).append(':').append(json(item)));
			return out.append('}').toString();
		}
		if (value instanceof List<?> list) {
			StringBuilder out = new StringBuilder("[");
			list.forEach(item -> out.append(out.length() > 1 ? "," : "").append(json(item)));
			return out.append(']').toString();
		}
		if (value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		Matcher special = Pattern.compile("[\"\\\\\\x00-\\x1f]").matcher(String.valueOf(value));
		StringBuilder out = new StringBuilder("\"");
		while (special.find()) {
			special.appendReplacement(out, Matcher.quoteReplacement(String.format("\\u%04x", (int) special.group().charAt(0))));
		}
		special.appendTail(out);
		return out.append('"').toString();
	}
}
