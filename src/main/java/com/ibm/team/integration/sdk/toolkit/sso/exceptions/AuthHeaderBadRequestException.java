/*
 * Checked exception that only forwards a message and an auth scheme name to
 * AuthHeaderSchemeException, without a response.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderBadRequestException extends AuthHeaderSchemeException {
    private static final long serialVersionUID = 6127564816847600754L;

    public AuthHeaderBadRequestException(String message, String authScheme) {
        super(message, authScheme);
    }
}
