/*
 * Turns dotted operation keys such as "a.b.c" into right-type names and operation display names
 * for log text. The right type is the key minus its last segment; getRightTypeName maps it, with
 * two prefixes hard-coded before deferring to RightTypeHelper. getOperationDescByKey checks a
 * one-entry special table first, then loads the operation configs for the key's right type from
 * RightConfigServer into a cache. Both caches are touched only by that synchronized method.
 */
package com.calbedor.gov.editorcenter.constant;

import com.calbedor.DreamFactory;
import com.calbedor.auth.RightTypeHelper;
import com.calbedor.cms.auth.config.OperationConfig;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Keeps lazily filled static lookup caches, read and filled only under the class lock.
 */
public class MetaDataLogConstants {

	private static Logger logger = Logger.getLogger(MetaDataLogConstants.class);

	public static class FieldName {

		public static final String OPERUSERTRUENAME = "operUserTrueName";
	}

	/**
	 * APP操作类型---新建
	 */
	public static final int METADATA_APP_OPER_ADD = 1;

	/**
	 * APP操作类型---编辑
	 */
	public static final int METADATA_APP_OPER_EDIT = 2;

	/**
	 * 用户发送的类型
	 */
	public static final int TYPE_USER_TO_USER = 1;
	/**
	 * 无参数，列：查看最近联系人
	 */
	public static final int TYPE_USER_SELF = 2;
	/**
	 * 给渠道成员发的消息
	 */
	public static final int TYPE_CHANNEL_TO_CHANNEL = 3;
	/**
	 * 投稿素材
	 */
	public static final int TYPE_SHUCAI = 11;
	/**
	 * 投稿消息
	 */
	public static final int TYPE_WX_MESSAGE = 12;

	private static Map<String, Map<String, String>> opers = null;

	private static Map<String, String> specialOpers = null;

	/**
	 * 获取RightType的名称 *
	 * 
	 * @param _rightType
	 * @return
	 * @throws WCMException
	 */
	public static String getRightTypeName(String _rightType) throws WCMException {
		// Prefix checks run before the helper, so any type starting with these strings gets a
		// fixed name.
		if (_rightType.startsWith("release.source")) {
			return "资源中心";
		}
		if (_rightType.startsWith("paper.ft")) {
			return "飞腾日志回写";
		}
		return RightTypeHelper.getRightTypeName(_rightType);
	}

	/**
	 * 通过Key返回RightType (操作说明的私用) *
	 * 
	 * @param _OperKey
	 * @return
	 * @throws WCMException
	 */
	public static String getRightTypeNameByKey(String _OperKey) throws WCMException {
		// Keys with at most one dot, e.g. "websetsite.channel", are used as they are. A key with
		// more dots, e.g. "websetsite.channel.add", has its last segment stripped first to give
		// "websetsite.channel".
		if (getSubNumber(_OperKey, "\\.") <= 1) {
			return getRightTypeName(_OperKey);
		} else {
			return getRightTypeName(getRightTypeKey(_OperKey));
		}
	}

	/**
	 * 匹配包含特殊字符的子串个数
	 * 
	 * @param des
	 * @param reg
	 * @return
	 */
	private static int getSubNumber(String des, String reg) {
		// The second argument is a regular expression, so callers escape the dot to count literal
		// dots.
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(des);
		int count = 0;
		while (m.find()) {
			count++;
		}
		return count;
	}

	/**
	 * 通过Key返回操作的显示名称 *
	 * 
	 * @param _operKey
	 * @return
	 */
	public static synchronized String getOperationDescByKey(String _operKey) {
		// At least two dots are required, so that stripping the last segment still leaves a right
		// type containing a dot.
		if (getSubNumber(_operKey, "\\.") < 2) {
			logger.error("传入的Key有误！");
			return "";
		}
		// The special table is checked before the config lookup, so "release.source.delayfetch"
		// returns "预留" without loading anything.
		initSpecialOpers();
		if (specialOpers.containsKey(_operKey)) {
			return specialOpers.get(_operKey);
		}
		init(_operKey);
		// The cache is keyed by right type; each inner map goes from full operation name to
		// display name.
		Map<String, String> operkeyMap = opers.get(getRightTypeKey(_operKey));
		if (operkeyMap == null) {
			return "";
		}
		// This can return null when the right type loaded but has no operation with this exact
		// name.
		return operkeyMap.get(_operKey);
	}

	private static String getRightTypeKey(String _OperKey) {
		if (CMyString.isEmpty(_OperKey)) {
			return "";
		}
		int pos = _OperKey.lastIndexOf(".");
		// lastIndexOf returns -1 for a key with no dot, and substring would then throw, so callers
		// only pass keys already checked for dots.
		return _OperKey.substring(0, pos);
	}

	private static void initSpecialOpers() {
		if (specialOpers != null) {
			return;
		}
		specialOpers = new HashMap<String, String>();
		specialOpers.put("release.source.delayfetch", "预留");
	}

	private static void init(String _operKey) {
		String rightType = getRightTypeKey(_operKey);
		// The cache is reused only when it already holds this right type.
		if ((opers != null && (opers.containsKey(rightType)))) {
			return;
		}
		// Any other right type replaces the whole map, so the cache holds at most one right type
		// at a time. If no configs are found, it is left empty and the lookup above returns "".
		opers = new HashMap<String, Map<String, String>>();
		List<OperationConfig> operations = new ArrayList<OperationConfig>();
		RightConfigServer m_oServer = (RightConfigServer) DreamFactory.createObjectById("RightConfigServer");
		operations = m_oServer.getOperationConfigs(rightType);
		if (operations == null) {
			String logDesc = "Type为【" + rightType + "】的权限没有找到！";
			logger.error(logDesc);
			return;
		}
		Map<String, String> operkeyMap = new HashMap<String, String>();
		for (int i = 0; i < operations.size(); i++) {
			OperationConfig config = operations.get(i);
			// A duplicate operation name in the config list keeps the last display name.
			operkeyMap.put(config.getName(), config.getDispName());
		}
		opers.put(rightType, operkeyMap);
	}

}
