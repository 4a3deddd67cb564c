/*
 * Checked exception with only a message, a direct AuthHeaderException subtype adding nothing
 * further.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderMissingException extends AuthHeaderException {
    private static final long serialVersionUID = -1857564625572153873L;

    public AuthHeaderMissingException(String message) {
        super(message);
    }
}
