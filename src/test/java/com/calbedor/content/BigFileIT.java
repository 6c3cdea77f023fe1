package com.calbedor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.web.WebAppRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A big file through wcm6_bigfile: the upload started, its part sent and checked, the file kept under the
 * big-files folder (ini key BF, a temporary folder here; FILE_UPLOAD_ALLOW_SUFFIX the names allowed), listed and
 * deleted; a part of the size startUpload answers (512 KB) sent form-encoded is taken (Jetty's form limit, jetty-web.xml).
 */
public class BigFileIT {
	static final String PREFIX = "csvcbig_";

	private static ContentCalls s_oCalls;

	private static File s_fIni;

	private static byte[] s_pIni;

	private static Path s_oDir;

	@BeforeClass
	public static void start() throws Exception {
		// The ini's bytes are kept so stop writes back exactly the file found, whatever the tests
		// did.
		s_fIni = new File(ConfigConstants.DIR_APPROOT, ConfigConstants.INI_FILENAME);
		s_pIni = Files.readAllBytes(s_fIni.toPath());
		s_oDir = Files.createTempDirectory(PREFIX);
		// ISO_8859_1 maps every byte to one char and back, so the old content is rewritten byte
		// for byte with BF and FILE_UPLOAD_ALLOW_SUFFIX appended.
		Files.write(s_fIni.toPath(), (new String(s_pIni, StandardCharsets.ISO_8859_1) + "\nBF=" + s_oDir + "\nFILE_UPLOAD_ALLOW_SUFFIX=txt\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		s_oCalls = new ContentCalls();
		// Rows left by an earlier run are removed.
		ContentCalls.update("delete from XWCMBIGFILE where ORIGINALNAME like ?", PREFIX + "%");
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (s_oCalls != null) {
				ContentCalls.update("delete from XWCMBIGFILE where ORIGINALNAME like ?", PREFIX + "%");
				s_oCalls.stop();
			}
		} finally {
			Files.write(s_fIni.toPath(), s_pIni);
			try (Stream<Path> paths = Files.walk(s_oDir)) {
				// Reverse order deletes files and sub-folders before the folder holding them, as
				// File.delete does not remove a non-empty folder.
				paths.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static String md5(byte[] _data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(_data))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static long filesHolding(String _sContent) throws Exception {
		try (Stream<Path> paths = Files.walk(s_oDir)) {
			// Files are matched by content, since the server picks their names and places. A file
			// that cannot be read counts as no match.
			return paths.filter(Files::isRegularFile).filter(p -> {
				try {
					return new String(Files.readAllBytes(p), StandardCharsets.UTF_8).equals(_sContent);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void bigFileIsUploadedKeptListedAndDeleted() throws Exception {
		String sContent = "the content of a big file " + System.nanoTime();
		byte[] pData = sContent.getBytes(StandardCharsets.UTF_8);
		String sName = PREFIX + "one.txt";

		// a name the settings do not allow is refused
		String sBody = s_oCalls.call("wcm6_bigfile", "startUpload", "filename", PREFIX + "one.exe", "fileSize", "10", "fileDigest", "x");
		// flag:0 is the refusal. The .exe name is not in FILE_UPLOAD_ALLOW_SUFFIX=txt.
		assertTrue(sBody, sBody.startsWith("{flag:0"));
		sBody = s_oCalls.call("wcm6_bigfile", "startUpload", "filename", sName, "fileSize", String.valueOf(pData.length), "fileDigest", md5(pData));
		// A file this small is one part, and part 1 is the one asked for next.
		assertTrue(sBody, sBody.startsWith("{flag:1") && sBody.contains("'partIndex':'1'") && sBody.contains("'totalPartCount':'1'"));
		// a part whose digest does not match is not written and is asked for again
		sBody = s_oCalls.call("wcm6_bigfile", "upload", "filename", sName, "partIndex", "1", "partDigest", md5(new byte[] { 1 }), "data",
				Base64.getEncoder().encodeToString(pData));
		assertTrue(sBody, sBody.startsWith("{flag:1") && sBody.contains("'partIndex':'1'"));
		assertEquals(0, filesHolding(sContent));
		sBody = s_oCalls.call("wcm6_bigfile", "upload", "filename", sName, "partIndex", "1", "partDigest", md5(pData), "data",
				Base64.getEncoder().encodeToString(pData));
		// partIndex 2 is past the only part, so the upload is complete.
		assertTrue(sBody, sBody.startsWith("{flag:1") && sBody.contains("'partIndex':'2'"));
		assertEquals(1, filesHolding(sContent));

		// kept: a row, the file moved to its place
		int nId = ContentCalls.id(s_oCalls.call("wcm6_bigfile", "save", "ObjectId", "0", "ORIGINALNAME", sName, "TOPDIR", "csvc", "SUBDIR", "a",
				"FILEDESC", "one file"));
		assertEquals(1, ContentCalls.count("select count(*) from XWCMBIGFILE where BIGFILEID=? and ORIGINALNAME=? and TOPDIR='csvc'", nId, sName));
		// Still one copy after save: the file was moved, not copied.
		assertEquals(1, filesHolding(sContent));
		assertTrue(Files.isDirectory(s_oDir.resolve("csvc").resolve("a")));
		sBody = s_oCalls.call("wcm6_bigfile", "query", "TOPDIR", "csvc", "SUBDIR", "a");
		assertTrue(sBody, sBody.contains(sName));

		s_oCalls.call("wcm6_bigfile", "delete", "ObjectId", String.valueOf(nId), "ObjectIds", String.valueOf(nId));
		assertEquals(0, ContentCalls.count("select count(*) from XWCMBIGFILE where BIGFILEID=?", nId));
		assertFalse(filesHolding(sContent) > 0);
	}

	@Test
	public void aNameWithAnApostropheStaysOneStringOfTheAnswer() throws Exception {
		String sBody = s_oCalls.call("wcm6_bigfile", "startUpload", "filename", PREFIX + "o'brien.txt", "fileSize", "3", "fileDigest", "x");
		// The apostrophe comes back escaped with a backslash inside the single-quoted value.
		assertTrue(sBody, sBody.contains("'filename':'" + PREFIX + "o\\'brien.txt'"));
	}

	@Test
	public void partOf512KBIsTakenFormEncoded() throws Exception {
		StringBuilder sb = new StringBuilder();
		// The loop runs until at least 512 KB is built and the result is then cut to 524,288
		// chars. All are ASCII, so 524,288 bytes.
		while (sb.length() < 512 * 1024)
			sb.append("a part of 512 KB sent form-encoded ").append(System.nanoTime()).append('\n');
		String sContent = sb.substring(0, 512 * 1024);
		byte[] pData = sContent.getBytes(StandardCharsets.UTF_8);
		String sName = PREFIX + "two.txt";
		String sBody = s_oCalls.call("wcm6_bigfile", "startUpload", "filename", sName, "fileSize", String.valueOf(pData.length), "fileDigest", md5(pData));
		assertTrue(sBody, sBody.startsWith("{flag:1") && sBody.contains("'partSize':'524288'"));
		// Sent as a POST body, not the GET query of call: the base64 text alone is 4 ×
		// ceil(524,288 / 3) = 699,052 chars.
		HttpURLConnection conn = s_oCalls.m_oRunner.open("/center.do", s_oCalls.m_sCookie);
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("ServiceId=wcm6_bigfile&MethodName=upload&filename=" + sName + "&partIndex=1&partDigest=" + md5(pData) + "&data="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(pData), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		sBody = WebAppRunner.read(conn);
		assertTrue(sBody, sBody.startsWith("{flag:1") && sBody.contains("'partIndex':'2'"));
		assertEquals(1, filesHolding(sContent));
	}
}
