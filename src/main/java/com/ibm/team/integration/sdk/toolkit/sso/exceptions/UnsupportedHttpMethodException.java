/*
 * Checked exception holding a message; both SSOHttpClient execute methods declare it in their
 * throws clauses.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

public class UnsupportedHttpMethodException extends Exception {
    private static final long serialVersionUID = 6473929222351251077L;

    public UnsupportedHttpMethodException(String message) {
        super(message);
    }
}
