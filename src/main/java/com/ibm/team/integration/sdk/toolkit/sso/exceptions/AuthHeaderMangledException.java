/*
 * Checked exception that only forwards a message and an auth scheme name to
 * AuthHeaderSchemeException, without a response.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderMangledException extends AuthHeaderSchemeException {
    private static final long serialVersionUID = 2575823905339708948L;

    public AuthHeaderMangledException(String message, String authScheme) {
        super(message, authScheme);
    }
}
