/*
 * Calls must follow an order: configureEndpoints first, then initialize to fetch the coverage map
 * and one sign-in method to store a token (either order), and only then execute. execute checks
 * that the map exists and the URI is https unless debug is set, swaps the request for a proxy copy
 * when the map lacks its prefix, appends the X-Jazz-Session Authorization header, sends it through
 * the SSOHttpClientBase client and flags the ResponseWrapper as proxied or not. executeNoSSO skips
 * all of that state and sends the request as given.
 */
package com.ibm.team.integration.sdk.toolkit.sso.http.clients;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.ApacheHttpResponseAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.AccessTokenResponse;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.CoverageMap;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderInvalidCredentialsException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderResponseException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.UnsupportedHttpMethodException;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.CoverageMapHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.http.protocol.SessionTokenHttpUtil;
import com.ibm.team.integration.sdk.toolkit.sso.utilities.DatatypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONException;

/**
 * Stateful HTTP client that adds SSO session headers to requests and routes requests outside the coverage map through a proxy endpoint.
 */
public final class SSOHttpClient extends SSOHttpClientBase {

    /**
     * Set by either sign-in method; addSecurityHeader refuses to send while it is null.
     */
    private AccessTokenResponse accessToken = null;
    /**
     * Null until initialize succeeds; validateSSORequest throws IllegalStateException while it is
     * null.
     */
    private CoverageMap coverageMap = null;

    /**
     * Read only by signInWithBasic; signInWithAccessToken works without it.
     */
    private URI signInEndpointURI = null;
    private URI coverageMapEndpointURI = null;
    /**
     * Optional; only needed once a request URI falls outside the coverage map.
     */
    private URI proxyEndpointURI = null;

    /**
     * When true, validateSSORequest accepts request URIs whose scheme is not https.
     */
    private boolean debug = false;

    // Cannot instantiate directly.
    private SSOHttpClient() {
        super();
    }

    /**
     * Wraps a caller-supplied client, as HttpClientFactory.getInsecureSSOHttpClient does with the
     * client that tolerates self-signed certificates.
     */
    private SSOHttpClient(HttpClient client) {
        super(client);
    }

    /**
     * Instantiate SSO HTTP client wrapped about Apache HttpClient.
     * 
     * @return
     */
    public static SSOHttpClient getInstance() {
        return new SSOHttpClient();
    }

    /**
     * Instantiate SSO HTTP client wrapped about Apache HttpClient provided along.
     * 
     * @param httpClient
     * @return
     */
    public static SSOHttpClient getInstance(HttpClient httpClient) {
        return new SSOHttpClient(httpClient);
    }

    /**
     * Configure canonical set of endpoints.
     * 
     * @param signInEndpointURI
     * @param coverageMapEndpointURI
     */
    public void configureEndpoints(URI signInEndpointURI, URI coverageMapEndpointURI) {
        // Each URI is checked just before it is stored, so a null coverage map URI after a valid
        // sign-in URI still leaves the new sign-in URI in place.
        if (signInEndpointURI == null) {
            throw new IllegalArgumentException("SignIn Endpoint URI cannot be null value.");
        } else {
            this.signInEndpointURI = signInEndpointURI;
        }
        if (coverageMapEndpointURI == null) {
            throw new IllegalArgumentException("Coverage Map Endpoint URI cannot be null value.");
        } else {
            this.coverageMapEndpointURI = coverageMapEndpointURI;
        }
    }

    /**
     * Configure canonical set of endpoints.
     * 
     * @param signInEndpointURI
     * @param coverageMapEndpointURI
     * @param proxyEndpointURI
     */
    public void configureEndpoints(URI signInEndpointURI, URI coverageMapEndpointURI, URI proxyEndpointURI) {
        // The two-argument checks run first, so both canonical URIs are already stored even if the
        // proxy URI then fails its null check.
        configureEndpoints(signInEndpointURI, coverageMapEndpointURI);
        if (proxyEndpointURI == null) {
            throw new IllegalArgumentException("Proxy Endpoint URI cannot be null value.");
        } else {
            this.proxyEndpointURI = proxyEndpointURI;
        }
    }

    public void initialize() throws IllegalStateException, IOException, JSONException, URISyntaxException {
        // Only the coverage map URI is required here; sign-in and proxy URIs may still be unset.
        if (coverageMapEndpointURI == null) {
            throw new IllegalStateException("Coverage Map Endpoint URI cannot be null value.");
        }
        // Replaces any earlier map, so calling initialize again refetches it from the endpoint.
        coverageMap = fetchCoverageMap();
    }

    /**
     * Kick off process to fetch the coverage map using the configured coverage map endpoint.
     * 
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     * @throws URISyntaxException
     */
    private CoverageMap fetchCoverageMap() throws IllegalStateException, IOException, JSONException, URISyntaxException {
        HttpResponse response = CoverageMapHttpUtil.requestURIPrefixes(coverageMapEndpointURI, getHttpClient());
        // A null response from the coverage map request is reported as an IOException naming the
        // endpoint.
        if (response == null) {
            throw new IOException(MessageFormat.format("Unable to reach coverage map endpoint: {0}", coverageMapEndpointURI.toASCIIString()));
        }
        // Any status other than 200, including other 2xx codes, fails with HttpResponseException
        // carrying that status; the body is drained before throwing.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Return connection to pool.
            EntityUtils.consume(response.getEntity());
            throw new HttpResponseException(response.getStatusLine().getStatusCode(), MessageFormat.format("Unable to obtain coverage map at endpoint: {0}",
                    coverageMapEndpointURI.toASCIIString()));
        }
        // The body is parsed into the map before being drained, since draining first would leave
        // nothing to parse.
        CoverageMap coverageMap = DatatypeUtils.getCoverageMapObj(response);
        // Return connection to pool.
        EntityUtils.consume(response.getEntity());

        return coverageMap;
    }

    public void signInWithAccessToken(AccessTokenResponse accessToken) {
        // Stores an externally obtained token without any network call; both the object and its
        // token string must be non-null.
        if ((accessToken == null) || (accessToken.getAccessToken() == null)) {
            throw new IllegalArgumentException("AccessToken object and the token must not be null.");
        }
        this.accessToken = accessToken;
    }

    public void signInWithBasic(String username, String password) throws AuthHeaderResponseException, JSONException, IOException, AuthHeaderException {
        // Null username or password is sent as an empty string rather than rejected.
        HttpResponse response = SessionTokenHttpUtil.requestTokenForApplication(signInEndpointURI, username == null ? "" : username, password == null ? ""
                : password, getHttpClient());
        // A 401 becomes AuthHeaderInvalidCredentialsException with scheme Basic; any other non-200
        // status becomes AuthHeaderResponseException; both carry the response.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            throw new AuthHeaderInvalidCredentialsException("Unauthorized with invalid credentials. Unable to access sign-in endpoint.", "Basic", response);
        } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new AuthHeaderResponseException(MessageFormat.format("Unable to complete request to sign-in endpoint. Status: {0}", response
                    .getStatusLine().getStatusCode()), response);
        }

        SessionToken sessionTokenResponse = DatatypeUtils.getSessionTokenObj(response);
        // The token type must equal the Jazz session URN exactly; on a mismatch the previously
        // stored token is kept.
        if (!sessionTokenResponse.getTokenType().equals("urn:jazz:params:oauth:token-type:session")) {
            EntityUtils.consume(response.getEntity());
            throw new AuthHeaderException(MessageFormat.format("Unable to complete request access token type does not match: {0}",
                    "urn:jazz:params:oauth:token-type:session"));
        }
        // SessionToken is assignable to AccessTokenResponse, so addSecurityHeader later reads it
        // through getAccessToken.
        accessToken = sessionTokenResponse;

        // Return connection to pool.
        EntityUtils.consume(response.getEntity());
    }

    public void withCertificate(InputStream p12certificate) {
        throw new UnsupportedOperationException("Exchanging authentication certificate for Access Token is not supported at this time.");
    }

    public void withSPNEGO(InputStream kerberosTickets) {
        throw new UnsupportedOperationException("SPNEGO/Kerberos is not supported at this time.");
    }

    /**
     * Make a call only with the underlying Apache HTTP client. Not to be used unless there is something unique about the request scenario.
     * 
     * @param requestWrapper
     * @return
     * @throws ClientProtocolException
     * @throws ProtocolException
     * @throws IOException
     * @throws URISyntaxException
     * @throws UnsupportedHttpMethodException
     */
    public ResponseWrapper executeNoSSO(RequestWrapper requestWrapper) throws ClientProtocolException, ProtocolException, IOException, URISyntaxException,
            UnsupportedHttpMethodException {
        // Unlike execute, this path checks neither map nor token and adds no header, so it works
        // before initialize or sign-in.
        HttpRequest httpRequest = requestWrapper.getAdapter().getApacheHttpRequest();
        // Entity-enclosing requests get EntityEnclosingRequestWrapper so the body travels along;
        // others get Apache's plain RequestWrapper, giving the base execute an HttpUriRequest
        // either way.
        HttpUriRequest wrapper = ((httpRequest instanceof HttpEntityEnclosingRequest) ? new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) httpRequest)
                : new org.apache.http.impl.client.RequestWrapper(httpRequest));
        HttpResponse httpResponse = super.execute(wrapper);
        return ApacheHttpResponseAdapter.getInstance(httpResponse).getResponseWrapper();
    }

    /**
     * Initiate an SSO request, to be made with calculated and supplied security headers, and wrap Apache's response.
     * 
     * @param requestWrapper
     *            http request wrapper object
     * @return http response wrapper
     * @throws ClientProtocolException
     * @throws ProtocolException
     * @throws IOException
     * @throws URISyntaxException
     * @throws UnsupportedHttpMethodException
     */
    public ResponseWrapper execute(RequestWrapper requestWrapper) throws ClientProtocolException, ProtocolException, IOException, URISyntaxException,
            UnsupportedHttpMethodException {
        // Validate positioning for SSO call.
        validateSSORequest(requestWrapper);

        // The checks above run before anything is built, so an uninitialized client or a
        // plain-http URI outside debug mode fails without a network call.
        HttpRequest httpRequest = requestWrapper.getAdapter().getApacheHttpRequest();
        boolean proxied = false;

        // Determine if need to proxy SSO request.
        if (!coverageMap.hasPrefix(requestWrapper.getRequestURI())) {
            // Requests outside the coverage map need a proxy endpoint, otherwise
            // IllegalStateException is thrown here.
            validateSSOProxyRequest();
            httpRequest = constructProxyRequest(httpRequest);
            proxied = true;
        }

        // Added after any proxy rewrite so the header lands on the request actually sent;
        // addHeader appends rather than replacing an existing Authorization header.
        addSecurityHeader(httpRequest);

        HttpUriRequest wrapper = ((httpRequest instanceof HttpEntityEnclosingRequest) ? new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) httpRequest)
                : new org.apache.http.impl.client.RequestWrapper(httpRequest));
        HttpResponse httpResponse = super.execute(wrapper);
        ResponseWrapper result = ApacheHttpResponseAdapter.getInstance(httpResponse).getResponseWrapper();
        // Lets callers tell whether the reply came back through the proxy endpoint.
        result.setProxied(proxied);
        return result;
    }

    /* Getters */

    public boolean isDebug() {
        return debug;
    }

    /**
     * Affects only the https scheme check in validateSSORequest.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public AccessTokenResponse getAccessToken() {
        return accessToken;
    }

    public CoverageMap getCoverageMap() {
        return coverageMap;
    }

    /* Helper */

    private void validateSSORequest(RequestWrapper requestWrapper) {
        if (coverageMap == null) {
            throw new IllegalStateException(
                    "SSOHttpClient is not ready to make outbound calls. Ensure the coverage map endpoint is set and run the initialize method first.");
        }

        // A relative request URI has a null scheme, so with debug off this line throws
        // NullPointerException; the https comparison ignores case.
        if (!debug && !requestWrapper.getRequestURI().getScheme().equalsIgnoreCase("https")) {
            throw new IllegalArgumentException("SSO request must be made to a https protected resource.");
        }
    }

    private void validateSSOProxyRequest() {
        if (proxyEndpointURI == null) {
            throw new IllegalStateException("SSOHttpClient not ready to make outbound proxy calls. Configure proxyEndpoint first.");
        }
    }

    /**
     * Clone original request and redirect call to proxy host.
     * 
     * @param originalRequest
     * @return
     * @throws UnsupportedEncodingException
     * @throws URISyntaxException
     */
    private HttpRequest constructProxyRequest(HttpRequest originalRequest) throws UnsupportedEncodingException, URISyntaxException {
        // The copy keeps the original method, headers, params and entity object, so only the
        // target URI changes; the entity is shared, not duplicated.
        URI proxyRequestURI = constructProxyRequestURI(originalRequest);

        HttpRequest proxyRequest = null;
        // Entity-enclosing originals stay entity-enclosing so the body can be carried over below.
        if (originalRequest instanceof HttpEntityEnclosingRequest) {
            proxyRequest = new BasicHttpEntityEnclosingRequest(originalRequest.getRequestLine().getMethod(), proxyRequestURI.toASCIIString());
        } else {
            proxyRequest = new BasicHttpRequest(originalRequest.getRequestLine().getMethod(), proxyRequestURI.toASCIIString());
        }

        // Clone headers and parameters.
        proxyRequest.setHeaders(originalRequest.getAllHeaders());
        proxyRequest.setParams(originalRequest.getParams());

        if (originalRequest instanceof HttpEntityEnclosingRequest) {
            ((HttpEntityEnclosingRequest) proxyRequest).setEntity(((HttpEntityEnclosingRequest) originalRequest).getEntity());
        }

        return proxyRequest;
    }

    /**
     * Route intended uri path as URL parameter to proxy service.
     * 
     * @param originalRequest
     * @return
     * @throws URISyntaxException
     * @throws UnsupportedEncodingException
     */
    private URI constructProxyRequestURI(HttpRequest originalRequest) throws URISyntaxException, UnsupportedEncodingException {
        // The original request-line URI is URL-encoded as the single uri query parameter, e.g.
        // /x?a=1 becomes uri=%2Fx%3Fa%3D1.
        String uriQueryString = MessageFormat.format("{0}={1}", "uri", URLEncoder.encode(originalRequest.getRequestLine().getUri(),
                "UTF-8"));
        // Only scheme, host, port and path of the proxy endpoint are used; any query it had is
        // dropped in favour of the uri parameter.
        return URIUtils.createURI(proxyEndpointURI.getScheme(), proxyEndpointURI.getHost(), proxyEndpointURI.getPort(), proxyEndpointURI
                .getPath(), uriQueryString, null);
    }

    private void addSecurityHeader(HttpRequest httpRequest) {
        // Checked at send time, so configuration and initialize may run before or after sign-in.
        if (accessToken == null) {
            throw new IllegalStateException("SSOHttpClient not ready to make outbound calls. Initialize signIn method first.");
        }
        // The value is the X-Jazz-Session scheme then the token, e.g. token abc gives
        // X-Jazz-Session abc.
        httpRequest.addHeader("Authorization",
                MessageFormat.format("{0} {1}", "X-Jazz-Session", accessToken.getAccessToken()));
    }
}
