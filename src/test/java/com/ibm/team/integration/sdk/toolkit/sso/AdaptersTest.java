/*
 * Exercises the request and response adapters in both directions. The first test sends real HTTP
 * requests through Fixture.send to the test application and checks what its servlets echo back.
 * The second converts Apache requests to the toolkit's RequestWrapper and back again, and checks
 * that methods outside the supported set are refused.
 */
package com.ibm.team.integration.sdk.toolkit.sso;

import static com.ibm.team.integration.sdk.toolkit.sso.Fixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.sdk.toolkit.sso.adapters.ApacheHttpRequestAdapter;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.EntityEnclosingRequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.HttpMethodsEnum;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.RequestWrapper;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.UnsupportedHttpMethodException;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/** Job 16: the adapters' own branches; jobs 1-11 carry the rest. */
public class AdaptersTest {

	@Test
	public void servletRequestWithABodyAndTheRecordedServletResponse() throws Exception {
		// The query keeps an encoded space, and the Authorization header uses a session scheme
		// rather than Bearer or Basic.
		HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(Fixture.target() + "/adapt?x=1&y=a%20b"))
				.POST(HttpRequest.BodyPublishers.ofString("hello")).header("Authorization", "X-Jazz-Session t"));
		// The expected text pins the method, the query still percent-encoded, the Authorization
		// value, the body, and the headers recorded on the response.
		assertEquals("POST /adapt?x=1&y=a%20b|auth=X-Jazz-Session t|body=hello|recorded=[one, two]onetrue[new]", response.body());
		// Two values of the same header must arrive as two separate values, in order.
		assertEquals(Arrays.asList("one", "two"), response.headers().allValues("X-Echo"));

		HttpResponse<String> unknown = send(HttpRequest.newBuilder(URI.create(Fixture.target() + "/adapt"))
				.method("PROPFIND", HttpRequest.BodyPublishers.noBody()));
		// An unsupported method must become a 501 whose body names the exception.
		assertEquals(501, unknown.statusCode());
		assertTrue(unknown.body(), unknown.body().contains("UnsupportedHttpMethodException"));

		HttpResponse<String> large = send(HttpRequest.newBuilder(URI.create(Fixture.target() + "/large")));
		// 100000 characters checks that a large body is copied through whole, not cut short.
		assertEquals(100000, large.body().length());
		assertEquals("application/octet-stream", large.headers().firstValue("Content-Type").orElse(null));
	}

	@Test
	public void apacheRequestToRequestWrapperAndBack() throws Exception {
		BasicHttpEntityEnclosingRequest put = new BasicHttpEntityEnclosingRequest("PUT", "http://app.test/items/1");
		// The four UTF-8 bytes of "body" give the content length of 4 asserted below.
		put.setEntity(new StringEntity("body", "UTF-8"));
		put.addHeader("X-One", "1");
		RequestWrapper wrapper = ApacheHttpRequestAdapter.getInstance(put).getRequestWrapper();
		assertEquals(HttpMethodsEnum.PUT, wrapper.getHttpMethod());
		// The lowercase name finds "X-One", so header lookup ignores case.
		assertEquals("1", wrapper.getFirstHeader("x-one"));
		assertEquals(4, ((EntityEnclosingRequestWrapper) wrapper).getEntity().getContentLength());

		org.apache.http.HttpRequest back = wrapper.getAdapter().getApacheHttpRequest();
		// The round trip must keep the method, the absolute URI and HTTP/1.1.
		assertEquals("PUT http://app.test/items/1 HTTP/1.1", back.getRequestLine().toString());
		assertEquals("1", back.getFirstHeader("X-One").getValue());
		assertEquals("body", EntityUtils.toString(((HttpEntityEnclosingRequest) back).getEntity()));

		org.apache.http.HttpRequest get = ApacheHttpRequestAdapter.getInstance(new BasicHttpRequest("GET", "http://app.test/x"))
				.getRequestWrapper().getAdapter().getApacheHttpRequest();
		// A GET must come back as a request without an entity.
		assertTrue(!(get instanceof HttpEntityEnclosingRequest));
		try {
			// The exception may come from either call in the chain; reaching fail means PROPFIND
			// was accepted.
			ApacheHttpRequestAdapter.getInstance(new BasicHttpRequest("PROPFIND", "http://app.test/x")).getRequestWrapper();
			fail("unknown method accepted");
		} catch (UnsupportedHttpMethodException e) {
			// expected
		}
	}
}
