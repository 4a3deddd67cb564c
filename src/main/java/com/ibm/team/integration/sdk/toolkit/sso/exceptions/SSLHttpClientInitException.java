/*
 * Checked exception with an optional message; HttpClientFactory declares it on each of its methods
 * that build the self-signed-tolerant client.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class SSLHttpClientInitException extends Exception {
    private static final long serialVersionUID = 5226083990079119277L;

    public SSLHttpClientInitException() {
        super();
    }

    public SSLHttpClientInitException(String message) {
        super(message);
    }
}
