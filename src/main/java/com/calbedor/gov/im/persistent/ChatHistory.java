/*
 * Persistent chat message in WCMCHATHISTORY that holds its group, sender, text, a file URL and the
 * message creation time. Unlike ChatContact, this class does not override save, so MSGDATECREATED
 * is stored only if a caller sets it. ChatGroup.delete removes every history row of a group by
 * CHATGROUPID.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

public class ChatHistory extends CMSObj {

	public static final int OBJ_TYPE = 1995608089;

	public static final String DB_TABLE_NAME = "WCMCHATHISTORY";
	public static final String DB_ID_NAME = "HISTORYID";

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * Accepts every record; no field is checked here.
	 */
	public boolean isValid() throws WCMException {
		return true;
	}

	/**
	 * Ids of zero or below return null without a database lookup.
	 */
	public static ChatHistory findById(int HistoryId) throws WCMException {
		if (HistoryId <= 0){
			return null;
		}
		return (ChatHistory) BaseObj.findById(ChatHistory.class, HistoryId);
	}

	/**
	 * Returns 0 when CHATGROUPID is unset, which findById-style lookups treat as no group.
	 */
	public int getChatGroupId() {
		return getPropertyAsInt("CHATGROUPID", 0);
	}

	public boolean setChatGroupId(int ChatGroupId) throws WCMException {
		return setProperty("CHATGROUPID", ChatGroupId);
	}

	public int getSenderId() {
		return getPropertyAsInt("SENDERID", 0);
	}

	public boolean setSenderId(int SenderId) throws WCMException {
		return setProperty("SENDERID", SenderId);
	}

	public String getMsgContent() {
		return getPropertyAsString("MSGCONTENT");
	}

	public boolean setMsgContent(String MsgContent) throws WCMException {
		return setProperty("MSGCONTENT", MsgContent);
	}

	/**
	 * Read back as CMyDateTime, the same type setMsgDateCreated takes.
	 */
	public CMyDateTime getMsgDateCreated() {
		return getPropertyAsDateTime("MSGDATECREATED");
	}

	public boolean setMsgDateCreated(CMyDateTime MsgDateCreated)
			throws WCMException {
		return setProperty("MSGDATECREATED", MsgDateCreated);
	}

	public String getMsgFileUrl() {
		return getPropertyAsString("MSGFILEURL");
	}

	public boolean setMsgFileUrl(String MsgFileUrl) throws WCMException {
		return setProperty("MSGFILEURL", MsgFileUrl);
	}

	public static ChatHistory createNewInstance() throws WCMException {
		return (ChatHistory) BaseObj.createNewInstance(ChatHistory.class);
	}

}
