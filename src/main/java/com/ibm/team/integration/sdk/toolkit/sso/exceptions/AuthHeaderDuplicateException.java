/*
 * Checked exception that only forwards a message and an auth scheme name to
 * AuthHeaderSchemeException, without a response.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderDuplicateException extends AuthHeaderSchemeException {
    private static final long serialVersionUID = 8547989219068662662L;

    public AuthHeaderDuplicateException(String message, String authScheme) {
        super(message, authScheme);
    }
}
