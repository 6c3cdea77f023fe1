package com.calbedor.gov.editorcenter.weixin.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 微信消息的一条素材：消息（WXMESSAGEID）引用的一篇稿件（WXDOCID）及其在消息中的顺序（WXCONTENTORDER）。
 * 表XWCMWXMESSAGECONTENT，主键WXMESSAGECONTENTID。
 */
public class WXMessageContent extends CMSObj {

	public static final String DB_TABLE_NAME = "XWCMWXMESSAGECONTENT";

	public static final String DB_ID_NAME = "WXMESSAGECONTENTID";

	/** 对象类型，与SpecialAuthHostForWXMessageContent注册的权限宿主类型一致 */
	public static final int OBJ_TYPE = 2124132129;

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public boolean isValid() throws WCMException {
		// Only new records must reference a message. Updates to an existing row are not checked.
		if (isAddMode() && getWxMessageId() <= 0) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(WXMessageContent.class,
					"WXMessageContent.label1", "属性WXMESSAGEID没有设置(WXMessageContent.isValid)"));
		}
		return true;
	}

	public static WXMessageContent createNewInstance() throws WCMException {
		return (WXMessageContent) BaseObj.createNewInstance(WXMessageContent.class);
	}

	public static WXMessageContent findById(int _nId) throws WCMException {
		// Ids of 0 or below return null without a lookup.
		if (_nId <= 0) {
			return null;
		}
		return (WXMessageContent) BaseObj.findById(WXMessageContent.class, _nId);
	}

	/** 所属消息的ID */
	public int getWxMessageId() {
		// Returns 0 when unset, which isValid treats as missing.
		return getPropertyAsInt("WXMESSAGEID", 0);
	}

	public boolean setWxMessageId(int _nWxMessageId) throws WCMException {
		return setProperty("WXMESSAGEID", _nWxMessageId);
	}

	/** 引用的稿件（元数据）ID */
	public int getWxDocId() {
		return getPropertyAsInt("WXDOCID", 0);
	}

	public boolean setWxDocId(int _nWxDocId) throws WCMException {
		return setProperty("WXDOCID", _nWxDocId);
	}

	/** 在消息中的顺序，从1开始 */
	public int getWxContentOrder() {
		// Returns 0 when unset. New contents are numbered after the message's current maximum
		// order.
		return getPropertyAsInt("WXCONTENTORDER", 0);
	}

	public boolean setWxContentOrder(int _nOrder) throws WCMException {
		return setProperty("WXCONTENTORDER", _nOrder);
	}
}
