package com.calbedor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads. A file sent through FileUploader (raw body), the open API's /uploadFile (multipart) and
 * BigFileUploadServlet (one chunk) lands in its folder (FilesMan's U0, or BF) and reads back; a suffix that
 * FILE_UPLOAD_ALLOW_SUFFIX does not name is refused; /uploadFile answers the file's link under the application's
 * URL. The open API hands protected files on to the front server only for a logged-in caller (or, for /allowippath,
 * an address of SERVICE_ALLOW_IPS).
 */
public class UploadsIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	private static List s_lstConfigs = new ArrayList();

	private static final File ROOT = new File("target/plat-uploads").getAbsoluteFile();

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		// the folders of user uploads (U0) and of temporary files (ST), where the settings do not name them
		String[] pFlags = { "U0", "ST" };
		for (int i = 0; i < pFlags.length; i++) {
			if (FilesMan.getFilesMan().getPathConfig(pFlags[i]) != null)
				continue;
			File fDir = new File(ROOT, pFlags[i]);
			fDir.mkdirs();
			Config config = Config.createNewInstance();
			config.setType(Config.TYPE_FILE_PATH);
			config.setConfigKey(pFlags[i]);
			config.setValue(fDir.getPath() + File.separator + ";http://127.0.0.1/wcm/file/;ftp://127.0.0.1/file/");
			config.insert();
			s_lstConfigs.add(pFlags[i]);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (s_oRunner == null)
			return;
		for (int i = 0; i < s_lstConfigs.size(); i++)
			DBManager.getDBManager().sqlExecuteUpdate("delete from WCMCONFIG where CTYPE=10 and CKEY='" + s_lstConfigs.get(i) + "'");
		s_oRunner.stop();
		CMyFile.deleteDir(ROOT);
	}

	private static String readBack(String _sFileName) throws Exception {
		File file = new File(FilesMan.getFilesMan().mapFilePath(_sFileName, FilesMan.PATH_LOCAL), _sFileName);
		assertTrue(file.getPath(), file.isFile());
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} finally {
			file.delete();
		}
	}

	@Test
	public void rawBodyIsSavedAsANewFileOfItsFolder() throws Exception {
		HttpURLConnection conn = post("/fileuploader", s_sCookie, "txt", "platup raw body".getBytes("UTF-8"));
		String sBody = WebAppRunner.read(conn);
		Matcher m = Pattern.compile("<ShowName><!\\[CDATA\\[(U0\\d{8}\\d+\\.txt)\\]\\]></ShowName>").matcher(sBody);
		assertTrue(sBody, m.find());
		assertEquals("platup raw body", readBack(m.group(1)));

		conn = post("/fileuploader", s_sCookie, "exe", "MZ".getBytes("UTF-8"));
		sBody = WebAppRunner.read(conn);
		assertEquals("true", conn.getHeaderField("TRSException"));
		assertTrue(sBody, sBody.contains("不允许的文件后缀[exe]"));
		assertEquals("true", post("/fileuploader", null, "txt", "x".getBytes("UTF-8")).getHeaderField("TRSNotLogin"));
	}

	@Test
	public void rawBodyOfACallerNotLoggedInIsNotReadBeforeTheAnswer() throws Exception {
		String sHead = s_oRunner.headOfPostBeforeItsBody("/fileuploader", "FileExt: txt\r\n");
		assertTrue(sHead, sHead.contains("TRSNotLogin: true"));
	}

	@Test
	public void openApiUploadFileSavesTheMultipartFile() throws Exception {
		String sBody = WebAppRunner.read(multipart("/openapi/uploadFile", "platup.txt", "platup multipart"));
		Matcher m = Pattern.compile("\"imgName\":\"(U0\\d+\\.txt)\"").matcher(sBody);
		assertTrue(sBody, m.find() && sBody.contains("success") && !sBody.contains("error"));
		// the link: the application's URL (WCM_URL) and U0's web path under it
		assertTrue(sBody, sBody.contains("\"imgSrc\":\"" + WCMServiceHelper.getWCMURL() + "upload/"));
		assertEquals("platup multipart", readBack(m.group(1)));

		sBody = WebAppRunner.read(multipart("/openapi/uploadFile", "platup.exe", "MZ"));
		assertTrue(sBody, sBody.contains("系统禁止上传EXE格式的文件") && !sBody.contains("imgName"));
	}

	@Test
	public void openApiHandsStaticFilesOnlyToLoggedInOrAllowedCallers() throws Exception {
		// /validate: the logged-in caller's file goes to the front server (X-Accel-Redirect); others get 403
		HttpURLConnection conn = s_oRunner.open("/openapi/validate?url=/protect/a.txt", s_sCookie);
		assertEquals("/protect/a.txt", conn.getHeaderField("X-Accel-Redirect"));
		assertEquals(403, s_oRunner.open("/openapi/validate?url=/protect/a.txt", null).getResponseCode());
		// /allowippath: without a session, only the addresses of SERVICE_ALLOW_IPS
		conn = s_oRunner.open("/openapi/allowippath?url=/protect/b.txt", null);
		assertEquals("/protect/b.txt", conn.getHeaderField("X-Accel-Redirect"));
		conn = s_oRunner.open("/openapi/allowippath?url=/protect/b.txt", null);
		conn.setRequestProperty("X-Forwarded-For", "10.1.2.3");
		assertEquals(403, conn.getResponseCode());
	}

	@Test
	public void bigFileChunkIsWrittenIntoTheBigFileFolder() throws Exception {
		byte[] pData = "platup big file chunk".getBytes("UTF-8");
		byte[] pAnswer = readAll(post("/bigfileupload", null, null, chunk("platup_big.txt", pData)));
		assertEquals(1, pAnswer[0]);
		String sName = new String(pAnswer, 1, pAnswer.length - 1, "UTF-8");
		assertEquals("s-bf" + "platup_big.txt".hashCode() + ".txt", sName);
		File file = new File("/tmp", sName.substring(2));
		try {
			assertEquals("platup big file chunk", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} finally {
			file.delete();
		}
		pAnswer = readAll(post("/bigfileupload", null, null, chunk("platup_big.exe", pData)));
		assertEquals(-2, pAnswer[0]);
		assertFalse(new File("/tmp", "bf" + "platup_big.exe".hashCode() + ".exe").exists());
	}

	/** The head of a chunk: part 1 of 1, its size, the file name (GBK, 256 bytes); then the data. */
	private static byte[] chunk(String _sName, byte[] _pData) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] pHead = { 1, 1, _pData.length };
		for (int i = 0; i < pHead.length; i++)
			out.write(new byte[] { (byte) (pHead[i] >>> 24), (byte) (pHead[i] >>> 16), (byte) (pHead[i] >>> 8), (byte) pHead[i] });
		byte[] pName = new byte[256];
		byte[] pGBK = _sName.getBytes("GBK");
		System.arraycopy(pGBK, 0, pName, 0, pGBK.length);
		out.write(pName);
		out.write(_pData);
		return out.toByteArray();
	}

	private static HttpURLConnection post(String _sPath, String _sCookie, String _sFileExt, byte[] _pBody) throws Exception {
		HttpURLConnection conn = s_oRunner.open(_sPath, _sCookie);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (_sFileExt != null)
			conn.setRequestProperty("FileExt", _sFileExt);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(_pBody);
		}
		return conn;
	}

	private static HttpURLConnection multipart(String _sPath, String _sFileName, String _sContent) throws Exception {
		String sBoundary = "----platup" + System.nanoTime();
		String sBody = "--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + _sFileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + _sContent + "\r\n--" + sBoundary + "--\r\n";
		HttpURLConnection conn = s_oRunner.open(_sPath, s_sCookie);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(sBody.getBytes("UTF-8"));
		}
		return conn;
	}

	private static byte[] readAll(HttpURLConnection _conn) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = _conn.getInputStream()) {
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void bigFileChunkSentInSmallPiecesIsWritten() throws Exception {
		byte[] pBody = chunk("platup_pieces.txt", "platup pieces".getBytes("UTF-8"));
		HttpURLConnection conn = s_oRunner.open("/bigfileupload", null);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// the head comes in pieces of 64 bytes (chunked transfer), as a network may hand it on
		conn.setChunkedStreamingMode(64);
		try (OutputStream out = conn.getOutputStream()) {
			for (int i = 0; i < pBody.length; i += 64) {
				out.write(pBody, i, Math.min(64, pBody.length - i));
				out.flush();
				Thread.sleep(20);
			}
		}
		byte[] pAnswer = readAll(conn);
		assertEquals(1, pAnswer[0]);
		File file = new File("/tmp", "bf" + "platup_pieces.txt".hashCode() + ".txt");
		try {
			assertEquals("platup pieces", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} finally {
			file.delete();
		}
	}
}
