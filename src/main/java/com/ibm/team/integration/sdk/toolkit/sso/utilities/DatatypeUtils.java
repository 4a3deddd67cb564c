package com.ibm.team.integration.sdk.toolkit.sso.utilities;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.BearerToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.CoverageMap;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.IntrospectionTokenResponse;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DatatypeUtils {

    /**
     * @param response
     *            the http response from the /session-signin request. The
     *            response returns the access_token, token_type, refresh_token,
     *            jazz_subject and jazz_groups as json.
     */
    public static SessionToken getSessionTokenObj(final HttpResponse response) throws JSONException, IOException {
        if (response == null)
            throw new IOException("Unable to parse for SessionToken object because response is null."); //$NON-NLS-1$

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Releases the connection, so the caller's client can send its next request.
            EntityUtils.consume(response.getEntity());
            throw new HttpResponseException(response.getStatusLine()
                    .getStatusCode(),
                    "Request for Session Token unsuccessful."); //$NON-NLS-1$
        }
        JSONObject sessionTokenJSON = new JSONObject(response.getEntity()
                .getContent());
        return parseSessionTokenJSON(sessionTokenJSON);
    }

    /**
     * @param SessionTokenJSON
     *            the JSON object for the token_type, access_token,
     *            jazz_subject, refresh_token, groups. If these keys are present
     *            in the JSON object, then the relative token will be extracted
     *            and set in the SessionToken object. This object is returned
     *            from this method.
     */
    private static SessionToken parseSessionTokenJSON(
            JSONObject SessionTokenJSON) throws JSONException {
        SessionToken st = new SessionToken();
        if (SessionTokenJSON.containsKey("token_type")) //$NON-NLS-1$
            st.setTokenType(SessionTokenJSON.getString("token_type")); //$NON-NLS-1$
        if (SessionTokenJSON.containsKey("access_token")) //$NON-NLS-1$
            st.setAccessToken(SessionTokenJSON.getString("access_token")); //$NON-NLS-1$
        if (SessionTokenJSON.containsKey("jazz_subject")) //$NON-NLS-1$
            st.setUserPrincipal(SessionTokenJSON.getString("jazz_subject")); //$NON-NLS-1$
        if (SessionTokenJSON.containsKey("refresh_token")) //$NON-NLS-1$
            st.setRefreshToken(SessionTokenJSON.getString("refresh_token")); //$NON-NLS-1$
        if (SessionTokenJSON.containsKey("jazz_groups")) //$NON-NLS-1$
            st.setGroups(parseGroupOrScopes(SessionTokenJSON
                    .getString("jazz_groups"))); //$NON-NLS-1$
        return st;
    }

    /**
     * @param response
     *            the http response from the /token BearerToken request. The
     *            response returns the token_type, access_token, sub,
     *            refresh_token, scope and expires_in as json.
     */
    public static BearerToken getBearerTokenObj(final HttpResponse response) throws JSONException, IOException {
        if (response == null)
            throw new IOException("Unable to parse for Bearer Token object because response is null."); //$NON-NLS-1$

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpResponseException(response.getStatusLine()
                    .getStatusCode(), "Request for Bearer Token unsuccessful."); //$NON-NLS-1$
        }
        JSONObject bearerTokenJSON = new JSONObject(response.getEntity()
                .getContent());
        return parseBearerTokenJSON(bearerTokenJSON);
    }

    /**
     * @param BearerTokenJSON
     *            the JSON object for the token_type, access_token, sub,
     *            refresh_token, scope, and expires_in. If these keys are
     *            present in the JSON object, then the relative token will be
     *            extracted and set in the BearerToken object. This object is
     *            returned from this method.
     */
    private static BearerToken parseBearerTokenJSON(JSONObject BearerTokenJSON) throws JSONException {
        BearerToken bt = new BearerToken();
        if (BearerTokenJSON.containsKey("token_type")) //$NON-NLS-1$
            bt.setTokenType(BearerTokenJSON.getString("token_type")); //$NON-NLS-1$
        if (BearerTokenJSON.containsKey("access_token")) //$NON-NLS-1$
            bt.setAccessToken(BearerTokenJSON.getString("access_token")); //$NON-NLS-1$
        if (BearerTokenJSON.containsKey("sub")) //$NON-NLS-1$
            bt.setUserPrincipal(BearerTokenJSON.getString("sub")); //$NON-NLS-1$
        if (BearerTokenJSON.containsKey("refresh_token")) //$NON-NLS-1$
            bt.setRefreshToken(BearerTokenJSON.getString("refresh_token")); //$NON-NLS-1$
        if (BearerTokenJSON.containsKey("scope")) //$NON-NLS-1$
            bt.setScope(parseGroupOrScopes(BearerTokenJSON.getString("scope"))); //$NON-NLS-1$
        if (BearerTokenJSON.containsKey("expires_in")) //$NON-NLS-1$
            bt.setExpiresIn(BearerTokenJSON.getString("expires_in")); //$NON-NLS-1$

        return bt;
    }

    /**
     * @param response
     *            the http response from the /coveragemap request. The response
     *            returns a list of coverage map URIs as json.
     * @return returns a CoverageMap object containing a list of coverage map
     *         uris.
     */
    public static CoverageMap getCoverageMapObj(final HttpResponse response)
            throws IOException, IllegalStateException, JSONException,
            URISyntaxException {
        if (response == null)
            throw new IOException(
                    "Unable to parse for CoverageMap object because response is null."); //$NON-NLS-1$
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpResponseException(response.getStatusLine()
                    .getStatusCode(),
                    "Request for Coverage Map unsuccessful."); //$NON-NLS-1$
        }

        JSONArray coverageMapJSONArr = new JSONArray(response.getEntity()
                .getContent());
        List<URI> coverageMapURIs = new ArrayList<URI>();
        if (coverageMapJSONArr != null && coverageMapJSONArr.size() > 0) {
            for (int i = 0; i < coverageMapJSONArr.size(); i++) {
                coverageMapURIs.add(new URI(coverageMapJSONArr.getString(i)));
            }
        }
        return new CoverageMap(coverageMapURIs);
    }

    /**
     * @param response
     *            the http response from the /introspection request. The
     *            response returns attributes of whether or not the token was
     *            validated as json.
     */
    public static IntrospectionTokenResponse getIntrospectionTokenResponse(final HttpResponse response) throws JSONException, IOException {
        if (response == null)
            throw new IOException("Unable to parse for Introspection Token Response object because response is null."); //$NON-NLS-1$
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpResponseException(response.getStatusLine()
                    .getStatusCode(),
                    "Request for Introspection Token validation unsuccessful."); //$NON-NLS-1$
        }
        JSONObject introspectionTokenJSON = new JSONObject(response.getEntity()
                .getContent());
        return parseIntrospectionTokenResponse(introspectionTokenJSON);
    }

    /**
     * @param introspectionTokenJSON
     *            the JSON object for the valid, token_type, jazz_groups, sub,
     *            and scope. If these keys are present in the JSON object, then
     *            the relative token will be extracted and set in the
     *            IntrospectionTokenResponse object. This object is returned
     *            from this method.
     */
    private static IntrospectionTokenResponse parseIntrospectionTokenResponse(
            JSONObject introspectionTokenJSON) throws JSONException {
        IntrospectionTokenResponse introTokenResp = new IntrospectionTokenResponse();
        if (introspectionTokenJSON.containsKey("token_type")) //$NON-NLS-1$
            introTokenResp.setTokenType(introspectionTokenJSON
                    .getString("token_type")); //$NON-NLS-1$
        if (introspectionTokenJSON.containsKey("valid")) //$NON-NLS-1$
            introTokenResp.setValid(introspectionTokenJSON.getBoolean("valid")); //$NON-NLS-1$
        if (introspectionTokenJSON.containsKey("jazz_groups")) //$NON-NLS-1$
            introTokenResp.setGroups(parseGroupOrScopes(introspectionTokenJSON
                    .getString("jazz_groups"))); //$NON-NLS-1$
        if (introspectionTokenJSON.containsKey("sub")) //$NON-NLS-1$
            introTokenResp.setUserPrincipal(introspectionTokenJSON
                    .getString("sub")); //$NON-NLS-1$
        if (introspectionTokenJSON.containsKey("scope")) //$NON-NLS-1$
            introTokenResp.setScope(parseGroupOrScopes(introspectionTokenJSON
                    .getString("scope"))); //$NON-NLS-1$
        return introTokenResp;
    }

    /**
     * @param values -
     *            a string that contains values (either a group or a scope)
     */
    private static Set<String> parseGroupOrScopes(String values) {
        Set<String> valueSet = new HashSet<String>();
        if (values == null)
            return valueSet;

        String[] valuesArr = values.split(" "); //$NON-NLS-1$
        valueSet.addAll(Arrays.asList(valuesArr));
        return valueSet;
    }

}
