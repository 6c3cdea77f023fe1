package com.calbedor.gov.editorcenter.weixin.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 微信消息（图文消息）：属于某个公众号（WXID）和栏目（NODEID），由若干素材（WXMessageContent）组成，
 * 有流转状态（FLOWSTATUS：待编、待审、待签、已签发、回收站）和推送状态（PUBSTATUS：未发布、已发布、定时发布）。
 * 表XWCMWXMESSAGE，主键WXMESSAGEID。
 */
public class WXMessage extends CMSObj {

	public static final String DB_TABLE_NAME = "XWCMWXMESSAGE";

	public static final String DB_ID_NAME = "WXMESSAGEID";

	/** 对象类型，与SpecialAuthHostForWXMessage注册的权限宿主类型一致 */
	public static final int OBJ_TYPE = 981917128;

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
		// Only new records must carry a NODEID above 0. Updates to an existing row pass even when
		// NODEID is unset.
		if (isAddMode() && getNodeId() <= 0) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(WXMessage.class,
					"WXMessage.label1", "属性NODEID没有设置(WXMessage.isValid)"));
		}
		return true;
	}

	public static WXMessage createNewInstance() throws WCMException {
		return (WXMessage) BaseObj.createNewInstance(WXMessage.class);
	}

	public static WXMessage findById(int _nId) throws WCMException {
		// Ids of 0 or below return null without a lookup, so callers must handle null for both
		// missing and invalid ids.
		if (_nId <= 0) {
			return null;
		}
		return (WXMessage) BaseObj.findById(WXMessage.class, _nId);
	}

	/** 所属公众号的ID */
	public String getWxId() {
		return getPropertyAsString("WXID");
	}

	public boolean setWxId(String _sWxId) throws WCMException {
		return setProperty("WXID", _sWxId);
	}

	/** 所属栏目的ID */
	public int getNodeId() {
		// Returns 0 when unset, which isValid treats as missing.
		return getPropertyAsInt("NODEID", 0);
	}

	public boolean setNodeId(int _nNodeId) throws WCMException {
		return setProperty("NODEID", _nNodeId);
	}

	public String getMessageTitle() {
		return getPropertyAsString("MESSAGETITLE");
	}

	/** 消息类型（图文、文本、图片等，推送到微信中间件时作为MSGTYPE） */
	public String getMessageType() {
		return getPropertyAsString("MESSAGETYPE");
	}

	public boolean setMessageType(String _sMessageType) throws WCMException {
		return setProperty("MESSAGETYPE", _sMessageType);
	}

	/** 消息的图片（多媒体文件）字段 */
	public String getMultimediaPath() {
		return getPropertyAsString("MULTIMEDIAPATH");
	}

	public boolean setMultimediaPath(String _sMultimediaPath) throws WCMException {
		return setProperty("MULTIMEDIAPATH", _sMultimediaPath);
	}

	/** 流转状态，见WXConstants.FlowStatus */
	public int getFlowStatus() {
		// Returns 0 when unset. remove() stores the negated status and restore() negates it back,
		// so a stored status can be negative.
		return getPropertyAsInt("FLOWSTATUS", 0);
	}

	public boolean setFlowStatus(int _nFlowStatus) throws WCMException {
		return setProperty("FLOWSTATUS", _nFlowStatus);
	}

	/** 推送状态，见WXConstants.PubStatus */
	public int getPubStatus() {
		return getPropertyAsInt("PUBSTATUS", 0);
	}

	public boolean setPubStatus(int _nPubStatus) throws WCMException {
		return setProperty("PUBSTATUS", _nPubStatus);
	}

	/** 微信中间件返回的推送ID */
	public int getPUBID() {
		// Returns 0 until a push ID has been stored.
		return getPropertyAsInt("PUBID", 0);
	}

	public boolean setPubId(int _nPubId) throws WCMException {
		return setProperty("PUBID", _nPubId);
	}

	/** 定时推送的时间 */
	public CMyDateTime getMessagePubTime() {
		// timingPublish sets this together with PUBSTATUS, and clears it to null when a schedule
		// is cancelled.
		return getPropertyAsDateTime("MESSAGEPUBTIME");
	}

	public boolean setMessagePubTime(CMyDateTime _dtPubTime) throws WCMException {
		return setProperty("MESSAGEPUBTIME", _dtPubTime);
	}
}
