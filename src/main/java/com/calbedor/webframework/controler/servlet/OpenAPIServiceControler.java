/*
 * Dispatches requests by path info to one of three kinds of handler. The first kind hands a file
 * path to the front web server through the X-Accel-Redirect and X-Sendfile headers, after a
 * session or client-IP check. The second kind scales and streams a stored image, without login.
 * The third kind stores uploaded files for logged-in users and answers in JSON. Uploads are
 * checked against configured extension rules and size limits, then saved under a name taken from
 * FilesMan. State shared across requests: the static paramNameMap, filled on first use, and
 * m_pAllowIPPaths, which init() must fill before any IP check runs.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.bbs.plad.upload.RFC1867FormPart;
import com.calbedor.bbs.plad.upload.RFC1867InputStream;
import com.calbedor.bbs.plad.upload.RFC1867ServletRequest;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.dev4.jdk16.servlet24.RequestUtil;
import com.calbedor.dev4.jdk16.servlet24.ResponseUtil;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.ImgFileHelperForReadImg;
import com.calbedor.infra.util.RemoteAddrUtil;
import com.calbedor.presentation.locale.LocaleServer;
import com.calbedor.presentation.util.LoginHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 这里暴露的接口，只能外部来调 <br>
 * 所以这里客户端调用的参数与服务端内部逻辑需要再桥接一层<br>
 * 1、allowippath是前端控制的文件访问白名单 <br>
 * 2、validatewebpic、readimg是前端交互的图片相关逻辑<br>
 * uploadImage uploadFile 是来自应用模块中的上传fileinput
 */
public class OpenAPIServiceControler extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(OpenAPIServiceControler.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps each system configuration key to the short "type" name a client sends; uploadFile
	 * searches it by value to turn a client type back into the key.
	 */
	private static HashMap<String, String> paramNameMap = new HashMap<String, String>();

	/**
	 * Called lazily from the upload handlers when the map is still empty; put() of the same keys
	 * again would only overwrite equal values.
	 */
	private void initParamesMap()
	{
		paramNameMap.put("DOC_APPENDIX_FILE_SIZE_LIMIT", "filesize");//文档中的附件
		paramNameMap.put("DOC_APPENDIX_IMAGE_SIZE_LIMIT", "imagesize");//文档中的图片
		paramNameMap.put("DOC_APPENDIX_VIDEO_SIZE_LIMIT", "appendixvideosize");//文档中的视频
		paramNameMap.put("DOC_APPENDIX_AUDIO_SIZE_LIMIT", "appendixaudiosize");//文档中的音频
		paramNameMap.put("DOCUMENT_IMAGE_SIZE_LIMIT", "imageindocsize");//正文中的图片
		paramNameMap.put("DOCUMENT_FLASH_SIZE_LIMIT", "flashsize");//正文中的Flash
		paramNameMap.put("DOCUMENT_VIDEO_SIZE_LIMIT", "videosize");//正文中的视频
	}
	
	/**
	 * Every path runs inside try/finally, so the context cleanup and timing log also happen when a
	 * handler throws.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		DebugTimer allTimer = new DebugTimer();
		allTimer.start();

		String pathinfo = request.getPathInfo();
		
		// The four paths checked before the login check (allowippath, validatewebpic, validate,
		// readimg) run without building a LoginHelper; each applies its own session or IP rule or
		// none.
		try {
			if (pathinfo.equalsIgnoreCase("/allowippath")) {
				allowippath(request, response);
				return;
			}
			if (pathinfo.equalsIgnoreCase("/validatewebpic"))
			{
				validateImageRight(request,response);
				return;
			}
			if (pathinfo.equalsIgnoreCase("/validate"))
			{
				validate(request,response);
				return;
			}
			if (pathinfo.equalsIgnoreCase("/readimg")) {
				//非登录用户也可调用，返回缩放后的图片
				readImgAndScale(request, response);
				return;
			}
			// 其他接口必须是登录用户调用
			// 是否未登录
			LoginHelper currLoginHelper = new LoginHelper(request, getServletContext());
			// Reached only for paths not matched above; a request with no login user ends with a
			// ServletException, so none of the upload handlers below ever runs anonymously.
			User loginUser = currLoginHelper.getLoginUser();
			if (loginUser == null) {
				throw new ServletException("Not Login!Forbidden");
			}
			// "/uploadImage" is served by uploadImage0, the commons-fileupload variant, not by the
			// RFC1867-based uploadImage method.
			if (pathinfo.equalsIgnoreCase("/uploadImage")) {
				uploadImage0(request, response);
				return;
			}
			if (pathinfo.equalsIgnoreCase("/uploadFile")) {
				uploadFile(request, response);
				return;
			}
			if (pathinfo.equalsIgnoreCase("/uploadImageForEditor"))
			{
				uploadImageForEditor(request,response);
				return;
			}
			// Logged-in requests to any other path get this plain-text error with the default 200
			// status.
			response.getWriter().write("请求错误！");
			return;
		} 
		finally {
			// Clears per-request context held by ContextHelper so it does not carry over to the
			// next request served on the same thread.
			ContextHelper.clear();
			allTimer.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("Open API[" + pathinfo + "] use [" + allTimer.getTime() + "]ms!");
			}
		}
	}
	
	/**
	 * 根据客户端ip判断是否在白名单内，允许则返回url对应的静态资源，否则403
	 * @param request
	 * @param response
	 * @throws ServletException
	 */
	private void allowIp(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		// The address comes from RemoteAddrUtil, which may take it from a forwarding header rather
		// than the socket; it is then matched against the whitelist loaded in init().
		String sXForwardedFor = RemoteAddrUtil.getRemoteAddr(request);
		if (isAllowIPPath(sXForwardedFor)) {
			// 直接使用nginx去访问
			String sURL = request.getParameter("url");

			// Both headers carry the same path, so whichever front server sits ahead of the
			// container can serve the file; this servlet writes no body itself.
			response.setHeader("X-Accel-Redirect", sURL);
			response.setHeader("X-Sendfile", sURL);
		} else {
			logger.error(" 非法IP ! ");

			// A client outside the whitelist gets 403 and no redirect headers.
			response.setStatus(403);
		}
	}
	
	/**
	 * 如果已登录，跳过客户端ip识别，返回静态资源；
	 * @param request
	 * @param response
	 * @throws ServletException
	 */
	private void allowippath(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		// 是否未登录
		HttpSession session = request.getSession(false);
		// getSession(false) never creates a session, so a visitor without one falls through to the
		// IP whitelist instead of being refused.
		if (session == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Not Login!Forbidden，Session InValidate?");
			}
			allowIp(request, response);
			return;
		}

		// A session without the "WCM52.loginUser" attribute counts as not logged in and also falls
		// back to the IP check.
		Object userKey = session.getAttribute("WCM52.loginUser");
		if (userKey == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Not Login!Forbidden");
			}
			allowIp(request, response);
			return;
		}

		String sURL = request.getParameter("url");
		// Logged in but with no url: only an error is logged, and the response goes out empty with
		// the default status.
		if (CMyString.isEmpty(sURL)) {
			logger.error("invalidate url!");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("url: " + sURL);
		}
		response.setHeader("X-Accel-Redirect", sURL);
		response.setHeader("X-Sendfile", sURL);
	}
	
	/**
	 * 已登录则返回url对应的静态资源；否则403；
	 * @param request
	 * @param response
	 */
	private void validate(HttpServletRequest request, HttpServletResponse response) {
		// 是否未登录
		HttpSession session = request.getSession(false);
		// Unlike allowippath there is no IP fallback here; a missing session or login attribute
		// ends in 403 at once.
		if (session == null) {
			logger.error("Not Login!Forbidden，Session InValidate?");
			response.setStatus(403);
			return;
		}

		Object userKey = session.getAttribute("WCM52.loginUser");
		if (userKey == null) {
			logger.error("Not Login!Forbidden");
			response.setStatus(403);
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(RequestUtil.getRequestInfo(request) + "; All Headers: "
					+ RequestUtil.getAllHeadersStr(request));
		}
		String sURL = request.getParameter("url");
		if (CMyString.isEmpty(sURL)) {
			logger.error("invalidate url!");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(sURL);
		}
		response.setHeader("X-Accel-Redirect", sURL);
		response.setHeader("X-Sendfile", sURL);
	}
	
	/**
	 * Applies the same two-step session test as validate and allowippath: a session must exist and
	 * hold the login attribute, and a log line records which step failed.
	 */
	private boolean isLogin(HttpServletRequest request, HttpServletResponse response)
	{
		// 是否未登录
		HttpSession session = request.getSession(false);
		if (session == null) {
			logger.error("Not Login!Forbidden，Session InValidate?");
			return false;
		}

		Object userKey = session.getAttribute("WCM52.loginUser");
		if (userKey == null) {
			logger.error("Not Login!Forbidden");
			return false;
		}
		return true;
	}
	
	/**
	 * Sends 403 when isLogin fails; otherwise serves an image from the /webpic/ area through the
	 * front-server headers with an explicit image content type.
	 */
	private void validateImageRight(HttpServletRequest request, HttpServletResponse response) {
		if (!isLogin(request, response))
		{
			response.setStatus(403);
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(RequestUtil.getRequestInfo(request) + "; All Headers: "
					+ RequestUtil.getAllHeadersStr(request));
		}

		String sURL = request.getParameter("url");
		if (CMyString.isEmpty(sURL)) {
			logger.error("invalidate url!");
			return;
		}
		// The client value is taken as relative to /webpic/; for example url=a/b.jpg becomes
		// /webpic/a/b.jpg.
		sURL = "/webpic/" + sURL;
		String sImageType = CMyFile.extractFileExt(sURL).trim();
		// MIME types use "jpeg", so both "jpg" and "jpe" are rewritten; any other extension passes
		// through unchanged, for example "png" gives image/png.
		if (sImageType.equals("jpe") || sImageType.equals("jpg"))
			sImageType = "jpeg";
		if (logger.isDebugEnabled()) {
			logger.debug(sURL);
			logger.debug("image/" + sImageType);
		}

		response.setHeader("Content-Type", "image/" + sImageType);
		response.setHeader("X-Accel-Redirect", sURL);
		response.setHeader("X-Sendfile", sURL);
	}
	
	/**
	 * 使用commons-fileupload上传图片，返回图片名及读取地址
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void uploadImage0(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Uses commons-fileupload. Each file part is checked, saved and answered with a JSON
		// object carrying success, imgName and imgSrc. Every failure answers with an "error" key
		// instead.
		if (logger.isDebugEnabled()) {
			logger.debug("upload....");
		}
		DebugTimer timer = new DebugTimer();
		timer.start();
		JSONObject oResult = new JSONObject();
		
		try {
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			// The image limit is in KB and defaults to 10240 KB (10 MB); a non-numeric value makes
			// parseLong throw, and the outer handler reports error number 0.
			String sysConfigImageSize = ConfigServer.getServer().getSysConfigValue("DEFAULT_IMAGE_UPLOAD_SIZE_LIMIT", "10240");
			if (!isMultipart) {
				String sErrorMsg = "文件为空";
				oResult.put("error", sErrorMsg);
				ResponseUtil.json(response, oResult.toString());
				return;
			}
			// initFileUpload also enforces its own per-file and per-request byte limits; exceeding
			// them makes parseRequest throw, so the outer catch answers before the KB check below
			// is reached.
			ServletFileUpload upload = initFileUpload();
			List<FileItem> list = upload.parseRequest(request);
			// Plain form fields are skipped (their text is only printed while debug logging is
			// on), and one JSON object is written per file part; a request with no file part
			// writes nothing.
			for (FileItem oFileItem : list) {
				if (oFileItem.isFormField()) {
					if (logger.isDebugEnabled()) {
						String ds = oFileItem.getString("UTF-8");
						System.err.println("说明是:" + ds);
					}
					continue;
				}
				String sFileName = oFileItem.getName();
				// The extension check runs before the size check, so a forbidden file is refused
				// whatever its size.
				if (isForbidFileExt(sFileName)) {
					String sErrorMsg = CMyString.format("系统禁止上传{0}格式的文件！", new String[] { CMyFile.extractFileExt(sFileName).toUpperCase() });
					oResult.put("error", sErrorMsg);
					ResponseUtil.json(response, oResult.toString());
					return;
				}
				try {
					long sizeLimitKB = Long.parseLong(sysConfigImageSize);
					// Compares whole kilobytes, see isSizeExceeded; with the default 10240 KB a
					// file of 10,486,783 bytes passes and one of 10,486,784 bytes is refused.
					boolean sizeExceeded = isSizeExceeded(oFileItem.getSize(), sizeLimitKB);
					if (sizeExceeded) {
						String errorMsg = buildSizeExceededMsg(sizeLimitKB);
						oResult.put("error", errorMsg);
						ResponseUtil.json(response, oResult.toString());
						return;
					}
				} catch (Exception ex) {
					throw ex;
				}
				String sFileExt = CMyFile.extractFileExt(sFileName);
				FilesMan aFilesMan = FilesMan.getFilesMan();
				// The stored name comes from FilesMan, not from the client, and only the client's
				// extension is kept.
				String sSaveFile = aFilesMan.getNextFilePathName("U0", sFileExt);
				oFileItem.write(new File(sSaveFile));
				String strShowName = CMyFile.extractFileName(sFileName, "/");
				strShowName = CMyFile.extractFileName(strShowName, "\\");
				String sUploadName = CMyFile.extractFileName(sSaveFile);
				File srcFile = new File(sSaveFile);
				// This check only logs; the JSON answer below is still built from the path already
				// chosen.
				if (srcFile.isDirectory() || !srcFile.exists()) {
					logger.error("文件上传失败！", new Exception("who do this?"));
				}
				oResult.put("success", "上传成功！");
				oResult.put("imgName", sUploadName);
				// The client gets the generated name and a read URL built from it with the
				// argument 600, not the client's own file name.
				oResult.put("imgSrc", WCMServiceHelper.getReadImgURL(sUploadName, 600));
				ResponseUtil.json(response, oResult.toString());
			}
		} catch (Throwable ex) {
			// WCMException carries an error number that is shown to the client; any other
			// Throwable, including upload size-limit errors, is reported as number 0.
			int errorCode = 0;
			if (ex instanceof WCMException) {
				WCMException myEx = (WCMException) ex;
				errorCode = myEx.getErrNo();
			}

			logger.error("Fail to upload file", ex);
			oResult.put("error", "上传失败，错误号[" + errorCode + "]");
			ResponseUtil.json(response, oResult.toString());
		} finally {
			timer.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("end!use[" + timer.getTime() + "]ms");
			}
		}
	}

    /**
     * sizeB / 1024 is integer division, so bytes are rounded down to whole KB before the
     * comparison; for example, 10,486,783 bytes gives 10240 KB, which is not over a 10240 KB
     * limit.
     */
    private static boolean isSizeExceeded(long sizeB, long sizeLimitKB) {
        return sizeLimitKB < sizeB / 1024;
    }

    /**
     * Converts the KB limit to MB for display through BigDecimal.valueOf(double); 10240 prints as
     * "10.0" and 5000 as "4.8828125".
     */
    private static String buildSizeExceededMsg(long sizeLimitKB) {
        return String.format(
                "上传图片大小超过系统配置的最大值 %s M，请重新选择图片！", BigDecimal.valueOf(sizeLimitKB / 1024.0));
    }

	/**
	 * ueditor，用于富文本的图片上传
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void uploadImageForEditor(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("upload....");
		}
		// action=config returns the editor's configuration instead of handling an upload, and
		// needs no multipart body.
		String action = request.getParameter("action");
		if (StringUtils.isNotEmpty(action) && action.equalsIgnoreCase("config"))
		{
			loadUEditorConfig(request, response);
			return;
		}
		
		DebugTimer timer = new DebugTimer();
		timer.start();
		JSONObject oResult = new JSONObject();

		try {
			String sSaveFile = null;
			String sErrorMsg = null;
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if (!isMultipart) {
			    // The editor expects this delimited text format for errors; later failures caught
			    // below are answered as JSON with an "error" key instead.
			    writeErrorInoForEditor(response, "文件为空");
				return;
			}
			ServletFileUpload upload = initFileUpload();
			List<FileItem> list = upload.parseRequest(request);
			for (FileItem oFileItem : list) {
				if (oFileItem.isFormField()) {
					if (logger.isDebugEnabled()) {
						String ds = oFileItem.getString("UTF-8");
						System.err.println("说明是:" + ds);
					}
					continue;
				}
				String sFileName = oFileItem.getName();
				if (isForbidFileExt(sFileName)) {
					sErrorMsg = CMyString.format("系统禁止上传{0}格式的文件！", new String[] { CMyFile.extractFileExt(sFileName).toUpperCase() });
					writeErrorInoForEditor(response, sErrorMsg);
					return;
				}
				String sFileExt = CMyFile.extractFileExt(sFileName);
				FilesMan aFilesMan = FilesMan.getFilesMan();
				sSaveFile = aFilesMan.getNextFilePathName("U0", sFileExt);
				oFileItem.write(new File(sSaveFile));
				String strShowName = CMyFile.extractFileName(sFileName, "/");
				strShowName = CMyFile.extractFileName(strShowName, "\\");
				String sUploadName = CMyFile.extractFileName(sSaveFile);
				File srcFile = new File(sSaveFile);
				if (srcFile.isDirectory() || !srcFile.exists()) {
					logger.error("文件上传失败！", new Exception("who do this?"));
				}

				// Answers in the editor's success shape: state, url (the generated stored name),
				// and the client's base file name as title and original.
				oResult.put("state", "SUCCESS");
				oResult.put("url", sUploadName);
				oResult.put("title", strShowName);
				oResult.put("original", strShowName);
				ResponseUtil.json(response, oResult.toString());
			}
		} catch (Throwable ex) {
			int errorCode = 0;
			if (ex instanceof WCMException) {
				WCMException myEx = (WCMException) ex;
				errorCode = myEx.getErrNo();
			}

			logger.error("ERROR:", ex);
			oResult.put("error", "上传失败，错误号[" + errorCode + "]");
			ResponseUtil.json(response, oResult.toString());
		} finally {
			timer.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("end!use[" + timer.getTime() + "]ms");
			}
		}
	}

	/**
	 * Reads ueditor/config.json from the classpath as UTF-8 and returns it, wrapped as a JSONP
	 * call when a callback name is given.
	 */
	private void loadUEditorConfig(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		InputStream is = this.getClass().getClassLoader().getResourceAsStream("ueditor/config.json");
	    InputStreamReader isr;
	    int re;
	    isr = new InputStreamReader(is, "utf-8");
        String result = "";
        // Builds the text one character at a time; the resource is parsed as JSON afterwards, so
        // invalid JSON makes fromObject throw out of this method.
        while ((re = isr.read()) != -1) {
              result += (char) re;
        }
        isr.close();
	    String callback = request.getParameter("callback");
		net.sf.json.JSONObject jsonObject = net.sf.json.JSONObject.fromObject(result);
		response.setContentType("text/html;charset=UTF-8");
		// The callback is only used when it looks like a dotted script identifier; "cb.handle" is
		// wrapped as cb.handle({...}), while a value such as "alert(1)" fails the pattern and
		// plain JSON is returned.
		if (StringUtils.isNotEmpty(callback) && callback.matches("^[A-Za-z_$][\\w$.]*$"))
		{
			ResponseUtil.json(response, (callback + "(" + jsonObject.toString() + ")"));
		}
		else
		{
			ResponseUtil.json(response, jsonObject.toString());
		}
	}
	
	/**
	 * ueditor，上传失败警告语
	 * 
	 * @param response
	 * @param sErrorMsg
	 */
    private void writeErrorInoForEditor(HttpServletResponse response,
            String sErrorMsg) throws IOException {
        //格式：0 + 分隔标记 + 错误内容 + 分隔标记 + ERROR标记
        sErrorMsg = "0<!--##########-->" + sErrorMsg;
        // The result has the form "0<!--##########-->message<!--##########--><!--ERROR-->" and is
        // written as raw text, not JSON.
        sErrorMsg += "<!--##########--><!--ERROR-->";
        response.getWriter().write(sErrorMsg);
    }

	/**
	 * Builds the shared commons-fileupload parser: temporary files go to the "ST" path from
	 * FilesMan, and the per-file limit comes from UPLOAD_SIZE in MB.
	 */
	private ServletFileUpload initFileUpload() throws WCMException {
		FilesMan aFilesMan = FilesMan.getFilesMan();
		String sUploadTempPath = aFilesMan.getPathConfigValue("ST", 0);
		String sFileSize = ConfigServer.getServer().getSysConfigValue("UPLOAD_SIZE", "30");
		int nFileSize = Integer.parseInt(sFileSize);
		DiskFileItemFactory f = new DiskFileItemFactory();
		f.setRepository(new File(sUploadTempPath));
		// 内存缓冲区，超过后写入临时文件
		f.setSizeThreshold(8192); //1024 * 8
		ServletFileUpload upload = new ServletFileUpload(f);
		upload.setHeaderEncoding("UTF-8");
		// With the default "30" this is 1048576 * 30 = 31,457,280 bytes per file; UPLOAD_SIZE must
		// parse as an int or Integer.parseInt throws.
		upload.setFileSizeMax(1048576 * nFileSize); // 单个文件大小上限，单位M，由UPLOAD_SIZE配置（默认30）
		// The whole request, all parts together, is capped at 60 MB regardless of UPLOAD_SIZE.
		upload.setSizeMax(62914560L); // 允许总文件最大60M=1024 * 1024 * 60
		return upload;
	}
	/**
	 * 通用文件的上传
	 * @param request
	 * @param response
	 * @throws IOException
	 */
    private void uploadFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("upload....");
        }

        DebugTimer timer = new DebugTimer();
        timer.start();

        JSONObject oResult = new JSONObject();

        try {
            // POST_ENCODING is a static field, so this setting applies to every later RFC1867
            // parse in the process, not just this request.
            RFC1867InputStream.POST_ENCODING = "UTF-8";

            FilesMan aFilesMan = FilesMan.getFilesMan();
            String sUploadTempPath = aFilesMan.getPathConfigValue("ST", 0);
            RFC1867ServletRequest oUploadHelper = new RFC1867ServletRequest(request, sUploadTempPath);

            HttpServletRequest newRequest = oUploadHelper;
            // The wrapper parses the multipart body, so getParameter on it can read form fields
            // that the plain request would not expose.
            String sType = newRequest.getParameter("type");
            String sysConfigSize = null;
            if (!CMyString.isEmpty(sType)) {
                if (paramNameMap.size() == 0) {
                    initParamesMap();
                }
                // An unknown type is used upper-cased as the key itself; for example
                // type=imagesize maps to DOC_APPENDIX_IMAGE_SIZE_LIMIT, while type=foo looks up
                // FOO.
                String sConfigKey = sType.toUpperCase();
                for (Map.Entry<String, String> oEntry : paramNameMap.entrySet()) {
                    if (oEntry.getValue().equalsIgnoreCase(sType)) {
                        sConfigKey = oEntry.getKey();
                        break;
                    }
                }
                // A missing key yields "0", and a limit of 0 disables the size check below.
                sysConfigSize = ConfigServer.getServer().getSysConfigValue(sConfigKey, "0");
            } else {
                // Without a type the general limit applies, 30720 KB (30 MB) by default.
                sysConfigSize = ConfigServer.getServer().getSysConfigValue("DEFAULT_FILE_UPLOAD_SIZE_LIMIT", "30720");
            }

            String sSaveFile = null;
            String sErrorMsg = null;

            // Only the part named "file" is read; a missing part and an empty part get the same
            // "empty file" message.
            RFC1867FormPart oFileHelper = oUploadHelper.getFormPart("file");
            if (oFileHelper == null) {
				sErrorMsg = LocaleServer.getString("file_upload_dowith.label.noContent", "文件为空");
				oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                logger.error("upload file is empty");
                return;
            }
            if (oFileHelper.getSize() <= 0L) {
                sErrorMsg = LocaleServer.getString("file_upload_dowith.label.noContent", "文件为空");
                oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                logger.error("upload file is empty");
                return;
            }

            // An empty extension shows as "无后缀" in the message, since isForbidFileExt refuses
            // files without one.
            if (this.isForbidFileExt(oFileHelper.getFileName())) {
                sErrorMsg = CMyString.format(
                        LocaleServer.getString("file_upload_dowith.jsp.forbid_upload_filetype", "系统禁止上传{0}格式的文件！"),
                        new String[] {
                                CMyString.showEmpty(CMyFile.extractFileExt(oFileHelper.getFileName()).toUpperCase(), "无后缀")
                        });
                oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                return;
            }
            long lSize = oFileHelper.getSize();
            if (lSize <= 0L) {
                sErrorMsg = LocaleServer.getString("file_upload_dowith.label.noFileFound", "本地文件不存在");
                oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                return;
            }

            try {
                long nRestrictSize = 0L;
                // Checks only run when the configured value is non-empty and positive, and the
                // limit is in KB: "30720" means refusing anything over 31,457,280 bytes.
                if (!CMyString.isEmpty(sysConfigSize) && (nRestrictSize = Long.parseLong(sysConfigSize)) > 0L
                        && lSize > nRestrictSize * 1024L) {
                    // The MB figure in the message is rounded to two decimals: 5000 KB gives
                    // 4.8828125, then Math.round(488.28125) = 488, and 488 / 100 = 4.88.
                    Float fSizeToM = Float.parseFloat(sysConfigSize);
                    fSizeToM = fSizeToM / 1024;
                    fSizeToM = (float) Math.round(fSizeToM * 100) / 100;
                    sErrorMsg = CMyString
                            .format(LocaleServer.getString("file_upload_dowith.filesize.toolarge1",
                                                "上传文件大小超过系统配置的最大值 {0}M，请重新选择文件！"),
                                        new String[] {
                                                "" + fSizeToM });
                    oResult.put("error", sErrorMsg);
                    ResponseUtil.json(response, oResult.toString());
                    return;
                }
            } catch (Exception ex) {
                throw ex;
            }
            timer.stop();
            if (logger.isDebugEnabled()) {
                logger.debug("start write file.....before use[" + timer.getTime() + "]ms");
            }
            timer.start();

            // The extension comes from the part's file type as the upload helper reports it, not
            // from re-parsing the client name.
            sSaveFile = aFilesMan.getNextFilePathName("U0", oFileHelper.getFileType());
            oFileHelper.writeTo(new File(sSaveFile)); // 写入文件
            timer.stop();
            if (logger.isDebugEnabled()) {
                logger.debug("end write file!before use[" + timer.getTime() + "]ms");
            }
            timer.start();

            // Strips both "/" and "\" directories, so names sent by different client systems
            // reduce to the bare file name.
            String strShowName = CMyFile.extractFileName(oFileHelper.getFileName(), "/");
            strShowName = CMyFile.extractFileName(strShowName, "\\");

            String sUploadName = CMyFile.extractFileName(sSaveFile);

            File srcFile = new File(sSaveFile);
            if ((srcFile.isDirectory()) || (!srcFile.exists())) {
                logger.error("文件上传失败！", new Exception("who do this?"));
            }

            oResult.put("success", "上传成功！");
            oResult.put("imgName", sUploadName);
            // Unlike the image handlers, this returns a web URL mapped from the stored name, not a
            // scaled-image read URL.
            oResult.put("imgSrc", WCMServiceHelper.mapWebURLOfFile(sUploadName));
            ResponseUtil.json(response, oResult.toString());

            timer.stop();
            if (logger.isDebugEnabled())
                logger.debug("End! before use[" + timer.getTime() + "]ms");

            return;
        } catch (Throwable ex) {
            int errorCode = 0;
            if (ex instanceof WCMException) {
                WCMException myEx = (WCMException) ex;
                errorCode = myEx.getErrNo();
            }

            logger.error("ERROR:", ex);

            oResult.put("error", "上传失败，错误号[" + errorCode + "]");

            ResponseUtil.json(response, oResult.toString());
        }

    }
	
	/**
	 * 基于RFC1867解析的图片上传，返回图片名及读取地址
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
    private void uploadImage(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("upload....");
        }

        DebugTimer timer = new DebugTimer();
        timer.start();

        JSONObject oResult = new JSONObject();

        try {
            RFC1867InputStream.POST_ENCODING = "UTF-8";

            FilesMan aFilesMan = FilesMan.getFilesMan();
            String sUploadTempPath = aFilesMan.getPathConfigValue("ST", 0);
            RFC1867ServletRequest oUploadHelper = new RFC1867ServletRequest(request, sUploadTempPath);

            HttpServletRequest newRequest = oUploadHelper;
            String sType = newRequest.getParameter("type");
            String sysConfigImageSize = null;
            if (!CMyString.isEmpty(sType)) {
                if (paramNameMap.size() == 0) {
                    initParamesMap();
                }

                sysConfigImageSize = ConfigServer.getServer().getSysConfigValue(sType.toUpperCase(), "0");
            }

            String sSaveFile = null;
            String sErrorMsg = null;

            RFC1867FormPart oFileHelper = oUploadHelper.getFormPart("file");
            if (oFileHelper == null) {
				sErrorMsg = LocaleServer.getString("file_upload_dowith.label.noContent", "文件为空");
				oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                return;
            }
            if (oFileHelper.getSize() <= 0L) {
                sErrorMsg = LocaleServer.getString("file_upload_dowith.label.noContent", "文件为空");
                oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                return;
            }

            if (this.isForbidFileExt(oFileHelper.getFileName())) {
                sErrorMsg = CMyString.format(
                        LocaleServer.getString("file_upload_dowith.jsp.forbid_upload_filetype", "系统禁止上传{0}格式的文件！"),
                        new String[] {
                                CMyString.showEmpty(CMyFile.extractFileExt(oFileHelper.getFileName()).toUpperCase(), "无后缀")
                        });
                oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                return;
            }
            long lSize = oFileHelper.getSize();
            if (lSize <= 0L) {
                sErrorMsg = LocaleServer.getString("file_upload_dowith.label.noFileFound", "本地文件不存在");
                oResult.put("error", sErrorMsg);
                ResponseUtil.json(response, oResult.toString());
                return;
            }

            try {
                long nRestrictSize = 0L;
                if (!CMyString.isEmpty(sysConfigImageSize) && (nRestrictSize = Long.parseLong(sysConfigImageSize)) > 0L
                        && lSize > nRestrictSize * 1024L) {
                    Float fImageSizeToM = Float.parseFloat(sysConfigImageSize);
                    fImageSizeToM = fImageSizeToM / 1024;
                    fImageSizeToM = (float) Math.round(fImageSizeToM * 100) / 100;
                    sErrorMsg = CMyString
                            .format(LocaleServer.getString("file_upload_dowith.filesize.toolarge1",
                                                "上传文件大小超过系统配置的最大值 {0}M，请重新选择文件！"),
                                        new String[] {
                                                "" + fImageSizeToM });
                    oResult.put("error", sErrorMsg);
                    ResponseUtil.json(response, oResult.toString());
                    return;
                }
            } catch (Exception ex) {
                throw ex;
            }
            timer.stop();
            if (logger.isDebugEnabled()) {
                logger.debug("start write file.....before use[" + timer.getTime() + "]ms");
            }
            timer.start();

            sSaveFile = aFilesMan.getNextFilePathName("U0", oFileHelper.getFileType());
            oFileHelper.writeTo(new File(sSaveFile)); // 写入文件
            timer.stop();
            if (logger.isDebugEnabled()) {
                logger.debug("end write file!before use[" + timer.getTime() + "]ms");
            }
            timer.start();

            String strShowName = CMyFile.extractFileName(oFileHelper.getFileName(), "/");
            strShowName = CMyFile.extractFileName(strShowName, "\\");

            String sUploadName = CMyFile.extractFileName(sSaveFile);

            File srcFile = new File(sSaveFile);
            if ((srcFile.isDirectory()) || (!srcFile.exists())) {
                logger.error("文件上传失败！", new Exception("who do this?"));
            }

            oResult.put("success", "上传成功！");
            oResult.put("imgName", sUploadName);
            oResult.put("imgSrc", WCMServiceHelper.getReadImgURL(sUploadName, 600));
            ResponseUtil.json(response, oResult.toString());

            timer.stop();
            if (logger.isDebugEnabled())
                logger.debug("End! before use[" + timer.getTime() + "]ms");

            return;
        } catch (Throwable ex) {
            int errorCode = 0;
            if (ex instanceof WCMException) {
                WCMException myEx = (WCMException) ex;
                errorCode = myEx.getErrNo();
            }

            logger.error("ERROR:", ex);

            oResult.put("error", "上传失败，错误号[" + errorCode + "]");

            ResponseUtil.json(response, oResult.toString());
        }

    }
    
	/**
	 * Runs once before requests are served; isAllowIPPath reads the array filled here, so the
	 * whitelist only changes when the servlet is initialised again.
	 */
	@Override
	public void init() throws ServletException {
		String sServiceAllowIPs = CMyString.showEmpty(ConfigServer.getServer().getInitProperty("SERVICE_ALLOW_IPS"));
		m_pAllowIPPaths = sServiceAllowIPs.split(",");
	}
	
	/**
	 * Comma-separated whitelist patterns from SERVICE_ALLOW_IPS; entries are trimmed when used,
	 * and empty ones are ignored.
	 */
	private String[] m_pAllowIPPaths = null;
	
	/**
	 * 判断是否禁止上传的扩展名
	 * 
	 * @param fileName
	 *            文件名
	 * @return 是否禁止的扩展名
	 */
	public boolean isForbidFileExt(String fileName) {
		// Refuses by default: no extension, no FILE_UPLOAD_SUFFIX_CONFIG, or an unknown mode all
		// return true.
		String strExt = CMyFile.extractFileExt(fileName).toUpperCase();
		if (CMyString.isEmpty(strExt)) {
			return true;
		}
		String strSuffixConfig = ConfigServer.getServer().getInitProperty("FILE_UPLOAD_SUFFIX_CONFIG");
		if (CMyString.isEmpty(strSuffixConfig)) {
			return true;
		}
		// Allow-list mode: the list value must be non-empty, else everything is forbidden; the
		// extension must appear as a whole comma-separated entry.
		if ("FILE_UPLOAD_ALLOW_SUFFIX".equals(strSuffixConfig)) {
			String strAllowExt = ConfigServer.getServer().getInitProperty(strSuffixConfig);
			if (CMyString.isEmpty(strAllowExt)) {
				return true;
			}
			strAllowExt = strAllowExt.toUpperCase().trim();
			// Surrounding both strings with commas makes matches whole-entry: with "jpg,png",
			// "a.png" finds ",PNG," and is allowed, while "a.pn" finds no ",PN," and is forbidden.
			return ("," + strAllowExt + ",").indexOf("," + strExt + ",") < 0;
		} else if ("FILE_UPLOAD_FORBIDEN_SUFFIX".equals(strSuffixConfig)) {
			// Forbid-list mode is the reverse: an empty list forbids nothing, and a listed
			// extension such as ",EXE," is refused.
			String strForbidExt = ConfigServer.getServer().getInitProperty(strSuffixConfig);
			if (CMyString.isEmpty(strForbidExt)) {
				return false;
			}
			strForbidExt = strForbidExt.toUpperCase().trim();
			return ("," + strForbidExt + ",").indexOf("," + strExt + ",") >= 0;
		} else {// 未知的配置方式一律禁止
			return true;
		}
	}
	
	/**
	 * Open to anonymous callers: maps the requested name to its storage folder, confirms it stays
	 * inside that folder, scales it to the requested width, and streams the converted file.
	 */
	private void readImgAndScale(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("upload....");
		}

		String sFileName = request.getParameter("FileName");
		if (sFileName == null || sFileName.trim().length() == 0) {
			writeError(response, "上传入文件名为空！");
			return;
		}
		int nScaleWidth = 0;
		
		// ScaleWidth is optional and stays 0 when absent; a non-integer value gets a JSON error
		// before any file access.
		String sValue = request.getParameter("ScaleWidth");
		if (!CMyString.isEmpty(sValue)) {
			try {
				nScaleWidth = Integer.parseInt(sValue);
			} catch (Exception e) {
				writeError(response, "ScaleWidth不是整型数");
				return;
			}
		}

		try {
			FilesMan currFilesMan = FilesMan.getFilesMan();
			String sFileExt = CMyFile.extractFileExt(sFileName);

			// FilesMan maps the file name to its storage folder, and the name is appended to that
			// folder to form the source path.
			String sFilePath = currFilesMan.mapFilePath(sFileName, 0);
			String sSrcAbsolutFileName = sFilePath + sFileName;
			// Refuses names that resolve outside the mapped folder, for example one containing
			// "../", before the image converter touches the file.
			if (!isInsideFolder(sFilePath, sSrcAbsolutFileName)) {
				writeError(response, "Fail to read img!");
				return;
			}
			// The converter returns the path of the file actually sent, which may differ from the
			// source path.
			String sNewAbsolutFileName = ImgFileHelperForReadImg.convert(
					sSrcAbsolutFileName, nScaleWidth);

			String sImageType = sFileExt;
			// Unlike validateImageRight, the extension is not trimmed here; "jpg" and "jpe" become
			// "jpeg", and other values pass through.
			if (sFileExt.equals("jpe") || sFileExt.equals("jpg"))
				sImageType = "jpeg";
			String sContentType = "image/" + sImageType;
			ResponseUtil.responseStream(response, sContentType,
					new File(sNewAbsolutFileName));
		} catch (Exception e) {
			logger.error("Fail to read img!", e);
			writeError(response, "Fail to read img!" + e.getMessage());
			return;
		}
	}
	
	/**
	 * Canonical paths resolve "." and ".." and symbolic links, so the prefix test compares where
	 * both paths really point.
	 */
	private static boolean isInsideFolder(String _sBasePath, String _sFilePath) throws IOException
	{
		String sBase = new File(_sBasePath).getCanonicalPath();
		String sFile = new File(_sFilePath).getCanonicalPath();
		// Adding the separator keeps sibling folders from matching: base /data/img does not accept
		// /data/img2/x.jpg, since "/data/img/" is not its prefix.
		if (!sBase.endsWith(File.separator)) {
			sBase = sBase + File.separator;
		}
		// The base folder itself fails the test, because its canonical path lacks the trailing
		// separator.
		return sFile.startsWith(sBase);
	}
	
	/**
	 * Writes a JSON object with a single "error" key, for readImgAndScale's failures.
	 */
	private void writeError(HttpServletResponse response, String _sError) throws IOException
	{
		JSONObject oResult = new JSONObject();
		oResult.put("error", _sError);
		ResponseUtil.json(response, oResult.toString());
	}
	
	/**
	 * 判断客户端ip是否在白名单内，支持*.*.*.*等通配方式
	 * 
	 * @param sAccessIPPath
	 * @return
	 */
	private boolean isAllowIPPath(String sAccessIPPath) {
		// Returns true as soon as any non-empty pattern matches the client address; blank entries
		// are skipped.
		if (m_pAllowIPPaths.length == 0) {
			return false;
		}
		for (int i = 0; i < m_pAllowIPPaths.length; i++) {
			String sAllowIPPath = m_pAllowIPPaths[i].trim();
			if (!CMyString.isEmpty(sAllowIPPath)) {
				boolean bInnerResult = true;

				if (!isAllowIP(sAllowIPPath, sAccessIPPath)) {
					bInnerResult = false;
				}
				if (bInnerResult) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compares dot-separated segments in order, where "*" in the pattern matches any one segment.
	 */
	private boolean isAllowIP(String _sStandardAddr, String _sRemoteAddr) {
		if (CMyString.isEmpty(_sStandardAddr)) {
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("_sStandardAddr:" + _sStandardAddr + ";_sRemoteAddr:" + _sRemoteAddr);
		}
		String[] pAllowIPList = _sStandardAddr.split("\\.");
		String[] pRemoteIPList = _sRemoteAddr.split("\\.");
		if (pAllowIPList.length != pRemoteIPList.length) {
			return false;
		}

		// Non-wildcard segments are compared as plain strings, so "010" and "10" count as
		// different.
		for (int j = 0; j < pRemoteIPList.length; j++) {
			if (!pAllowIPList[j].equals("*")) {
				if (!pRemoteIPList[j].equals(pAllowIPList[j])) {
					return false;
				}
			}
		}
		return true;
	}

}
