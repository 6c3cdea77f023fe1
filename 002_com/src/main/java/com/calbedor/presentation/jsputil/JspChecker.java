/*
 * Checks that every JSP page under a local directory tree compiles on a running web server, not
 * just that it parses. run first walks the tree (whole root or chosen subfolders) and turns each
 * file name ending in "jsp" into a root-relative path with forward slashes. It then posts a form
 * login to the auth page, keeps the first cookie, and requests each page with jsp_precompile=true.
 * Any status other than 200, or any exception, marks the page as bad, and the list can be written
 * to a text file. Setters must be called before run, and the static _jsps list is shared by every
 * instance.
 */
package com.calbedor.presentation.jsputil;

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
 * 该工具是用户在全部把jsp进行编译之前用的用来确定所有的jsp文件的正确性(不仅是能否编译通过）
 * 
 */

public class JspChecker {

	/**
	 * Only this status passes; every other code a page request returns, including 302 or 500, puts
	 * the file on the bad list.
	 */
	private static int RESPONSECODE_OK = 200;

	/**
	 * Static, so it is shared by all instances. loadJsps appends to it at every recursion level
	 * and returns it, and run clears it before loading.
	 */
	private static List _jsps = new ArrayList();

	/**
	 * loadJsps cuts this prefix's length off each found path, so it must be in the same form that
	 * FileStore.getPath yields.
	 */
	private String m_sLocalJSPRootPath;// 维护循环所要扫描的目录

	private String m_sAppHost = "localhost"; // WebServer的地址

	private int m_nAppPort = 80; // WebServer的端口

	/**
	 * Set by getCookie inside run as the "name=value" part of the first Set-Cookie header. If it
	 * is null, getResponseCodeForHttp sends no Cookie header.
	 */
	private String _cookie; // web用户权限数据

	private String _username; // 用户名

	private String _password; // 密码

	/**
	 * Default container form-login action. getCookie posts j_username and j_password to it.
	 */
	private String _authPage = "/j_security_check"; // 权限页

	protected Logger _logger = Logger.getLogger(this.getClass());

	private boolean _needStore = false; // 如果为True则会把出错的jsp页面列表存放到文件"./badjsps.txt"中

	private String m_sAppName = "wcm"; // 应用名，用于拼接请求地址（默认为wcm）

	/**
	 * Each entry is scanned under root + "app" + separator, e.g. root "/web/" and entry "news"
	 * give "/web/app/news/".
	 */
	String[] aSubPath = null; // 需要手动扫描的子目录，如果不设置，就代表扫描全部
	
	public void setSubPath(String[] _aSubPath) {
		aSubPath = _aSubPath;
	}
	
	/**
	 * Entries match as substrings of a file's absolute path, so an entry also excludes files whose
	 * folder names contain it.
	 */
	String[] aJspIncludeFiles = null; // 排除不需要编译的文件，这些文件只可能用在include中

	public void setJspIncludeFiles(String[] _jspIncludeFiles) {
		aJspIncludeFiles = _jspIncludeFiles;
	}

	/**
	 * 服务器通常使用80这个默认端口，所以此处默认使用该端口
	 * 
	 * @param _sJSPRootPath
	 * @param _sAppName
	 */
	public JspChecker(String _sJSPRootPath, String _sAppName) {
		m_sLocalJSPRootPath = CMyString.setStrEndWith(_sJSPRootPath,
				File.separatorChar);
		m_sAppName = _sAppName;
	}

	/**
	 * 如果服务器使用其他端口启动（如8080），则需要该构造函数
	 * 
	 * @param _sJSPRootPath
	 * @param _sAppName
	 * @param host
	 * @param port
	 */
	public JspChecker(String _sJSPRootPath, String _sAppName, String host,
			int port) {
		m_sLocalJSPRootPath = CMyString.setStrEndWith(_sJSPRootPath,
				File.separatorChar);
		m_sAppName = _sAppName;
		m_sAppHost = host;
		m_nAppPort = port;
	}

	/**
	 * 设置登录所需的用户名、密码和权限页
	 * 
	 * @param username
	 * @param password
	 * @param authPage
	 */
	public void setAuthDetail(String username, String password, String authPage) {
		this._username = username;
		this._password = password;
		this._authPage = authPage;
	}

	/**
	 * 设置是否需要将结果数据进行存储
	 * 
	 * @param needStore
	 */
	public void setResult(boolean needStore) {
		this._needStore = needStore;
	}

	public void run() {
		_logger.info("loading jsp file source...");
		_jsps.clear();
		List jsps = null;
		// loadJsps always returns the shared list, so after the last pass jsps holds the files of
		// every subpath, not just the last one.
		if (aSubPath != null && aSubPath.length > 0) {
			for (int i = 0; i < aSubPath.length; i++) {
				jsps = loadJsps(m_sLocalJSPRootPath + "app" + File.separatorChar
						+ aSubPath[i] + File.separatorChar);
			}
		} else {
			jsps = loadJsps(m_sLocalJSPRootPath);
		}
		_logger.info("loaded,checking the files...");
		try {
			// Login must come before any page check. If it fails, the run stops here with a
			// RuntimeException.
			_cookie = getCookie();
			_logger.debug(_cookie);
		} catch (Exception e) {
			_logger.error("Connect failed", e);
			throw new RuntimeException(e);
		}
		int numBad = 0;
		List badJsps = new ArrayList();
		for (int i = 0; i < jsps.size(); i++) {
			String file = null;
			try {
				file = (String) jsps.get(i);
				// Request path is "/" + app name + "/" + relative path, e.g. "wcm" and
				// "app/news/list.jsp" give "/wcm/app/news/list.jsp".
				int respCode = getResponseCodeForHttp("/"+m_sAppName +"/" + file);
				if (respCode != RESPONSECODE_OK) {
					_logger.info("Error: " + file + "---RespCode=" + respCode);
					badJsps.add(file);
					numBad++;
				}
			} catch (Exception e) {
				// An exception, such as a refused connection, counts the file as bad, but the loop
				// goes on with the next file.
				_logger.error("Error: " + file, e);
				badJsps.add(file);
				numBad++;
			}

		}
		_logger.info("============ done!");
		try {
			// Called even when no file failed. In that case only the count line is written, if
			// storing is on.
			storeBadJsps(badJsps);
		} catch (Exception e) {
			_logger.error("produce a summary file failed", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 在需要排除的jsp文件中查找是否含有传入的文件，包含则为true，否则为false
	 * 
	 * @param sFileFullName
	 * @return boolean
	 */
	private boolean isInJspIncludeFile(String sFileFullName) {
		if (aJspIncludeFiles == null)
			return false;
		for (int i = 0; i < aJspIncludeFiles.length; i++) {
			// Plain substring test: the first entry found anywhere in the path excludes the file.
			if (sFileFullName.indexOf(aJspIncludeFiles[i]) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * 循环： 扫描指定子目录，并把需要进行编译的jsp集合返回，需要排除的在"isInJspIncludeFile"中查找
	 * 
	 * @param jsprooturi
	 * @return List
	 */
	private List loadJsps(String jsprooturi) {
		FileStore file = new FileService(jsprooturi);
		FileStore[] files = file.listFiles();
		FileStore tmp = null;
		for (int i = 0; i < files.length; i++) {
			tmp = files[i];
			if (tmp.isDirectory()) {
				// The return value is not needed here because the recursive call adds to the same
				// static list.
				loadJsps(tmp.getPath());
			} else if (tmp.getName().endsWith("jsp")
					&& !isInJspIncludeFile(tmp.getAbsolutePath())) {
				String path = tmp.getPath();
				int nPos = path.indexOf(m_sLocalJSPRootPath);
				// A path that does not contain the root text is reported on stderr and left out of
				// the list.
				if (nPos < 0) {
					System.err.println("指定的目录和File.getPath规则不一样？[Root="
							+ m_sLocalJSPRootPath + ", CurrPath=" + tmp.getPath()
							+ "]");
				} else {
					path = path.substring(m_sLocalJSPRootPath.length());
					// Turns backslashes into URL separators, e.g. "app\news\a.jsp" becomes
					// "app/news/a.jsp".
					path = CMyString.replaceStr(path, "\\", "/");
					_jsps.add(path);
				}
			}
		}
		return _jsps;
	}

	/**
	 * 通过socket方式模拟一次页面请求过程从而获取登陆头信息(就是http中的Cookie头信息)
	 * 
	 * @return String
	 * @throws Exception
	 */
	private String getCookie() throws Exception {
		String cookieLine = null;
		// Raw HTTP/1.0 over a socket. "Connection: close" makes the server end the stream after it
		// responds, so the reads below terminate.
		Socket socket = new Socket(m_sAppHost, m_nAppPort);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket
				.getOutputStream()));
		String target = _authPage;
		out.print("POST " + target + " HTTP/1.0" + "\r\n");
		out.print("Connection: close\r\n");
		out.print("Host: " + m_sAppHost + "\r\n");
		out.print("Content-type: application/x-www-form-urlencoded\r\n");
		String postString = "j_username=" + _username + "&j_password="
				+ _password;
		out.print("Content-length: " + postString.length() + "\r\n");
		out.print("\r\n");
		out.print(postString + "\r\n");
		out.print("\r\n");
		out.flush();
		BufferedReader buffreader = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));
		String line = null;
		// Reads only the headers, stopping at the blank line or at the first Set-Cookie. For
		// example, "Set-Cookie: JSESSIONID=abc; Path=/wcm" yields "JSESSIONID=abc".
		while ((line = buffreader.readLine()) != null) {
			_logger.debug(line);
			if (line.trim().length() == 0) {
				break;
			}
			// The prefix match ignores case. The substring below works for any case because
			// "Set-Cookie:" has the same length.
			if (!line.toLowerCase().startsWith("set-cookie:")) {
				continue;
			}
			cookieLine = line.substring("Set-Cookie:".length()).trim();
			int semicolon = cookieLine.indexOf(";");
			if (semicolon != -1)
				cookieLine = cookieLine.substring(0, semicolon).trim();
			break;
		}
		buffreader.close();
		out.close();
		socket.close();
		// Null when no Set-Cookie header appears before the end of the headers.
		return cookieLine;
	}



	/**
	 * 通过socket方式模拟一次页面请求。通过返回的状态码判断是否可以支持编译
	 * 
	 * @param file
	 * @return int
	 * @throws Exception
	 */
	protected int getResponseCode(String file) throws Exception {
		// Stays -1 if the server closes without sending a status line.
		int respCode = -1;
		Socket s = new Socket(m_sAppHost, m_nAppPort);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(s
				.getOutputStream()));
		// Per the JSP spec, jsp_precompile=true asks the container to compile the page without
		// running it.
		String target = file + "?jsp_precompile=true";
		out.print("GET " + target + " HTTP/1.0" + "\r\n");
		out.print("Cookie: " + _cookie + "\r\n");
		out.print("Connection: close\r\n");
		out.print("Host: " + m_sAppHost + "\r\n");
		out.print("\r\n");
		out.flush();
		BufferedReader buffreader = new BufferedReader(new InputStreamReader(s
				.getInputStream()));
		String line = buffreader.readLine();
		if (line != null) {
			// A status line such as "HTTP/1.1 200 OK" has its first token skipped and its second
			// parsed, giving 200.
			StringTokenizer st = new StringTokenizer(line.trim());
			st.nextToken();
			respCode = Integer.parseInt(st.nextToken());
		}
		// Skips the remaining headers, then the next loop drains the body until the server closes.
		while ((line = buffreader.readLine()) != null) {
			if (line.trim().length() == 0)
				break;
		}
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
	 * 当needStore为true时，将把编译出错的文件名存放到指定的文件中
	 * 
	 * @param badJsps
	 * @throws Exception
	 */
	private void storeBadJsps(List badJsps) throws Exception {
		if (_needStore) {
			_logger.info("creating summary file:badjsps.xml");
			// Relative path, so the file lands in the process's working directory and overwrites
			// any earlier one.
			String result = "./badjsps.txt";
			StringBuffer sbContent = new StringBuffer();
			// With two bad files the content is "amount of badjsps:2", then each path on its own
			// line.
			sbContent.append("amount of badjsps:" + badJsps.size() + "\n");
			for (int i = 0; i < badJsps.size(); i++) {
				sbContent.append((String) badJsps.get(i));
				sbContent.append("\n");
			}
			CMyFile.writeFile(result, sbContent.toString());
			_logger.info("done,you can check the summary file.");
		}
	}

	/**
	 * 通过HttpURLConnection方式模拟一次页面请求。通过返回的状态码判断是否可以支持编译
	 * 
	 * @param file
	 * @return int 响应状态码
	 * @throws Exception
	 */
	protected int getResponseCodeForHttp(String file) throws Exception {
		HttpURLConnection urlconn = null;
		try {
			String target = file + "?jsp_precompile=true";
			// The target keeps its query string, and host and port come from the constructor.
			URL url = new URL("http", m_sAppHost, m_nAppPort, target);
			urlconn = (HttpURLConnection) url.openConnection();
			if (_cookie != null) {
				urlconn.setRequestProperty("Cookie", _cookie);
			}
			urlconn.connect();
			// Returns the status without throwing on 4xx or 5xx. HttpURLConnection follows
			// redirects by default, so the code is that of the final page.
			int respCode = urlconn.getResponseCode();
			return respCode;
		} finally {
			// Errors from disconnect are swallowed so they cannot replace the returned status or
			// an exception already thrown.
			try {
				if (urlconn != null) {
					urlconn.disconnect();
				}
			} catch (Exception ex) {
			}
		}
	}
}
