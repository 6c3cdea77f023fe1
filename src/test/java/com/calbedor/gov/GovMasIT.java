package com.calbedor.gov;

import static org.junit.Assert.assertEquals;

import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Video links of the editor centre (gov_mas, MasServiceProvider): the upload and form addresses and the connect,
 * download and delete addresses for the video ids and documents of the request, from mas.properties.
 */
public class GovMasIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	/** The answer: the address itself (a text result is written as it is). */
	private static String data(String _sMethod, String... _params) throws Exception {
		// The raw body is returned without JSON parsing, because a text result is written as it
		// is.
		return GovTestSupport.call(s_oRunner, s_sCookie, "gov_mas", _sMethod, _params);
	}

	@Test
	public void videoAddressesAreMadeForTheRequest() throws Exception {
		assertEquals("http://127.0.0.1:8081/mas/upload", data("getUploadVideoURL"));
		assertEquals("http://127.0.0.1:8081/mas/form", data("getFormURL"));
		// The comma-separated ids are passed on unchanged as videoIds.
		assertEquals("http://127.0.0.1:8081/mas/connect?videoIds=7,8&docId=12345", data("connectVideoToWCM", "videoId", "7,8", "docId", "12345"));
		assertEquals("http://127.0.0.1:8081/mas/download?videoIds=9", data("getDownLoadVideoURL", "videoId", "9"));
		// A docId that is not a number ("x") comes back as docId=0.
		assertEquals("http://127.0.0.1:8081/mas/delete?docId=0", data("getDeleteVideoURL", "docId", "x"));
	}
}
