/*
 * Static helpers that pull Base64-encoded values out of sync-command requests. Each header helper
 * reads one header and decodes it with the charset named by the "encoding" header. It logs the raw
 * value with UTF-8 and GBK decodes for comparison, and it returns the header-charset result.
 * getParameter instead reads a request parameter, restores "+" characters lost to form decoding,
 * and returns the UTF-8 decode.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ProcessorUtil {
	
	private static final Logger LOG = Logger.getLogger( ProcessorUtil.class ) ;
	
	public static String getUserNameFromRequestHeader(HttpServletRequest req) {
		String userNameBase64 = req.getHeader( "userName" ) ;
		String encoding = req.getHeader("encoding");
		// The encoding header may be absent, so decode receives null; the result then depends on
		// Base64Util.
		String userName = Base64Util.decode(userNameBase64, encoding );

		// The UTF-8 and GBK decodes are for diagnosis only; the return value is the header-charset
		// decode.
		LOG.info("get user sync http request, userNameBase64:" + userNameBase64 + 
			", decode userName by headerEncoding:" + userName +
			", decode userName by UTF-8:" + Base64Util.decode(userNameBase64, "UTF-8") +
			", decode username by GBK:" + Base64Util.decode(userNameBase64, "GBK"));
		return userName;
	}

	public static String getGroupNameFromRequestHeader(HttpServletRequest req) {
		String groupNameBase64 = req.getHeader( "groupName" ) ;
		String encoding = req.getHeader("encoding");
		// Decoded the same way as the user name, with the shared "encoding" header.
		String groupName = Base64Util.decode(groupNameBase64, encoding );

		LOG.info("get group sync http request, groupNameBase64:" + groupNameBase64 + 
			", decode groupName by headerEncoding:" + groupName +
			", decode groupName by UTF-8:" + Base64Util.decode(groupNameBase64, "UTF-8") +
			", decode groupName by GBK:" + Base64Util.decode(groupNameBase64, "GBK"));
		return groupName;
	}
	
	public static String getParameter(HttpServletRequest request, String name) {
		// Returns null only when the parameter is absent; a parameter present with an empty value
		// continues to decoding.
		if (!request.getParameterMap().containsKey(name)) {
			return null;
		}
		String parameterValue = request.getParameter(name);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("original userxml in requset:" + parameterValue);
		}
		
		// Form decoding turns a literal "+" into a space, and "%2B" is the escaped "+". Both
		// replacements restore Base64 "+" characters, so "ab c" becomes "ab+c" again.
		parameterValue = StringHelper.replaceStr(parameterValue, "%2B", "+");
		parameterValue = StringHelper.replaceStr(parameterValue, " ", "+");
		
		String decodeParameterValueUTF8 = Base64Util.decode(parameterValue, "UTF-8");
		// The GBK decode only feeds the debug line below and is discarded.
		String decodeParameterValueGBK = Base64Util.decode(parameterValue, "GBK");
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("utf-8 value:" + decodeParameterValueUTF8 + "----------, gbk value:" + decodeParameterValueGBK);
		}
		
		// Always UTF-8; the "encoding" header plays no part in parameter decoding.
		return decodeParameterValueUTF8;
	}
	
	public static String getSourceNameFromRequestHeader(HttpServletRequest req) {
		String sourceNameBase64 = req.getHeader( "sourceName" ) ;
		String encoding = req.getHeader("encoding");
		// Source name goes through the same header-charset decode and triple logging as user and
		// group names.
		String sourceName = Base64Util.decode(sourceNameBase64, encoding );

		LOG.info("get sync http request, sourceNameBase64:" + sourceNameBase64 + 
			", decode sourceName by headerEncoding:" + sourceName +
			", decode sourceName by UTF-8:" + Base64Util.decode(sourceNameBase64, "UTF-8") +
			", decode sourceName by GBK:" + Base64Util.decode(sourceNameBase64, "GBK"));
		return sourceName;
	}

	public static String getGroupDnFromRequestHeader(HttpServletRequest req) {
		String groupDnBase64 = req.getHeader( "groupDN" ) ;
		String encoding = req.getHeader("encoding");
		// The group DN is decoded with the shared "encoding" header and returned as is, null
		// included.
		String groupDN = Base64Util.decode(groupDnBase64, encoding );

		LOG.info("get sync http request, groupDnBase64:" + groupDnBase64 + 
			", decode groupDN by headerEncoding:" + groupDN +
			", decode groupDN by UTF-8:" + Base64Util.decode(groupDnBase64, "UTF-8") +
			", decode groupDN by GBK:" + Base64Util.decode(groupDnBase64, "GBK"));
		return groupDN;
	}
}
