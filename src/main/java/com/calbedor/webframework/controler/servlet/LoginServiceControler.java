/*
 * Handles login, logout and login-status requests that are routed by path info. Each handler
 * builds a LoginHelper over the request and servlet context, checks parameters, and writes one
 * JSON MlfMessage (status 1 on success, 3 on failure) through write. service first puts the system
 * user into ContextHelper, and a successful login replaces it with the logged-in user. The /login
 * and /login8531 paths take Base64-encoded credentials and may require a session verification
 * code. The /applogin path takes plain parameters and returns an encrypted token, the session id
 * and an expiry time.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Base64Util;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.RemoteAddrUtil;
import com.calbedor.mlf.log.MyLogServer;
import com.calbedor.presentation.util.LoginHelper;
import com.calbedor.presentation.util.ResponseHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Servlet implementation class LoginServiceControler
 */
public class LoginServiceControler extends HttpServlet {
	private static Logger logger = Logger.getLogger(LoginServiceControler.class);
	private static final long serialVersionUID = 1L;
	private static final long SESSION_EXPIRE = 30L;

	/**
	 * Overriding service lets every HTTP method reach the same path dispatch.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		// The system user is set before any handler runs, so the context already holds a user
		// during lookups such as User.findByName.
		ContextHelper.setLoginUser(User.getSystem());
		try {
			String pathInfo = request.getPathInfo();
			if ("/applogin".equals(pathInfo)) {
				doAppLogin(request, response);
				return;
			} else if ("/login".equals(pathInfo)) {
				// Both login paths call login8531 and differ only in the flag. Their exceptions
				// are logged and no further response is written.
				try {
					login8531(request, response, true);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				return;
			} else if ("/checkLogin".equals(pathInfo)) {
				checkLogin(request, response);
				return;
			} else if ("/logout".equals(pathInfo)) {
				logout(request, response);
				return;
			} else if ("/login8531".equals(pathInfo)) {
				try {
					login8531(request, response, false);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				return;
			}
		} catch (WCMException ex) {
			logger.error(ex.getMyMessage(), ex);
			return;
		}
		// A path that matches no route is logged, and a plain welcome text is written instead of
		// JSON.
		logger.error("您在请求啥：" + request.getPathInfo());
		write(response, "欢迎访问！");
	}

	/**
	 * The steps run in a fixed order: decode and check the user name, decode and check the
	 * password, check the verification code, look up the user, then call LoginHelper.login. Any
	 * failed step writes a status-3 message and returns.
	 */
	private void login8531(HttpServletRequest request, HttpServletResponse response, boolean _isWCM)
			throws IOException, DocumentException, WCMException {
		ServletContext context = this.getServletContext();
		LoginHelper oLoginHelper = new LoginHelper(request, context);
		String UserName = request.getParameter("UserName");
		// The parameter is Base64-decoded before the empty check, so a value that decodes to
		// nothing is rejected like a missing one.
		UserName = Base64Util.decode(UserName);
		if (CMyString.isEmpty(UserName)) {
			MlfMessage mlfmsg = new MlfMessage(3, "请填写用户名！");
			write(response, mlfmsg.toJSONString());
			return;
		}
		String Password = request.getParameter("Password");
		Password = Base64Util.decode(Password);
		if (CMyString.isEmpty(Password)) {
			MlfMessage mlfmsg = new MlfMessage(3, "请填写密码！");
			write(response, mlfmsg.toJSONString());
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(UserName);
		}

		// On failure verifyCode has already written the error response, so this method only
		// returns.
		boolean isVerifyCode = verifyCode(request, response);
		if (!isVerifyCode) {
			return;
		}

		// 先看下是否存在人员
		User oCurrUser = User.findByName(UserName);
		if (null == oCurrUser) {
			MlfMessage mlfmsg = new MlfMessage(3, "当前用户名不存在");
			write(response, mlfmsg.toJSONString());
			return;
		}
		int code = 9999;
		try {
			code = oLoginHelper.login(UserName, Password);
		} catch (WCMException e) {
			logger.error(e.getMessage(), e);
			String message = e.getMessage();
			// When the exception has a cause, the cause's message is shown instead of the
			// wrapper's.
			if (e.getCause() != null) {
				Throwable cause = e.getCause();
				message = cause.getMessage();
			}
			MlfMessage mlfmsg = new MlfMessage(3, "登录失败！原因【" + message + "】");
			write(response, mlfmsg.toJSONString());
			return;
		}
		String msg = LoginHelper.getErrorMsg(code);
		// Only code 30 counts as success here. Every other code is passed through getErrorMsg and
		// returned as the failure message.
		if (code == 30) {
			User loginUser = oLoginHelper.getLoginUser();
			// Clearing before initContext drops the system user that service set, so the context
			// carries only the logged-in user.
			ContextHelper.clear();
			ContextHelper.initContext(loginUser);
			MlfMessage mlfmsg = new MlfMessage(1, "登录成功！");
			write(response, mlfmsg.toJSONString());
			return;
		}

		MlfMessage mlfmsg = new MlfMessage(3, msg);
		write(response, mlfmsg.toJSONString());
	}

	/**
	 * <p>
	 * Title: verifyCode
	 * </p>
	 * <p>
	 * Description: 对 isLocalAreaNetwork 为真的来源地址校验请求中的验证码
	 * </p>
	 * 
	 * @param request
	 * @param response
	 */
	private boolean verifyCode(HttpServletRequest request, HttpServletResponse response) {
		// The code check runs only when isLocalAreaNetwork returns true for the client address.
		// Otherwise this method returns true without reading "Code".
		String sRemoteAddr = RemoteAddrUtil.getRemoteAddr(request);
		if (isLocalAreaNetwork(sRemoteAddr)) {
			String sCode = request.getParameter("Code");
			sCode = Base64Util.decode(sCode);
			if (CMyString.isEmpty(sCode)) {
				MlfMessage mlfmsg = new MlfMessage(3, "请填写验证码！");
				write(response, mlfmsg.toJSONString());
				return false;
			}
			String code = (String) request.getSession(true).getAttribute("rand");
			// The stored code is removed before the comparison, so each code can be tried once.
			// After a wrong attempt a new code must be put into the session.
			request.getSession(true).removeAttribute("rand");
			if (logger.isDebugEnabled()) {
				logger.debug("request get code:" + sCode + ",session get code:" + code);
			}
			// The match ignores case, so "aB3x" matches "AB3X". If the session holds no code,
			// equalsIgnoreCase(null) is false and the check fails.
			if (!sCode.equalsIgnoreCase(code)) {
				MlfMessage mlfmsg = new MlfMessage(3, "验证码错误！");
				write(response, mlfmsg.toJSONString());
				return false;
			}
		}
		return true;
	}

	public static boolean isLocalAreaNetwork(String _remoteAddr) {
		// The result starts as true, and any AREANET entry for which isAllowIP returns false turns
		// it to false. An empty AREANET list gives true.
		boolean isArea = true;
		for (String sAreaNet : CheckNetworkControler.AREANET) {
			if (!isAllowIP(sAreaNet, _remoteAddr)) {
				isArea = false;
			}
		}
		return isArea;
	}

	/**
	 * <p>
	 * Title: isAllowIP
	 * </p>
	 * <p>
	 * Description: 判断IP是否可以访问
	 * </p>
	 * 
	 * @param _sStandardAddr
	 * @param _sRemoteAddr
	 * @return
	 */
	private static boolean isAllowIP(String _sStandardAddr, String _sRemoteAddr) {
		if (CMyString.isEmpty(_sStandardAddr)) {
			// 配置的地址为空时，任何IP都可以访问
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("_sStandardAddr:" + _sStandardAddr + ";_sRemoteAddr:" + _sRemoteAddr);
		}
		String[] pAllowIPList = _sStandardAddr.split("\\.");
		String[] pIPList = _sRemoteAddr.split("\\.");
		// A remote address with fewer than two dot segments, such as "::1", returns true without
		// any comparison.
		if (pIPList.length < 2) {
			return true;
		}
		String[] pRemoteIPList = { pIPList[0], pIPList[1] };
		if (logger.isDebugEnabled()) {
			logger.debug("_sStandardAddr:" + Arrays.toString(pAllowIPList) + ";_sRemoteAddr:"
					+ Arrays.toString(pRemoteIPList));
		}
		for (int j = 0; j < pRemoteIPList.length; j++) {
			if (!pRemoteIPList[j].equals(pAllowIPList[j])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 用户登出
	 * 
	 * @param request
	 * @param response
	 * @throws WCMException
	 */
	private void logout(HttpServletRequest request, HttpServletResponse response) throws WCMException {
		ServletContext context = this.getServletContext();
		ResponseHelper rspsHelper = new ResponseHelper(response);
		rspsHelper.initCurrentPage(request);

		LoginHelper oLoginHelper = new LoginHelper(request, context);
		User loginUser = null;
		// When the helper sees no login, only the thread context is cleared. Otherwise the context
		// is first set to the logged-in user, so that user is current during
		// oLoginHelper.logout().
		if (!oLoginHelper.checkLogin()) {
			loginUser = ContextHelper.getLoginUser();
			ContextHelper.clear();
		} else {
			loginUser = oLoginHelper.getLoginUser();
			ContextHelper.initContext(loginUser);
			oLoginHelper.logout();
		}
		response.setHeader("TRSNotLogin", "true");
		// getSession() creates a session if none exists, so there is always a session to
		// invalidate.
		request.getSession().invalidate(); // doLogout时清除session

		MlfMessage mlfmsg = new MlfMessage(1, "退出成功！");
		write(response, mlfmsg.toJSONString());
		return;
	}

	/**
	 * app登录
	 * 
	 * @param request
	 * @param response
	 * @throws WCMException
	 */
	private void doAppLogin(HttpServletRequest request, HttpServletResponse response) throws WCMException {
		ServletContext context = this.getServletContext();
		LoginHelper oLoginHelper = new LoginHelper(request, context);
		// Unlike login8531, the parameters here are not Base64-decoded, no verification code is
		// checked, and any existing login is ended first.
		if (oLoginHelper.checkLogin()) {// 已登录则先登出
			oLoginHelper.logout();
		}
		String UserName = request.getParameter("UserName");
		if (CMyString.isEmpty(UserName)) {
			MlfMessage mlfmsg = new MlfMessage(3, "请填写用户名！");
			write(response, mlfmsg.toJSONString());
			return;
		}
		String Password = request.getParameter("Password");
		if (CMyString.isEmpty(Password)) {
			MlfMessage mlfmsg = new MlfMessage(3, "请填写密码！");
			write(response, mlfmsg.toJSONString());
			return;
		}
		int code = 9999;
		try {
			code = oLoginHelper.login(UserName, Password);
		} catch (WCMException e) {
			logger.error(e.getMessage(), e);
			String message = e.getMessage();
			if (e.getCause() != null) {
				Throwable cause = e.getCause();
				message = cause.getMessage();
			}
			MlfMessage mlfmsg = new MlfMessage(3, "登录失败！原因【" + message + "】");
			write(response, mlfmsg.toJSONString());
			return;
		}
		String msg = LoginHelper.getErrorMsg(code);
		if (code == 30) {
			User loginUser = oLoginHelper.getLoginUser();
			ContextHelper.clear();
			ContextHelper.initContext(loginUser);

			MlfMessage mlfmsg = new MlfMessage(1, "登录成功！");
			String jsessionid = request.getSession().getId();
			// The plain text "name,sessionid" is encoded with the private key resource, and the
			// leading "RandomInfo=" is cut off. If this fails, the error is logged and "data" is
			// sent as an empty string while the login still succeeds.
			String security = UserName + "," + jsessionid;
			String EncryptSecurity = "";
			try {
				String sPrivateKeyPath = this.getClass().getResource("/mlfprivate.key").getPath();
				EncryptSecurity = oLoginHelper.createEncodeUserInfo(loginUser, sPrivateKeyPath, security);
				EncryptSecurity = EncryptSecurity.substring("RandomInfo=".length(), EncryptSecurity.length());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			mlfmsg.setProperty("data", EncryptSecurity);
			mlfmsg.setProperty("sessionId", jsessionid);
			// The expiry is the current time plus 1800000 ms, which is 30 minutes.
			mlfmsg.setProperty("expireTime", String.valueOf(System.currentTimeMillis() + 1800000L));
			MyLogServer.security(loginUser, CMyDateTime.now(), "security.user.login", "登录成功");
			write(response, mlfmsg.toJSONString());
			return;
		}
		MlfMessage mlfmsg = new MlfMessage(3, msg);
		write(response, mlfmsg.toJSONString());
	}

	/**
	 * 检测登录信息，结果只有true、false两种，true代表已成功登录，false表示未登录
	 * 
	 * @param request
	 * @param response
	 */
	private boolean checkLogin(HttpServletRequest request, HttpServletResponse response) {
		ServletContext context = this.getServletContext();
		LoginHelper oLoginHelper = new LoginHelper(request, context);
		boolean isLoging = oLoginHelper.checkLogin();
		// The body is the bare text "true" or "false", not JSON.
		write(response, isLoging + "");
		return isLoging;
	}

	/**
	 * The writer is flushed and closed in finally, so each response gets one write. Every handler
	 * returns right after its single call. Returns false only when getting or writing to the
	 * writer throws.
	 */
	private boolean write(HttpServletResponse response, String _content) {
		Writer writer = null;
		try {
			writer = response.getWriter();
			writer.write(_content);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace();
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * A console check of Base64Util encode and decode that is not part of request handling.
	 */
	public static void main(String[] args) {
		try {
			String UserName = "admin";
			String d = Base64Util.encode("admin");
			System.out.println(d);
			System.out.println(Base64Util.decode(UserName));
			System.out.println(Base64Util.decode("YWRtaW5fbWxm"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
