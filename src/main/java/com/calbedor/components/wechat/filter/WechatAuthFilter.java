/*
 * Answers "success" only when the caller's IP is in the APP_WECHAT_IP list and a signed payload
 * names a user who holds right 13 on a channel of the WeChat site; otherwise it sets 401 with no
 * body. The RandomInfo parameter is decoded as a Radix64 buffer holding an int user id, a UTF
 * string of &/= pairs and an int passed with the buffer to the verifier. The channel is looked up
 * by the wxId pair under the site returned by the WeChat manager. Any exception during decoding or
 * lookup becomes a false result.
 */
package com.calbedor.components.wechat.filter;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMySign;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.RemoteAddrUtil;
import com.calbedor.webframework.controler.servlet.ServiceControler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WechatAuthFilter extends ServiceControler {
	private static final String APP_WECHAT_IP = "APP_WECHAT_IP";

	private static final String PARAM_NAME_ENCODE = "RandomInfo";
	public static final String KEY_PRIVATE_PLATFORM_LOGIN = ConfigConstants.DIR_APPROOT
			+ "public_platform_log.key";

	private static final Logger LOG = Logger.getLogger(WechatAuthFilter.class);
	
	/**
	 * Obtained by id from the object factory when the instance is created; it supplies the WeChat
	 * site whose channels wxId is matched against.
	 */
	private IWeChatMgr m_WeChatMgr=(IWeChatMgr)DreamFactory.createObjectById("IWeChatMgr");

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		// The IP check runs before the payload is touched, so callers outside the list never reach
		// the signature code.
		if (!accessAble(req)) {
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		//校验权限
		boolean bResult=validAuth(req);
		if(!bResult){
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		PrintWriter out = res.getWriter();
		out.write("success");
		out.flush();
	}
	
	public boolean validAuth(HttpServletRequest req) {
		// A missing parameter gives null; getBytes then throws and the catch returns false.
		String strParamData = req.getParameter(PARAM_NAME_ENCODE);
		return checkEncodeInfo(KEY_PRIVATE_PLATFORM_LOGIN, strParamData);
	}


	/**
	 * 校验签名信息及用户对微信栏目的权限
	 * 
	 * @param sPublicKey
	 * @param strParamData
	 * @return
	 */
	public boolean checkEncodeInfo(String sPublicKey, String strParamData) {
		String strResult = "";
		if (LOG.isDebugEnabled()) {
			LOG.debug("sPublicKey:" + sPublicKey);
		}
		try {
			byte[] bSource = strParamData.getBytes();
			CMySign verifier = CMySign.getVerify(sPublicKey);

			byte[] bBase64 = verifier.decodeRadix64(bSource);

			ByteArrayInputStream fis = new ByteArrayInputStream(bBase64);
			DataInputStream dis = new DataInputStream(fis);

			// Step One: 解析第一段数据
			int iLen = dis.readInt(); // 用户ID
			// No user context is set here; the user is only needed for the right check at the end.
			User user = User.findById(iLen);
			// Step Two: 解析第二段数据
			String randomData = dis.readUTF(); // 验证字符串
			if (null == randomData) {
				randomData = "";
			}

			// Step Three: 校验签名
			int number = dis.readInt();
			// Verification covers the whole decoded buffer, so a mismatch denies access before any
			// pairs are parsed.
			if (!verifier.verify(bBase64, number)) {
				LOG.error("Invalid random info: Signature doesn't matched.");
				return false;
			}

			// For an empty pair string the result is null; the exception from the get below is
			// caught and denies access.
			Map<String, String> params = string2Map(randomData);
			
			String strWXId = params.get("wxId");
			// A payload without a non-empty wxId is denied.
			if(CMyString.isEmpty( strWXId ))return false;
			// wxId is matched against channel names only within the WeChat site's id, so a channel
			// with the same name in another site is not considered.
			Channel channel=Channel.findByName(m_WeChatMgr.getWXSite().getId(), strWXId);
			// The answer depends only on whether the user holds right 13 on that channel.
			boolean isRight=AuthServer.hasRight(user, channel, 13);
			return isRight;
		} catch (Exception e) {
			LOG.error("Failed to check login.", e);
			return false;
		}
	}
	
	/**
	 * 将&amp;与=分割的字符串转换为Map
	 * @param sReq
	 * @return
	 */
	public static Map<String, String> string2Map(String sReq) {
		return string2Map(sReq, "&", "=");
	}

	/**
	 * 将某种分割的字符串转换为Map
	 * 
	 * @param sReq
	 * @param sDelimStr
	 * @param pairDelimStr
	 * @return
	 */
	public static Map<String, String> string2Map(String sReq, String sDelimStr,
			String pairDelimStr) {
		// Null or empty input gives null; otherwise each token is split at its first '=' and
		// tokens without '=' are skipped.
		if (CMyString.isEmpty(sReq)) {
			return null;
		}

		Map<String, String> hashMap = new Hashtable<String, String>();

		StringTokenizer st = new StringTokenizer(sReq, sDelimStr);
		while (st.hasMoreTokens()) {
			String param = st.nextToken();
			int index = param.indexOf(pairDelimStr);
			if (index == -1) {// not found;
				continue;
			}
			String sValue = param.substring(index + 1, param.length()); // not include
																// delim str
			hashMap.put(param.substring(0, index), sValue); // not include delim
															// str
		}
		return hashMap;
	}

	/**
	 * 通过IP方式进行访问权限控制
	 * 
	 * @param req
	 * @return
	 */
	private boolean accessAble(HttpServletRequest req) {

		String sIp = RemoteAddrUtil.getRemoteAddr(req);
		String sAllowIP;
		try {
			sAllowIP = ConfigServer.getServer().getSysConfigValue(
					APP_WECHAT_IP, "");
			LOG.debug(APP_WECHAT_IP + ":" + sAllowIP);
			LOG.debug("ip->" + sIp);
			// An unset config value defaults to empty and is split on commas without trimming; any
			// exception here denies access.
			return CMyString.isAllowIP(sAllowIP.split(","), sIp);
		} catch (Exception e) {
			LOG.error("Failed to check the wechat ip.", e);
		}
		return false;
	}

}
