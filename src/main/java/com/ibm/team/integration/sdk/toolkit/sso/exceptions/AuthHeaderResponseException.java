/*
 * Checked exception carrying a message plus the failed Apache HttpResponse, converted at
 * construction into a ResponseWrapper; SSOHttpClient.signInWithBasic throws it for sign-in replies
 * other than 200 or 401.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.ApacheHttpResponseAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;

import org.apache.http.HttpResponse;

public class AuthHeaderResponseException extends Exception {
    private static final long serialVersionUID = -3221931654390236803L;

    /**
     * Stays null when the adapter conversion fails, because that failure is only printed and never
     * rethrown.
     */
    private ResponseWrapper responseWrapper = null;

    public AuthHeaderResponseException(String message, HttpResponse response) {
        super(message);
        try {
            responseWrapper = ApacheHttpResponseAdapter.getInstance(response).getResponseWrapper();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ResponseWrapper getResponseWrapper() {
        return responseWrapper;
    }
}
