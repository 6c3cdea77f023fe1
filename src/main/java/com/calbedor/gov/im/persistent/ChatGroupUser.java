/*
 * Persistent link between a chat group and a user in WCMCHATGROUPUSER. Validity is checked by
 * querying the same table for a row with this object's CHATGROUPID and USERID, and save writes
 * only when no such row is found. Through this save, each group-user pair is stored at most once,
 * and ChatGroup.insert relies on this when it links the creator.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

public class ChatGroupUser extends CMSObj {

	public static final int OBJ_TYPE = 1447391321;

	public static final String DB_TABLE_NAME = "WCMCHATGROUPUSER";
	public static final String DB_ID_NAME = "CHATGROUPUSERID";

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
	 * Valid only when no stored row matches this group and user pair. For example, if group 5 is
	 * already linked to user 12, this returns false. The query is opened with a null login user.
	 */
	public boolean isValid() throws WCMException {
		//校验群组和用户关系不能重复
		WCMFilter groupUserFilter =  new WCMFilter(DB_TABLE_NAME, " CHATGROUPID = ? AND USERID = ? ", "");
		groupUserFilter.addSearchValues(this.getChatGroupId());
		groupUserFilter.addSearchValues(this.getUserId());
		ChatGroupUsers chatGroupUsers = ChatGroupUsers.openWCMObjs(null, groupUserFilter);
		return chatGroupUsers.isEmpty();
	}

	/**
	 * When isValid is false, the save is skipped without an exception, so the caller cannot tell
	 * from the call whether a row was written.
	 */
	public void save(User loginUser) throws WCMException {
		if(isValid()){
			super.save(loginUser);
		}
	}

	public static ChatGroupUser findById(int chatgroupUserId) throws WCMException {
		if (chatgroupUserId <= 0)
			return null;
		return (ChatGroupUser) BaseObj.findById(ChatGroupUser.class, chatgroupUserId);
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

	public boolean setChatGroupId(int ChatGroupId) throws WCMException {
		return setProperty("CHATGROUPID", ChatGroupId);
	}
	

	public static ChatGroupUser createNewInstance() throws WCMException {
		return (ChatGroupUser) BaseObj.createNewInstance(ChatGroupUser.class);
	}

}
