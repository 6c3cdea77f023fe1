/*
 * Names the personal and process version types and rewrites a version's JSON description so it
 * carries readable names. The rewrite parses the description, adds operation, source-channel,
 * destination-channel and media-type names alongside the keys it finds, and serialises the object
 * again. Keys that are absent are left untouched, so callers get back the input plus whichever
 * names could be resolved.
 */
package com.calbedor.gov.editorcenter.constant;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ExtObjectVersionConstants {

	private static Logger logger = Logger.getLogger(ExtObjectVersionConstants.class);

	/**
	 * 个人版本
	 */
	public final static int OBJECTVERSION_PERSONAL = 1;

	/**
	 * 流程版本
	 */
	public final static int OBJECTVERSION_PROCESS = 2;

	/**
	 * <code>ObjectVersion 的标记</code>
	 * <ul>
	 * <li>1：个人版本</li>
	 * </ul>
	 * <pre>
	 * 沿用SpecialVersion字段
	 * </pre>
	 */
	public static final int OBJECTVERSION_SPECIALVERSION = 1;

	/**
	 * <code>ObjectVersion 的中文说明</code>
	 * 
	 * @param _ExtType
	 *            对象类型
	 * @return 中文说明
	 * 
	 */
	public static String getObjectVersionDesc(int _ExtType) {
		// OBJECTVERSION_SPECIALVERSION also equals 1, so passing it returns "个人版本" as well.
		switch (_ExtType) {
		case OBJECTVERSION_PERSONAL:
			return "个人版本";
		case OBJECTVERSION_PROCESS:
			return "流程版本";
		default:
			return "";
		}
	}

	/**
	 * 将版本描述信息中的操作、栏目和渠道转换为中文名称
	 * 
	 * @param _versionDesc
	 * @return
	 * @throws WCMException
	 */
	public static String transferVersionDesc(String _versionDesc) throws WCMException {
		if (CMyString.isEmpty(_versionDesc)) {
			return "";
		}
		// JSONObject.fromObject throws a JSONException if the text is not a JSON object, and that
		// exception propagates to the caller.
		final JSONObject oJsonObject = JSONObject.fromObject(_versionDesc);

		if (oJsonObject.containsKey("OPERKEY")) {
			// 将操作Key转换为权限类型名称和操作名称
			final String sOperKey = oJsonObject.getString("OPERKEY");
			// An empty key still produces both description fields, set to "", so the output shape
			// stays the same.
			if (CMyString.isEmpty(sOperKey)) {
				oJsonObject.put("OPERSTATEDESC", "");
				oJsonObject.put("OPERATION", "");
			} else {
				oJsonObject.put("OPERSTATEDESC", MetaDataLogConstants.getRightTypeNameByKey(sOperKey));
				oJsonObject.put("OPERATION", MetaDataLogConstants.getOperationDescByKey(sOperKey));
			}
		}

		if (oJsonObject.containsKey("SRCCHNLID")) {
			// getInt throws if SRCCHNLID is not numeric.
			final int nSrcChnlId = oJsonObject.getInt("SRCCHNLID");
			final Channel oChannel = Channel.findById(nSrcChnlId);
			// A missing source channel is only logged and SRCCHNLNAME is not added, whereas a
			// missing destination channel below gets an explicit "".
			if (null == oChannel) {
				final String logDesc = "获取指定的源栏目失败[SRCCHNLID=" + nSrcChnlId + "]";
				logger.error(logDesc);
			} else {
				oJsonObject.put("SRCCHNLNAME", oChannel.getName());
			}
		}

		// 校验"转移至栏目"的名称
		if (oJsonObject.containsKey("DESCHNLID")) {
			final int nDesChnlId = oJsonObject.getInt("DESCHNLID");
			final Channel oChannel = Channel.findById(nDesChnlId);
			if (null == oChannel) {
				oJsonObject.put("DESCHNLNAME", "");
			} else {
				oJsonObject.put("DESCHNLNAME", oChannel.getName());
			}

			// 转换目标的MediaType到其中文描述
			if (oJsonObject.containsKey("MEDIATYPE")) {
				final int nMediaType = oJsonObject.getInt("MEDIATYPE");
				final String sMediaType = MediaTypeEnum.getMediaTypeDesc(nMediaType);
				if (CMyString.isEmpty(sMediaType)) {
					logger.info("没有获取到渠道中文描述");
				} else {
					oJsonObject.put("MEDIATYPENAME", sMediaType);
				}
			}
		}

		// The output keeps every original key and adds the resolved names.
		return oJsonObject.toString();
	}
}
