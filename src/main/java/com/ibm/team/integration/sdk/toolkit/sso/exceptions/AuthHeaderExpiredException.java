/*
 * Checked exception that only forwards a message and an auth scheme name to
 * AuthHeaderSchemeException, without a response.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderExpiredException extends AuthHeaderSchemeException {
    private static final long serialVersionUID = -8905810178085488055L;

    public AuthHeaderExpiredException(String message, String authScheme) {
        super(message, authScheme);
    }
}
