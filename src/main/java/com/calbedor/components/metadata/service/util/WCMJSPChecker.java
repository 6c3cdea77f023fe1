/*
 * Checks JSP files under a directory by requesting each one over HTTP with jsp_precompile=true and
 * flagging any that does not answer 200. The constructors fix the application root and the
 * directory to walk. run() collects the URL paths of the JSP files by a recursive walk, logs in
 * through a form POST to get a session cookie, and requests each path. It then collects the
 * failures and, if enabled, writes them to a summary file. setAuthDetail and setResult take effect
 * only if they are called before run. The JSP list is static, so every instance shares it, and
 * each run clears it first.
 */
package com.calbedor.components.metadata.service.util;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 该类用于检查WCM中jsp文件的服务是否正确<br>
 * 计算规则：系统指定某一路径，将该路径下的所有jsp文件进行扫描，访问后获取其得到的响应码，从而判断出系统中是否<br>
 * 有出错的jsp文件
 */
public class WCMJSPChecker {
	/**
	 * Only 200 counts as success; any other code, a redirect included, marks the file as bad.
	 */
	private static int RESPONSECODE_OK = 200;
	/**
	 * loadJsps appends to this list at every level of its recursion, and run clears it before
	 * loading.
	 */
	private static List _jsps = new ArrayList();
	private String _jsprooturi = null;

	private String _host = "localhost";
	private int _port = 80;
	private String _cookie = null;
	private String _username = null;
	private String _password = null;
	private String _authPage = "/j_security_check";

	protected Logger logger = Logger.getLogger(getClass());
	private boolean m_bNeedStore = false;

	private String m_sCheckPath = null;
	private String m_sApplicationRootPath = null;
	private String m_sApplicationName = null;

	/**
	 * The walked directory is also the root, so paths are made relative to it; with no application
	 * name, URLs start with "/", and the host and port stay localhost and 80.
	 */
	public WCMJSPChecker(String _jsprooturi) {
		this._jsprooturi = _jsprooturi;
		m_sApplicationRootPath = CMyString.setStrEndWith(_jsprooturi,
				File.separatorChar);
	}

	public WCMJSPChecker(String _sApplicationRootPath, String _sCheckPath,
			String host, int port, String _sApplicationName) {
		m_sApplicationRootPath = CMyString.setStrEndWith(_sApplicationRootPath,
				File.separatorChar);
		// A null or blank check path means the root itself is walked; otherwise the trimmed value
		// is used.
		if (_sCheckPath == null || (_sCheckPath = _sCheckPath.trim()).length() == 0) {
			m_sCheckPath = "";
		} else {
			m_sCheckPath = CMyString.setStrEndWith(_sCheckPath,
					File.separatorChar);
		}
		m_sApplicationName = _sApplicationName;

		_jsprooturi = m_sApplicationRootPath + m_sCheckPath;
		this._host = host;
		this._port = port;
	}

	/**
	 * The username and password are put into the login form body exactly as given.
	 */
	public void setAuthDetail(String username, String password, String authPage) {
		this._username = username;
		this._password = password;
		this._authPage = authPage;
	}

	public void setResult(boolean needStore) {
		m_bNeedStore = needStore;
	}

	public void run() {
		logger.debug("loading jsp file source...");
		// The list is static, so without this the previous run's paths would be checked again.
		_jsps.clear();
		List jsps = loadJsps(_jsprooturi);
		logger.debug("_jsprooturi:" + _jsprooturi);
		logger.debug("loaded,checking the files...");

		// A failed login aborts the whole run before any JSP is requested; if no Set-Cookie header
		// arrives, the cookie is null and requests go out without one.
		try {
			_cookie = getCookie();
			logger.debug(_cookie != null ? "cookie obtained" : "no cookie");
		} catch (Exception e) {
			logger.error("Connect failed", e);
			throw new RuntimeException(e);
		}

		int numBad = 0;
		List badJsps = new ArrayList();
		for (int i = 0; i < jsps.size(); i++) {
			String file = null;
			try {
				file = (String) jsps.get(i);
				int respCode = getResponseCodeForHttp(file);
				if (respCode != RESPONSECODE_OK) {
					logger.info("Error: " + file + "---RespCode=" + respCode);
					badJsps.add(file);
					numBad++;
				}
			} catch (Exception e) {
				logger.error("Error: " + file, e);
				badJsps.add(file);
				numBad++;
			}
		}
		logger.info("============ done!");
		try {
			storeBadJsps(badJsps);
		} catch (Exception e) {
			logger.error("produce a summary file failed", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The recursive calls' return values are ignored because every level adds to the same static
	 * list; any name ending in "jsp" is taken, with or without a dot.
	 */
	private List loadJsps(String jsprooturi) {
		FileStore file = new FileService(jsprooturi);
		FileStore[] files = file.listFiles();
		FileStore tmp = null;

		if (files == null) {
			return _jsps;
		}

		for (int i = 0; i < files.length; i++) {
			tmp = files[i];
			if (tmp.isDirectory()) {
				loadJsps(tmp.getPath());
			} else {
				if (tmp.getName().endsWith("jsp")) {
					// tmp.getPath()是完整目录
					String path = tmp.getPath();
					// With root "C:\app\" and file "C:\app\a\b.jsp", this gives "a\b.jsp", then
					// "a/b.jsp", then "/a/b.jsp", or "/ctx/a/b.jsp" when the application name is
					// "ctx"; the root needs its trailing separator so that the result does not
					// start with one.
					path = path.substring(m_sApplicationRootPath.length()); // 得到相对目录
					path = path.replace('\\', '/');
					if (CMyString.isEmpty(m_sApplicationName)) {
						_jsps.add("/" + path); // 得到标准的url定位格式
					} else {
						_jsps.add("/" + m_sApplicationName + "/" + path); // 得到标准的url定位格式
					}
				}
			}
		}
		return _jsps;
	}

	/**
	 * Sends a raw HTTP/1.0 POST and reads response headers up to the blank line; returns the first
	 * Set-Cookie value cut at its first semicolon, or null if none comes before the headers end.
	 */
	private String getCookie() throws Exception {
		String cookieLine = null;

		Socket socket = new Socket(_host, _port);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket
				.getOutputStream()));
		String target = _authPage;
		out.print("POST " + target + " HTTP/1.0" + "\r\n");

		// Send headers
		out.print("Connection: close\r\n");
		out.print("Host: " + _host + "\r\n");
		out.print("Content-Type: application/x-www-form-urlencoded\r\n");

		String postString = "j_username=" + _username + "&j_password="
				+ _password;
		out.print("Content-Length: " + postString.length() + "\r\n");

		out.print("\r\n"); // blank line between headers and body
		out.print(postString + "\r\n");
		out.print("\r\n");
		out.flush();

		BufferedReader buffreader = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));

		for (String line = null; (line = buffreader.readLine()) != null;) {
			// HTTP/1.1 302 Found
			if (!line.toLowerCase().startsWith("set-cookie:")) {
				logger.debug(line);
			}
			if (line.trim().length() == 0) // end of headers
				break;
			if (!line.toLowerCase().startsWith("set-cookie:"))
				continue;
			// Set-Cookie: JSESSIONID=...;Path=/;
			cookieLine = line.substring("Set-Cookie:".length()).trim();
			// The header test is case-insensitive, and "Set-Cookie:" has the same length in any
			// case, so the substring cut works for any spelling.
			int semicolon = cookieLine.indexOf(";");
			if (semicolon != -1) {
				cookieLine = cookieLine.substring(0, semicolon).trim();
			}
			break;
		}

		buffreader.close();
		out.close();
		socket.close();

		return cookieLine;
	}

	/**
	 * Parses the status line's second token, so "HTTP/1.1 500 Error" gives 500, and -1 means no
	 * response line; the body is read to the end and then dropped.
	 */
	protected int getResponseCode(String file) throws Exception {
		int respCode = -1;
		Socket s = new Socket(_host, _port);

		PrintWriter out = new PrintWriter(new OutputStreamWriter(s
				.getOutputStream()));
		String target = file + "?jsp_precompile=true";
		out.print("GET " + target + " HTTP/1.0" + "\r\n");
		out.print("Cookie: " + _cookie + "\r\n");
		out.print("Connection: close\r\n");
		out.print("Host: " + _host + "\r\n");
		out.print("\r\n");
		out.flush();

		BufferedReader buffreader = new BufferedReader(new InputStreamReader(s
				.getInputStream()));
		String line = buffreader.readLine();

		if (line != null) {
			StringTokenizer st = new StringTokenizer(line.trim());
			st.nextToken(); // Toss the protocol
			respCode = Integer.parseInt(st.nextToken());
		}

		// Skip the headers
		while ((line = buffreader.readLine()) != null) {
			if (line.trim().length() == 0)
				break;
		}

		// Read the body
		StringBuffer buf = new StringBuffer();
		while ((line = buffreader.readLine()) != null) {
			buf.append(line).append("\n");
		}

		buffreader.close();
		out.close();
		s.close();

		return respCode;
	}

	/**
	 * Writes nothing unless setResult(true) was called; the file holds a count line, then one path
	 * per line, relative to the working directory.
	 */
	private void storeBadJsps(List badJsps) throws Exception {
		if (m_bNeedStore) {
			logger.debug("creating summary file:badjsps.xml");

			String result = "./badjsps.txt";
			
			StringBuffer sbContent = new StringBuffer();
			
			sbContent.append("amount of badjsps:" + badJsps.size()
					+ "\n");
			for (int i = 0; i < badJsps.size(); i++) {
				sbContent.append((String) badJsps.get(i));
				sbContent.append("\n");
			}
			CMyFile.writeFile(result, sbContent.toString());
			logger.debug("done,you can check the summary file.");
		}
	}

	protected int getResponseCodeForHttp(String file) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("open " + file + " ...");
		}

		HttpURLConnection urlconn = null;
		try {
			String target = file + "?jsp_precompile=true";

			// jsp_precompile=true asks the servlet container to compile the page without running
			// it, so a compile error shows up as a non-200 code.
			URL url = new URL("http", _host, _port, target);
			urlconn = (HttpURLConnection) url.openConnection();
			if (_cookie != null) {
				urlconn.setRequestProperty("Cookie", _cookie);
			}
			urlconn.connect();

			int respCode = urlconn.getResponseCode();
			if (logger.isDebugEnabled()) {
				logger.debug("open " + file + ".ResponseCode=" + respCode);
			}

			return respCode;
		} finally {
			// Errors from disconnect are swallowed so that the caller sees the response code, or
			// the original exception, from the request itself.
			try {
				if (urlconn != null) {
					urlconn.disconnect();
				}
			} catch (Exception e) {
			}
		}
	}
}
