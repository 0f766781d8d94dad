package com.garteren.navigation.sdk;

import static org.junit.Assert.assertEquals;

import com.garteren.navigation.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTTP back-ends the engine calls through HTTPJNI: an error status of the server is a failed
 * request, as with HttpURLConnectionImpl, and its body is not handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPBackendTest {

	@Test
	public void anErrorStatusIsReportedAsAFailure() {
		String missing = TestServer.start().getDownloadServerUrl() + "no_such_service";
		String[] headers = {};
		int failed = HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
		assertEquals(failed, HTTPOkHttp3Impl.getHttp(missing, headers, 0, 0, 0, 0));
		assertEquals(failed, HTTPOkHttp3Impl.postHttp(missing, headers, "{}", 0, 0, 0, 0));
		assertEquals(failed, HTTPApacheImpl.getHttp(missing, headers, 0, 0, 0, 0));
		assertEquals(failed, HTTPApacheImpl.postHttp(missing, headers, "{}", 0, 0, 0, 0));
	}
}
