/*
 * Precompiles the JSPs under a local web root by requesting each one from a running server with
 * jsp_precompile=true, and collects those that do not answer 200. run clears the shared static
 * _jsps list and fills it through loadJsps. It then logs in once through getCookie to get a
 * session cookie, calls getResponseCodeForHttp for each relative path, and passes the failures to
 * storeBadJsps. The setters for sub paths, excluded files, credentials and result storage only
 * take effect if called before run, since run reads those fields directly.
 */
package com.calbedor.presentation.jsputil;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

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
 * 当存在 jsp 文件时，可以使用此工具先验编译jsp 文件。
 */
public class JspChecker {
	private static int RESPONSECODE_OK = 200;

    // 以相对于当前 JSP 根目录的相对路径为元素、保存其下的所有 JSP 文件
   private static List _jsps = new ArrayList();

   /**
	 * 本地 JSP 根目录，必须以路径分隔符结束。如“D:/webapps/iwcm/”
	 */
    private String m_sLocalJSPRootPath;
	private String m_sAppHost = "localhost";
	private int m_nAppPort = 80;
	private String _cookie;
	private String _username;
	private String _password;

	private String _authPage = "/j_security_check";
	protected Logger _logger = Logger.getLogger(getClass());

    /* 是否生成结果文件。 */
   private boolean _needStore = false;

   /**
    * 应用发布路径，即 http://localhost/应用发布路径/xxx 。<br>如“iwcm”
    */
   private String m_sAppName = "wcm";
   
   /**
    * When non-empty, run scans root + "app" + separator + each entry instead of the whole root.
    */
   String[] aSubPath = null;
   /**
    * Fragments matched by substring against each file's absolute path; a match keeps that JSP out
    * of the check.
    */
   String[] aJspIncludeFiles = null;

    public JspChecker(String rootPath, String appName){
        // The root goes through CMyString.setStrEndWith with the platform separator, because
        // loadJsps later cuts this string's length off the front of each file path.
        m_sLocalJSPRootPath = CMyString.setStrEndWith(rootPath,File.separatorChar);
        this.m_sAppName = appName;
    }
    
    public void setSubPath(String[] subPath){
    	aSubPath = subPath;
    }
    
    public void setJspIncludeFiles(String[] jspIncludeFiles){
    	aJspIncludeFiles = jspIncludeFiles;
    }

    public JspChecker(String rootPath, String appName, String appHost, int appPort){
        m_sLocalJSPRootPath = CMyString.setStrEndWith(rootPath,File.separatorChar);
        this.m_sAppName = appName;
        this.m_sAppHost = appHost;
        this.m_nAppPort = appPort;
    }

    /**
     * Read by getCookie; until they are set, the username and password are concatenated into the
     * login form as the text "null".
     */
    public void setAuthDetail(String username, String password, String page) {
      _username = username;
      _password = password;
      _authPage = page;
    }

    public void setResult(boolean needStore) {
      _needStore = needStore;
    }

    public void run() {
        // one.先取到所有的JSP
        _logger.info("loading jsp file source...");
        _jsps.clear();
        List jsps = null;
        
        // Each loadJsps call returns the same shared _jsps, so after the loop jsps holds the files
        // of every sub path, not only the last one.
        if(aSubPath != null && aSubPath.length > 0){
        	for(int i = 0 ;i <aSubPath.length; i++){
        		jsps = loadJsps(m_sLocalJSPRootPath + "app" + File.separatorChar + aSubPath[i] + File.separatorChar);	
        	}
        }else{
        	jsps = loadJsps(m_sLocalJSPRootPath);
        }

        _logger.info("loaded,checking the files...");

        // two.依次检测每一个JSP
        try {
          // Login happens once before any page is checked; a failure here stops the whole run,
          // wrapped in a RuntimeException.
          _cookie = getCookie();
          _logger.debug(_cookie);
        } catch (Exception e1) {
          _logger.error("Connect failed", e1);
          throw new RuntimeException(e1);
        }

        int badCount = 0;
        List badJsps = new ArrayList();
        for (int index = 0; index < jsps.size() ; index ++){
           String sJsp = null;
           
           try {
             sJsp = (String) jsps.get(index);

             // Requests go through getResponseCodeForHttp, which sends the session cookie
             // obtained above.
             int code = getResponseCodeForHttp("/" + m_sAppName + "/" + sJsp);
 
             // A non-200 status and an exception on the request both mark the JSP as bad, so the
             // summary mixes pages that failed to compile with pages that could not be requested.
             if (code != RESPONSECODE_OK) {
                _logger.info("Error: " + sJsp + "---RespCode=" + code);
                badJsps.add(sJsp);
                badCount ++;
             }

           } catch (Exception e) {
        	 _logger.error("Error: " + sJsp , e);
        	 badJsps.add(sJsp);
        	 badCount ++;
           }
        }
 
        _logger.info("============ done!");

        try {
          storeBadJsps(badJsps);
        } catch (Exception e) {
          _logger.error("produce a summary file failed", e);
          throw new RuntimeException(e);
        }
    }
    
    
    /**
     * True when any fragment occurs anywhere in the path, e.g. fragment "include" excludes
     * "D:\web\app\x_include.jsp"; a null array excludes nothing.
     */
    private boolean isInJspIncludeFile(String sJsp){
    	if (aJspIncludeFiles == null) {
    		return false;
    	}
    	for (int i = 0; i<aJspIncludeFiles.length; i++){
    		if(sJsp.indexOf(aJspIncludeFiles[i]) >=0){
    			return true;
    		}
    	}
		return false;
    }

   /**
     * 以 sPath 为起始目录、生成要处理的所有 JSP 文件的相对路径数组， 并保存在 _jsps 中<br>
     * （以 JSP 根目录的相对路径表示，且以‘/’进行路径分隔；即：“index.jsp”，“templet/xxx.jsp”）。
    */
    private List loadJsps(String sPath) {

        // Recurses depth-first; the recursive call returns the same shared list, so its result is
        // not needed.
        File[] files = new File(sPath).listFiles();
        String s = null;
        for(int i = 0; i < files.length; i++) {
          File f = files[i];

          if (f.isDirectory()) {
            loadJsps(f.getPath());
          } else {

            // The name only has to end with "jsp", without a dot.
            if (f.getName().endsWith("jsp") && !isInJspIncludeFile(f.getAbsolutePath()))	{
              s = f.getPath();
              // A path that does not contain the root string as given is reported on stderr and
              // skipped. Otherwise the first root-length characters are cut: root
              // "D:\webapps\wcm\" and file "D:\webapps\wcm\app\index.jsp" give "app\index.jsp",
              // then "app/index.jsp".
              if (s.indexOf(m_sLocalJSPRootPath) < 0) {
                System.err.println("指定的目录和File.getPath规则不一样？[Root=" + m_sLocalJSPRootPath + ", CurrPath=" + f.getPath() + "]");
              } else {
                // 取相对 Root 目录的相对路径
                s = s.substring(m_sLocalJSPRootPath.length());
 
                // Win32路径分隔符替换 为 web 的路径分隔符
                s = CMyString.replaceStr(s, "\\", "/");               

                 _jsps.add(s);
              }
            }
          }
       }

       return _jsps;
    }

  // 用于保持会话
  private String getCookie() throws Exception {
    String cookie = null;

     // Sends raw HTTP/1.0 with Connection: close, so the server ends the response and the reader
     // reaches end of stream.
     Socket precompileSocket = new Socket(m_sAppHost, m_nAppPort);

     PrintWriter out = new PrintWriter(
                new OutputStreamWriter(precompileSocket.getOutputStream()));

     String authPage = _authPage;
     out.print("POST " + authPage + " HTTP/1.0" + "\r\n");
     out.print("Connection: close\r\n");
     out.print("Host: " + m_sAppHost + "\r\n");
     out.print("Content-type: application/x-www-form-urlencoded\r\n");
     // Uses the servlet form-login field names; Content-length is the character count of this
     // body.
     String loginInfo = "j_username=" + _username + "&j_password=" + _password;
     out.print("Content-length: " + loginInfo.length() + "\r\n");
     out.print("\r\n");
     out.print(loginInfo + "\r\n");
     out.print("\r\n");
     out.flush();

     BufferedReader is = new BufferedReader(
                  new InputStreamReader(precompileSocket.getInputStream()));
      String line = null;
 
      // Reads only the header block. It stops at the blank line or at the first Set-Cookie header
      // and keeps that header's value up to the first ";". For example, "Set-Cookie:
      // JSESSIONID=ab12; Path=/" yields "JSESSIONID=ab12"; with no such header the result is null.
      while(( line = is.readLine())!= null)
      {
         _logger.debug(line);
         if (line.trim().length() == 0) {
           break;
         }
         if (line.toLowerCase().startsWith("set-cookie:")) {
           cookie = line.substring("Set-Cookie:".length()).trim();
           int pos = cookie.indexOf(";");
           if (pos != -1) {
             cookie = cookie.substring(0, pos).trim();
           }
           break;
         }
      }
      is.close();
      out.close();
      precompileSocket.close();

    return cookie;
  }

   /**
     * 得到指定 JSP 模拟 HTTP GET 请求的响应码
     */
      protected int getResponseCode(String sPrecompileJsp) throws Exception {
       Socket precompileSocket;
       PrintWriter out;
       BufferedReader is;
       String line = null;
       int retcode = -1;
       
 
           //模拟 GET Servelet JSP； 验证方式是：如果是 HTTP 状态码是 200，则有序。
           precompileSocket = new Socket(m_sAppHost, m_nAppPort);
          out = new PrintWriter(
                         new OutputStreamWriter(precompileSocket.getOutputStream()));

          String precompileJsp = sPrecompileJsp;
          // The jsp_precompile parameter asks the JSP container to compile the page without
          // executing it.
          precompileJsp += "?jsp_precompile=true";
          out.print("GET " + precompileJsp + " HTTP/1.0" + "\r\n");
          out.print("Cookie: " + _cookie + "\r\n");
          out.print("Connection: close\r\n");
          out.print("Host: " + m_sAppHost + "\r\n");
          out.print("\r\n");
          out.flush();

         is = new BufferedReader(
                         new InputStreamReader(precompileSocket.getInputStream()));

           line = is.readLine();
           if(line != null) {
            // The status is the second token of the status line, e.g. "HTTP/1.1 500 Internal
            // Server Error" gives 500; if there is no line at all the result stays -1.
            StringTokenizer st = new StringTokenizer(line.trim());
            st.nextToken();
            retcode = Integer.parseInt(st.nextToken());
          }
 
          while(( line = is.readLine())!= null)
          {
             // 读取HTML Header
              if(line.trim().length() == 0) {
                 break;
             }
          }
 
          StringBuffer sb = new StringBuffer();
          while((line = is.readLine()) != null){
              sb.append(line).append("\n");
          }
 
          is.close();
          out.close();
          precompileSocket.close();
 

      return retcode;
    }
       
    /**
	    * 将无法编译的JSP清单写入 badjsps.txt
	    */
    private void storeBadJsps(List list) throws Exception {
       // Does nothing unless setResult(true) was called. The file goes to the process working
       // directory, with the count on the first line and one relative path per line after it.
       if (_needStore) {
           _logger.info("creating summary file:badjsps.xml");
           String sFileName = "./badjsps.txt"; // 程序的当前目录

           StringBuffer logStr = new StringBuffer();
           logStr.append("amount of badjsps:" + list.size() + "\n");

           for(int i = 0; i < list.size(); i++){
               logStr.append((String)list.get(i));
               logStr.append("\n");
           }
           
           CMyFile.writeFile(sFileName, logStr.toString());          
           _logger.info("done,you can check the summary file.");
       }
    }
    
    protected int getResponseCodeForHttp(String sPrecompileJsp) throws Exception{
        HttpURLConnection conn = null;
        int nResponseCode = -1;
        try {
            // Same precompile query as the socket version, sent through HttpURLConnection; the
            // Cookie header is added only when a session cookie exists.
            sPrecompileJsp += "?jsp_precompile=true";
			conn = (HttpURLConnection)new URL("http", m_sAppHost, m_nAppPort, sPrecompileJsp).openConnection();
			if (_cookie != null)
				conn.setRequestProperty("Cookie", _cookie);
			conn.connect();
			// Gives -1 only when the reply is not valid HTTP. Connection errors propagate to run,
			// which counts the JSP as bad, while errors from disconnect are swallowed in finally.
			nResponseCode = conn.getResponseCode();
        }
        finally{
            try{
                if(conn != null) conn.disconnect();
            }
            catch(Exception e2){
            	
            }
        }
        return nResponseCode;
    }
    
}
