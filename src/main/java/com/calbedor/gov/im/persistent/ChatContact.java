/*
 * Persistent record in table WCMCHATCONTACT that ties a user (USERID) to a chat group
 * (CHATGROUPID) along with that group's type (GROUPTYPE). Values are read and written through the
 * inherited property map. Each save stamps OPERTIME with the current time before the inherited
 * save runs. ChatGroup.delete removes the contacts that match a group's type and id.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

public class ChatContact extends CMSObj {

	public static final int OBJ_TYPE = 1113682598;

	public static final String DB_TABLE_NAME = "WCMCHATCONTACT";
	public static final String DB_ID_NAME = "CHATCONTACTID";

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public boolean isValid() throws WCMException {
		return true;
	}

	/**
	 * Sets OPERTIME first so the timestamp is among the properties the inherited save writes.
	 */
	public void save(User loginUser) throws WCMException {
		this.setProperty("OPERTIME", CMyDateTime.now());
		super.save(loginUser);
	}

	/**
	 * Ids of zero or below return null without a lookup; 0 is also what the int getters here
	 * return for an unset property.
	 */
	public static ChatContact findById(int chatContactId) throws WCMException {
		if (chatContactId <= 0)
			return null;
		return (ChatContact) BaseObj.findById(ChatContact.class, chatContactId);
	}

	public int getUserId() {
		return getPropertyAsInt("USERID", 0);
	}

	public boolean setUserId(int userId) throws WCMException {
		return setProperty("USERID", userId);
	}

	public int getChatGroupId() {
		return getPropertyAsInt("CHATGROUPID", 0);
	}

	public boolean setChatGroupId(int chatGroupId) throws WCMException {
		return setProperty("CHATGROUPID", chatGroupId);
	}

	public int getGroupType() {
		return getPropertyAsInt("GROUPTYPE", 0);
	}

	/**
	 * Stores the int code of a ChatGroup.GroupTypeEnum constant, e.g. 2 for PUBCHAT, matching the
	 * GROUPTYPE that ChatGroup.delete filters on.
	 */
	public boolean setGroupType(int GroupTypeEnum) throws WCMException {
		return setProperty("GROUPTYPE", GroupTypeEnum);
	}
	
	public static ChatContact createNewInstance() throws WCMException {
		return (ChatContact) BaseObj.createNewInstance(ChatContact.class);
	}

}
