package com.ibm.team.integration.sdk.toolkit.sso.http.clients;

import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Factory class to produce http clients.
 * 
 * The caller can configure full SSO support for clients by using {@link SSOHttpClient} for the requests or requests can be made by the caller without SSO
 * support with {@link DefaultHttpClient}. Both clients are based on Apache HTTP.
 */
public class HttpClientFactory {

    /**
     * This is a vanilla {@link HttpClient} intended to make Http calls without the SSO support of {@link SSOHttpClient}.
     * 
     * It is suitable for applications which need http client support without the need of full SSO client support. This client makes no attempt to wrap http
     * requests in SSO security headers.
     * 
     * @return vanilla {@link HttpClient}
     */
    public static HttpClient getDefaultHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * This is a barebone {@link HttpClient} intended to make Http calls without the SSO support of {@link SSOHttpClient}. It additionally is capable of
     * accepting self-signed SSL certificates.
     * 
     * It is suitable for applications which need http client support without the need of full SSO client support. This client makes no attempt to wrap http
     * requests in SSO security headers.
     * 
     * @return barebone {@link HttpClient} that tolerates self-signed certificates
     * @throws SSLHttpClientInitException
     */
    public static HttpClient getInsecureHttpClient() throws SSLHttpClientInitException {
        return new EasySSLClient().getClient();
    }

    /**
     * This is a {@link SSOHttpClient}. It is a stateful http client used to make HTTP calls with embedded SSO security support, taking request wrapper
     * inputs and producing response wrapper outputs.
     * 
     * This SSO http client must be initialized after constructing and configuring the required endpoints for SSO support. It can also be fed an access token
     * that was obtained independent of this class.
     * 
     * @return {@link SSOHttpClient} a full featured SSO client
     */
    public static SSOHttpClient getSSOHttpClient() throws SSLHttpClientInitException {
        return SSOHttpClient.getInstance();
    }

    /**
     * This is a {@link SSOHttpClient}. It is a stateful http client used to make HTTP calls with embedded SSO security support, taking request wrapper
     * inputs and producing response wrapper outputs.
     * 
     * This SSO http client must be initialized after constructing and configuring the required endpoints for SSO support. It can also be fed an access token
     * that was obtained independent of this class.
     * 
     * The intention of this method of constructing a {@link SSOHttpClient} is to be used in testing environments with SSO protected endpoints which do not
     * have signed SSL certificates as this will configure the out-going HTTP client to tolerate self-signed certificates.
     * 
     * @return {@link SSOHttpClient} a full featured SSO client that tolerates self-signed certificates
     */
    public static SSOHttpClient getInsecureSSOHttpClient() throws SSLHttpClientInitException {
        return SSOHttpClient.getInstance(getInsecureHttpClient());
    }
}
