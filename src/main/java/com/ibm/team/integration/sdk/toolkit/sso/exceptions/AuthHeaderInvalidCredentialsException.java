/*
 * Scheme-tagged checked exception; SSOHttpClient.signInWithBasic throws it with scheme "Basic" and
 * the 401 response, which the parent turns into a ResponseWrapper.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

import org.apache.http.HttpResponse;

public class AuthHeaderInvalidCredentialsException extends AuthHeaderSchemeException {
    private static final long serialVersionUID = -8925993118920728989L;

    public AuthHeaderInvalidCredentialsException(String message, String authScheme) {
        super(message, authScheme);
    }

    public AuthHeaderInvalidCredentialsException(String message, String authScheme, HttpResponse response) {
        super(message, authScheme, response);
    }
}
