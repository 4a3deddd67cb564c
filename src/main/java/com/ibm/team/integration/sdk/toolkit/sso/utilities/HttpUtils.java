package com.ibm.team.integration.sdk.toolkit.sso.utilities;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.ResponseWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderDuplicateException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.AuthHeaderMissingException;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpUtils {

	/**
	 * check if the authorization header value is badly formatted or null.
	 * @param authHeaderValue
	 * @return true if the value is null or has no non-empty part after the scheme
	 * @throws AuthHeaderMissingException
	 */
	public static boolean isAuthHeaderValueMangled(String authHeaderValue) throws AuthHeaderMissingException {
		if (authHeaderValue != null){

			// split(" ") drops trailing empty strings, so "Bearer " gives one element and counts
			// as mangled. A double space ("Bearer  x") puts "" at index 1, which is also mangled.
			String[] authHeaderValueArr = authHeaderValue.split(" ");
			if (authHeaderValueArr == null) {
				throw new AuthHeaderMissingException(MessageFormat.format("Parsing the value of incoming request authorization header {0} resulted in null.", "WWW-Authenticate"));
			} else if (authHeaderValueArr.length < 2){
				return true;
			} else if (!authHeaderValueArr[1].equals(" ") && !authHeaderValueArr[1].equals("")){
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Verify whether a particular Authorization Scheme exists in the authHeaderMap
	 * @param authHeaderMap
	 * @param authScheme
	 * @return
	 */
	public static boolean hasAuthScheme (Map<String,String> authHeaderMap, String authScheme){
		if (authHeaderMap != null && authHeaderMap.size() > 0){
			// Keys are stored lower-cased by parseAuthHeaders, so the lookup is case-insensitive
			// on the scheme. authScheme must not be null.
			return (authHeaderMap.containsKey(authScheme.toLowerCase()));
		} else {
			return false;
		}
	}
	/**
	 * build the authorization header map keyed by lower-cased scheme
	 * @param authHeaderValues
	 * @return the map, or null if no header values were given
	 * @throws AuthHeaderDuplicateException 
	 */
	public static Map<String,String> parseAuthHeaders(List<String> authHeaderValues) throws AuthHeaderDuplicateException {
		// The map value is the whole header value, scheme included, keyed by the lower-cased first
		// word.
		Map<String,String> authHeaderMap = new HashMap<String,String>();
		if (authHeaderValues != null && authHeaderValues.size() > 0) {
			for (String authHeaderValue:authHeaderValues){
				if (authHeaderValue != null && !authHeaderValue.equals("")){
					String[] authHeaderValueArr = authHeaderValue.split(" ");
					if (authHeaderValueArr != null && authHeaderValueArr.length > 0){
						String authScheme = authHeaderValueArr[0].toLowerCase();
						// don't support duplicates of the same auth scheme type
						if (authHeaderMap.containsKey(authScheme)) {
							// Duplicates are detected case-insensitively: "Basic a" followed by
							// "BASIC b" throws here.
							throw new AuthHeaderDuplicateException(MessageFormat.format("Incoming request contained duplicate authorization scheme types {0}", authScheme), authScheme);
						// if all well store it
						} else {
							authHeaderMap.put(authScheme, authHeaderValue);
						}
					}
				}
			}
		}
		// Callers get null, not an empty map, when no non-empty header values were given.
		return authHeaderMap.size() == 0 ? null : authHeaderMap;
	}

	/**
	 * build the Basic Auth header value from user id and password
	 * @param userId
	 * @param password
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String generateBasicAuthHeaderValue(String userId, String password) throws UnsupportedEncodingException{
		// Example: userId "alice" and password "pw" give "alice:pw", which encodes to
		// "YWxpY2U6cHc=".
		String authValBase64 = Base64.encodeBase64String(MessageFormat.format("{0}:{1}", userId, password).getBytes("UTF-8"));
		// trim off CRLF if present
		if (authValBase64.endsWith("\r\n")){
			authValBase64 = authValBase64.substring(0, authValBase64.length()-2);
		}
		return HttpUtils.generateBasicAuthHeaderValue(authValBase64);
	}


	/**
	 * format the Authorization header for Basic Auth Scheme
	 * @param base64EncodedCreds
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String generateBasicAuthHeaderValue(String base64EncodedCreds) throws UnsupportedEncodingException{
		// Example: "YWxpY2U6cHc=" becomes "Basic YWxpY2U6cHc=".
		return MessageFormat.format("Basic {0}", base64EncodedCreds);
	}

	/**
	 * copy all headers of the wrapped request onto the http request
	 * @param request
	 * @param httpRequest
	 */
	public static void copyHeaders(RequestWrapper request, HttpRequest httpRequest){
		if (request.getHeaderGroup() != null && request.getHeaderGroup().getSize() > 0){
			for (String headerName:request.getHeaderNames()){
				List<String> headerValues = request.getHeaders(headerName);
				if (headerValues != null && headerValues.size() > 0) {
					for (String headerValue:headerValues){
						// addHeader keeps every value of a multi-valued header and leaves headers
						// already on the target in place.
						httpRequest.addHeader(headerName, headerValue);
					}
				}
			}
		}
	}

	/**
	 * copy all headers of the wrapped response onto the servlet response
	 * @param response
	 * @param httpResponse
	 */
	public static void copyHeaders(ResponseWrapper response, HttpServletResponse httpResponse){
		if (response.getHeaderGroup() != null && response.getHeaderGroup().getSize() > 0){
			for (String headerName:response.getHeaderNames()){
				List<String> headerValues = response.getHeaders(headerName);
				if (headerValues != null && headerValues.size() > 0) {
					for (String headerValue:headerValues){
						// addHeader keeps every value of a multi-valued header and leaves headers
						// already on the target in place.
						httpResponse.addHeader(headerName, headerValue);
					}
				}
			}
		}
	}

	/**
	 * get max-age from cache control header
	 * @param introspectionResponseFromThirdParty
	 * @return
	 */
	public static long getMaxAgeFromCacheControl (HttpResponse introspectionResponseFromThirdParty){
		// Returns 0 when the header or its max-age directive is absent. The cached entry then
		// expires at once.
		long maxAge = 0;
		if (introspectionResponseFromThirdParty.containsHeader("Cache-Control")){
			String cacheHeader = introspectionResponseFromThirdParty.getFirstHeader("Cache-Control").getValue();
			for (String maxAgeString : cacheHeader.split(",")){
				// "no-cache, max-age=300" and "max-age=300, private" both give 300.
				if (maxAgeString.trim().startsWith("max-age=")){
					// NumberFormatException propagates for a non-numeric value, including a space
					// after "=" as in "max-age= 300".
					maxAge = Long.parseLong(maxAgeString.split("=")[1]);
				}
			}
		}
		return maxAge;
	}

	/**
	 * build an http context whose cookie store holds the given cookies
	 * @param cookies
	 * @param cookieDomain
	 * @param cookiePath
	 * @return
	 */
	public static HttpContext getCookieHttpCtx(List<Cookie> cookies, String cookieDomain, String cookiePath){
		CookieStore cookieStore = new BasicCookieStore();
		HttpContext context = new BasicHttpContext();
		// A null list leaves the context without a cookie store. An empty list attaches an empty
		// store.
		if (cookies != null){
			for (Cookie cookie: cookies){
				// Only the name and value are taken from each input cookie; every cookie gets the
				// same domain and path.
				BasicClientCookie basicCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
				basicCookie.setDomain(cookieDomain);
				basicCookie.setPath(cookiePath);
				cookieStore.addCookie(basicCookie);
			}
			// This is the attribute name HttpClient reads its cookie store from.
			context.setAttribute("http.cookie-store", cookieStore);
		}
		return context;
	}
}
