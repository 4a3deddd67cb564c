/*
 * Checked exception that only forwards a message and an auth scheme name to
 * AuthHeaderSchemeException, with no response attached.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderForbiddenScopeException extends AuthHeaderSchemeException {
    private static final long serialVersionUID = -5744941704844905464L;

    public AuthHeaderForbiddenScopeException(String message, String authScheme) {
        super(message, authScheme);
    }
}
