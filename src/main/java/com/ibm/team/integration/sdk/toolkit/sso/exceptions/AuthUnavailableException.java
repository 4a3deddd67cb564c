/*
 * Checked exception with only a message, a direct AuthHeaderException subtype adding nothing
 * further.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthUnavailableException extends AuthHeaderException {
    private static final long serialVersionUID = -349128373186028011L;

    public AuthUnavailableException(String message) {
        super(message);
    }
}
