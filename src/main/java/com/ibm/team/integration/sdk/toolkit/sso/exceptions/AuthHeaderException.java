/*
 * Checked exception holding only a message; the scheme, missing and unavailable exceptions extend
 * it.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class AuthHeaderException extends Exception {
    private static final long serialVersionUID = -4944502543458033028L;

    public AuthHeaderException(String message) {
        super(message);
    }
}
