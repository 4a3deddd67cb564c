/*
 * Checked exception that only forwards a message and an auth scheme name to
 * AuthHeaderSchemeException, with no response attached.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderForbiddenGroupsException extends AuthHeaderSchemeException {
    private static final long serialVersionUID = -1909720794545255588L;

    public AuthHeaderForbiddenGroupsException(String message, String authScheme) {
        super(message, authScheme);
    }
}
