package com.ibm.team.integration.sdk.toolkit.sso.utilities;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.SSOHttpClient;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class AuthEndpointUtil {

    // Base REL for JSA auth endpoints
    public static final String REL_BASE_URI = "http://jazz.net/auth/jsa/"; //$NON-NLS-1$

    // Commonly used REL values
    public static final String REL_AUTHORIZE = REL_BASE_URI + "authorize"; //$NON-NLS-1$
    public static final String REL_CLIENTS = REL_BASE_URI + "clients"; //$NON-NLS-1$
    public static final String REL_CONFIG = REL_BASE_URI + "config"; //$NON-NLS-1$
    public static final String REL_COVERAGEMAP = REL_BASE_URI + "coveragemap"; //$NON-NLS-1$
    public static final String REL_INTROSPECTION = REL_BASE_URI + "introspection"; //$NON-NLS-1$
    public static final String REL_PROXY = REL_BASE_URI + "proxy"; //$NON-NLS-1$
    public static final String REL_SESSION_COORDINATION = REL_BASE_URI + "session-coordination"; //$NON-NLS-1$
    public static final String REL_SESSION_SIGNIN = REL_BASE_URI + "session-signin"; //$NON-NLS-1$
    public static final String REL_TOKEN = REL_BASE_URI + "token"; //$NON-NLS-1$
    public static final String REL_TOKEN_REVOKE = REL_BASE_URI + "token-revoke"; //$NON-NLS-1$

    // Extra REL values
    public static final String REL_DEAUTHORIZE = REL_BASE_URI + "deauthorize"; //$NON-NLS-1$
    
    private static final String KEY_BINDINGS = "bindings"; //$NON-NLS-1$
    private static final String KEY_HREF = "href"; //$NON-NLS-1$
    private static final String KEY_LINKS = "links"; //$NON-NLS-1$
    private static final String KEY_REL = "rel"; //$NON-NLS-1$
    private static final String KEY_RESULTS = "results"; //$NON-NLS-1$
    private static final String KEY_VALUE = "value"; //$NON-NLS-1$

    private static final String NON_MEMBER_PROPERTIES = "?non-member-properties"; //$NON-NLS-1$

    private static final String NS_PROVISIONAL = "http://jazz.net/jlip/provisional#"; //$NON-NLS-1$

    private static final String NS_SYS = "http://jazz.net/ns/sys#"; //$NON-NLS-1$

    private static final String AUTH_ENDPOINT = "authDescriptor"; //$NON-NLS-1$
    private static final String SPARQL_ENDPOINT = "sparqlEndpoint"; //$NON-NLS-1$

    private static final String CT_SPARQL_RESULTS_JSON = "application/sparql-results+json"; // $NON-NLS-1$
    private static final String VAR_PREDICATE = "p"; //$NON-NLS-1$
    private static final String VAR_OBJECT = "o"; //$NON-NLS-1$
    private static final String ENDPOINT_QUERY = "PREFIX sys: <" //$NON-NLS-1$
            + NS_SYS
            + ">\n" //$NON-NLS-1$
            + "SELECT ?" + VAR_PREDICATE + " ?" + VAR_OBJECT + "\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + "WHERE {\n" //$NON-NLS-1$
            + "   [] " //$NON-NLS-1$
            + "?" + VAR_PREDICATE + " ?" + VAR_OBJECT + "\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + "   FILTER (\n" //$NON-NLS-1$
            + "     ?" + VAR_PREDICATE + " = sys:asAuthorizationEndpoint  ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:asClientsEndpoint  ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:asTokenEndpoint ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:asTokenRevocationEndpoint ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:asIntrospectionEndpoint ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:asSessionSigninEndpoint ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:asSessionCoordinationEndpoint ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:asCoverageMapEndpoint ||\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "     ?" + VAR_PREDICATE + " = sys:apxProxyEndpoint )\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "}"; //$NON-NLS-1$

    /**
     * Discover endpoints via a simple GET against a JSA discovery URL.
     * 
     * @param discoveryUrl The JSA discovery URL, usually appended with
     *            /auth-discovery.
     * @return A map with endpoint REL information as the key and the endpoint
     *         value as the value.
     * @throws SSLHttpClientInitException If there's an SSL initialization problem.
     * @throws IOException If there's a problem communicating or other IO error.
     * @throws JSONException If there's a problem parsing the response.
     */
    public static Map<String, String> getEndpointsFromDiscoveryUrl(
            String discoveryUrl) throws SSLHttpClientInitException,
            IOException, JSONException {
        SSOHttpClient configuredSsoClient = HttpClientFactory.getSSOHttpClient();

        try {
            // Perform the GET and populate JSON with the response
            JSONObject json = getAuthDiscoveryDescriptor(discoveryUrl, configuredSsoClient);

            // Create an endpoint obj to consolidate the operations and get
            // the map
            AuthEndpointUtil endpoints = new AuthEndpointUtil(json);
            return endpoints.endpointMap;
        } finally {
            configuredSsoClient.getHttpClient().getConnectionManager().shutdown();
        }
    }

    /**
     * Discover endpoints via the JSA registry URL.
     * 
     * @param registryUrl The JSA registry URL.
     * @return A map with endpoint REL information as the key and the endpoint
     *         value as the value.
     * @throws IOException If there's a problem communicating or other IO error.
     * @throws JSONException If there's a problem parsing the response.
     * @throws SSLHttpClientInitException If there's an SSL initialization problem.
     */
    public static Map<String, String> getEndpointsFromRegistryUrl(
            String registryUrl) throws IOException, JSONException,
            SSLHttpClientInitException {
        if (registryUrl == null || registryUrl.length() == 0)
            throw new IllegalArgumentException(
                    "The registryUrl argument must not be null or empty"); //$NON-NLS-1$

        SSOHttpClient configuredSsoClient = HttpClientFactory.getSSOHttpClient();

        try {
            JSONObject json;
            // Parse the discovery URL from the registry
            String authDiscoveryUrl = parseEndpointUrlFromRegistry(registryUrl,
                    NS_PROVISIONAL + AUTH_ENDPOINT, configuredSsoClient);
            if (authDiscoveryUrl != null) {
                // Perform the GET and populate JSON with the response
                json = getAuthDiscoveryDescriptor(authDiscoveryUrl,
                        configuredSsoClient);
            } else {
                // Ask the registry via SPARQL for the endpoint info
                json = getAuthEndpointsFromRegistry(registryUrl,
                        configuredSsoClient);
            }

            // Create an endpoint obj to consolidate the operations and get
            // the map
            AuthEndpointUtil endpoints = new AuthEndpointUtil(json);
            return endpoints.endpointMap;
        } finally {
            configuredSsoClient.getHttpClient().getConnectionManager().shutdown();
        }
    }

    /**
     * Read the non-member properties of the JTS registry and extract the
     * value of the specified endpoint.
     * 
     * @param registryUrl The JTS registry URL
     * @param endpointName The name of the endpoint to find
     * @return The JTS registry endpoint's value, or <code>null</code> if the
     *         registry doesn't list the endpoint.
     * @throws IOException If there's a problem parsing the response, or if
     *             there's a communications failure
     */
    private static String parseEndpointUrlFromRegistry(String registryUrl,
            String endpointName, SSOHttpClient configuredSsoClient) throws IOException {

        // Build the request
        final String requestUrl = trimTrailingSlash(registryUrl)
                + NON_MEMBER_PROPERTIES;

        ResponseHandler<JSONObject> responseHandler = new ResponseHandler<JSONObject>() {
            @Override
            public JSONObject handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    throw new IOException(
                            MessageFormat
                                    .format(ERROR_RESPONSE_STATUS,
                                            requestUrl,
                                            Integer.valueOf(status)));
                }

                // Parse the entity with JSON4J
                try {
                    return new JSONObject(response.getEntity().getContent());
                } catch (Exception e) {
                    throw new IOException(MessageFormat.format(
                            ERROR_INVALID_RDF_RESULTS, requestUrl));
                }
            }
        };

        HttpGet request = new HttpGet(requestUrl);
        request.addHeader("Accept", "application/rdf+json"); //$NON-NLS-1$ //$NON-NLS-2$

        JSONObject json = configuredSsoClient.getHttpClient().execute(request, responseHandler);

        // The registry subject maps the endpoint predicate to a single value
        // object
        JSONArray endpointPredicate;
        JSONObject endpointValueObj;
        String endpointValue;
        JSONObject rgySubjObj;
        try {
            rgySubjObj = json.getJSONObject(trimTrailingSlash(registryUrl) + "/"); //$NON-NLS-1$
        } catch (JSONException e) {
            throw new IOException(MessageFormat.format(ERROR_INVALID_RDF_RESULTS,
                    requestUrl));
        }
        if (!rgySubjObj.containsKey(endpointName)) {
            return null;
        }
        try {
            endpointPredicate = rgySubjObj.getJSONArray(endpointName);
        } catch (JSONException e) {
            throw new IOException(MessageFormat.format(ERROR_INVALID_RDF_RESULTS,
                    requestUrl));
        }
        try {
            if (endpointPredicate.size() > 1) {
                throw new IOException(
                        MessageFormat
                                .format(ERROR_MULTIPLE_ENDPOINTS,
                                        endpointName, registryUrl));
            }

            endpointValueObj = (JSONObject) endpointPredicate.getIndex(0);
            endpointValue = null;
        } catch (JSONException e) {
            throw new IOException(MessageFormat.format(ERROR_INVALID_RDF_RESULTS,
                    requestUrl));
        }
        try {
            endpointValue = endpointValueObj.get(KEY_VALUE).toString();
        } catch (JSONException e) {
            throw new IOException(MessageFormat.format(ERROR_INVALID_RDF_RESULTS,
                    requestUrl));
        }
        return endpointValue;
    }

    /**
     * Perform a GET on the specified URL. The URL is assumed to be a JSA
     * discovery URL and return the discovery document via JSON response.
     * 
     * @param authDiscoveryUrl The discovery URL
     * @return A JSON object response that contains the JSA endpoints.
     * @throws IOException If there's a problem parsing the response, or if
     *             there's a communications failure
     */
    private static JSONObject getAuthDiscoveryDescriptor(
            String authDiscoveryUrl, SSOHttpClient configuredSsoClient) throws IOException {

        ResponseHandler<JSONObject> responseHandler = new ResponseHandler<JSONObject>() {
            @Override
            public JSONObject handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    throw new IOException(
                            MessageFormat
                                    .format(ERROR_RESPONSE_STATUS,
                                            authDiscoveryUrl,
                                            Integer.valueOf(status)));
                }

                // Parse the entity with JSON4J
                try {
                    return new JSONObject(response.getEntity().getContent());
                } catch (Exception e) {
                    throw new IOException(MessageFormat.format(
                            ERROR_RESPONSE_STATUS, authDiscoveryUrl,
                            Integer.valueOf(status)));
                }
            }
        };

        HttpGet request = new HttpGet(authDiscoveryUrl);
        return configuredSsoClient.getHttpClient().execute(request, responseHandler);
    }

    /**
     * Process a SPARQL query for JSA auth endpoints in the registry. Build a
     * JSONObject based on the SPARQL JSON result to populate and match
     * the expected JSON output.
     * 
     * @param registryUrl The JTS registry URL
     * @return A JSONObject that matches the processed JSA results.
     * @throws IOException If there's a problem parsing the response, or if
     *             there's a communications failure
     */
    private static JSONObject getAuthEndpointsFromRegistry(String registryUrl,
            SSOHttpClient configuredSsoClient) throws IOException {
        String sparqlEndpoint = parseEndpointUrlFromRegistry(registryUrl,
                NS_SYS + SPARQL_ENDPOINT, configuredSsoClient);

        ResponseHandler<JSONObject> responseHandler = new ResponseHandler<JSONObject>() {
            @Override
            public JSONObject handleResponse(HttpResponse response)
                    throws ClientProtocolException, IOException {
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    throw new IOException(
                            MessageFormat
                                    .format(ERROR_RESPONSE_STATUS,
                                            sparqlEndpoint,
                                            Integer.valueOf(status)));
                }

                // Parse the entity with JSON4J
                JSONObject json;
                try {
                    json = new JSONObject(response.getEntity().getContent());
                } catch (Exception e) {
                    throw new IOException(MessageFormat.format(
                            ERROR_INVALID_SPARQL_RESULTS, sparqlEndpoint));
                }
                JSONObject results;
                try {
                    results = (JSONObject) json.get(KEY_RESULTS);
                } catch (JSONException e) {
                    throw new IOException(MessageFormat.format(
                            ERROR_INVALID_SPARQL_RESULTS, sparqlEndpoint));
                }
                JSONArray bindings;
                try {
                    bindings = (JSONArray) results.get(KEY_BINDINGS);
                } catch (JSONException e) {
                    throw new IOException(MessageFormat.format(
                            ERROR_INVALID_SPARQL_RESULTS, sparqlEndpoint));
                }
                if (bindings == null) {
                    throw new IOException(MessageFormat.format(
                            ERROR_INVALID_SPARQL_RESULTS, sparqlEndpoint));
                }

                // JSON result is close enough, but it needs to massaged
                // to match the structure expected

                JSONObject descriptor = new JSONObject();
                JSONArray links = new JSONArray(bindings.size());

                try {
                    descriptor.put(KEY_LINKS, links);
                } catch (JSONException e) {
                    // TODO: Use the Jazz logging stuff
                    e.printStackTrace();
                }

                for (int i = 0; i < bindings.size(); i++) {
                    JSONObject binding = (JSONObject) bindings.get(i);

                    JSONObject predicate = null;
                    try {
                        predicate = (JSONObject) binding.get(VAR_PREDICATE);
                    } catch (JSONException e) {
                        // TODO: Use the Jazz logging stuff
                        e.printStackTrace();
                    }
                    JSONObject object = null;
                    try {
                        object = (JSONObject) binding.get(VAR_OBJECT);
                    } catch (JSONException e) {
                        // TODO: Use the Jazz logging stuff
                        e.printStackTrace();
                    }

                    String rel = null;
                    try {
                        rel = PROPERTY_MAP.get(predicate.get(
                                KEY_VALUE).toString());
                    } catch (JSONException e) {
                        // TODO: Use the Jazz logging stuff
                        e.printStackTrace();
                    }
                    String href = null;
                    try {
                        href = object.get(KEY_VALUE).toString();
                    } catch (JSONException e) {
                        // TODO: Use the Jazz logging stuff
                        e.printStackTrace();
                    }

                    JSONObject link = new JSONObject();
                    try {
                        link.put(KEY_REL, rel);
                    } catch (JSONException e) {
                        // TODO: Use the Jazz logging stuff
                        e.printStackTrace();
                    }
                    try {
                        link.put(KEY_HREF, href);
                    } catch (JSONException e) {
                        // TODO: Use the Jazz logging stuff
                        e.printStackTrace();
                    }

                    links.add(link);
                }
                return descriptor;
            }
        };

        HttpPost request = new HttpPost(sparqlEndpoint);
        StringEntity entity = new StringEntity(ENDPOINT_QUERY,
                HTTP.UTF_8);
        request.setEntity(entity);
        request.setHeader("Accept", CT_SPARQL_RESULTS_JSON); //$NON-NLS-1$
        request.setHeader(HTTP.CONTENT_TYPE, "application/sparql-query"); //$NON-NLS-1$
        return configuredSsoClient.getHttpClient().execute(request, responseHandler);
    }

    /**
     * @return Return the auth endpoint for the specified REL value or
     *         <code>null</code> if the endpoint doesn't exist.
     */
    public String getEndpoint(String rel) {
        if (rel == null || rel.length() == 0)
            throw new IllegalArgumentException(
                    "The rel argument must not be null or empty"); //$NON-NLS-1$

        return endpointMap.get(rel);
    }

    private static String trimTrailingSlash(String registryUrl) {
        if (registryUrl.endsWith("/")) { //$NON-NLS-1$
            registryUrl = registryUrl.substring(0, registryUrl.length() - 1);
        }
        return registryUrl;
    }

    private AuthEndpointUtil(JSONObject json) throws JSONException {
        JSONArray links = (JSONArray) json.get(KEY_LINKS);
        if (links == null) {
            // Have a valid response but no result
            throw new RuntimeException(ERROR_MISSING_LINKS);
        }
        this.endpointMap = new HashMap<String, String>(links.size());
        for (int i = 0; i < links.size(); i++) {
            JSONObject link = (JSONObject) links.get(i);
            String href = (String) link.get(KEY_HREF);
            String rel = (String) link.get(KEY_REL);
            if (href == null || rel == null) {
                throw new RuntimeException(ERROR_INVALID_LINK);
            }
            this.endpointMap.put(rel, href);
        }
    }

    private static final Map<String, String> PROPERTY_MAP = new HashMap<String, String>();
    static {
        PROPERTY_MAP.put(NS_SYS + "asAuthorizationEndpoint", REL_AUTHORIZE); //$NON-NLS-1$
        PROPERTY_MAP.put(NS_SYS + "asClientsEndpoint", REL_CLIENTS); //$NON-NLS-1$
        PROPERTY_MAP.put(NS_SYS + "asTokenEndpoint", REL_TOKEN); //$NON-NLS-1$
        PROPERTY_MAP.put(NS_SYS + "asTokenRevocationEndpoint", REL_TOKEN_REVOKE); //$NON-NLS-1$
        PROPERTY_MAP.put(NS_SYS + "asIntrospectionEndpoint", REL_INTROSPECTION); //$NON-NLS-1$
        PROPERTY_MAP.put(NS_SYS + "asSessionSigninEndpoint", REL_SESSION_SIGNIN); //$NON-NLS-1$
        PROPERTY_MAP.put(NS_SYS + "asSessionCoordinationEndpoint", //$NON-NLS-1$
                REL_SESSION_COORDINATION);
        PROPERTY_MAP.put(NS_SYS + "asCoverageMapEndpoint", REL_COVERAGEMAP); //$NON-NLS-1$
        PROPERTY_MAP.put(NS_SYS + "apxProxyEndpoint", REL_PROXY); //$NON-NLS-1$
    }

    private static final String ERROR_RESPONSE_STATUS = "Response from \"{0}\" was {1}"; //$NON-NLS-1$
    private static final String ERROR_MULTIPLE_ENDPOINTS = "Multiple \"{0}\" endpoints discovered while processing \"{1}\". Consider calling getEndpointsFromDiscoveryUrl instead with the exact discovery URL you wish to use."; //$NON-NLS-1$
    private static final String ERROR_MISSING_LINKS = "No endpoints discovered (missing 'links' info)"; //$NON-NLS-1$
    private static final String ERROR_INVALID_LINK = "Invalid link information for auth endpoint (missing 'href' or 'rel')"; //$NON-NLS-1$
    private static final String ERROR_INVALID_SPARQL_RESULTS = "Response from \"{0}\" was not valid SPARQL JSON results format"; //$NON-NLS-1$
    private static final String ERROR_INVALID_RDF_RESULTS = "Response from \"{0}\" was not formatted as RDF"; //$NON-NLS-1$

    private Map<String, String> endpointMap;
}
