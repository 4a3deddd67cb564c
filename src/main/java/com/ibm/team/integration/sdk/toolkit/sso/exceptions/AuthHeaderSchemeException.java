/*
 * Checked exception that records which authentication scheme failed and, when built with an
 * HttpResponse, a ResponseWrapper converted from it; the scheme-tagged exceptions in this package
 * extend it and just forward their arguments.
 */
package com.ibm.team.integration.sdk.toolkit.sso.exceptions;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.ApacheHttpResponseAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;

import org.apache.http.HttpResponse;

public class AuthHeaderSchemeException extends AuthHeaderException {
    private static final long serialVersionUID = 5266016115277289966L;

    private String authScheme = null;
    /**
     * Null unless the three-argument constructor ran and the adapter conversion succeeded; a
     * conversion failure is printed and swallowed so the exception is still built.
     */
    private ResponseWrapper responseWrapper = null;

    public AuthHeaderSchemeException(String message, String authScheme) {
        super(message);
        this.authScheme = authScheme;
    }

    public AuthHeaderSchemeException(String message, String authScheme, HttpResponse response) {
        super(message);
        this.authScheme = authScheme;
        try {
            responseWrapper = ApacheHttpResponseAdapter.getInstance(response).getResponseWrapper();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAuthScheme() {
        return authScheme;
    }

    public ResponseWrapper getResponseWrapper() {
        return responseWrapper;
    }
}
