/*
 * Persistent chat group stored in WCMCHATGROUP, with owner, creator, name, type and source-group
 * values kept in the inherited property map. Its insert and delete keep related tables in step.
 * Insert writes the group first, then adds a WCMCHATGROUPUSER row tying the acting user to the new
 * group id. Delete gathers the group's member links, history rows and contacts, deletes the group,
 * then removes those sets. GroupTypeEnum supplies the int codes held in GROUPTYPE.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

public class ChatGroup extends CMSObj {

	public static final int OBJ_TYPE = 1114136617;

	public static final String DB_TABLE_NAME = "WCMCHATGROUP";
	public static final String DB_ID_NAME = "CHATGROUPID";

	/**
	 * Group kinds, each with the int code stored in GROUPTYPE (1, 2 or 3) and a display
	 * description.
	 */
	public static enum  GroupTypeEnum {
		PRICHAT(1, "私聊群"), 
		PUBCHAT(2, "普通群"),
		SYSCHAT(3, "系统消息");

		final public int value;
		final public String desc;

		GroupTypeEnum(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		/**
		 * True when the given int equals this constant's code, e.g. PUBCHAT.math(2) is true; use
		 * it to test a stored GROUPTYPE.
		 */
		public boolean math(int objType) {
			return this.value == objType;
		}
	}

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
	 * Loads each dependent set while getId and getGroupType can still be read from this object.
	 * The contact filter matches both type and id, so a contact with the same CHATGROUPID but
	 * another GROUPTYPE is kept. Returns the inherited delete's result.
	 */
	public int delete(User loginUser) throws WCMException {
		//构造删除用户的查询Filter
		WCMFilter groupUserFilter = new WCMFilter("WCMCHATGROUPUSER", " CHATGROUPID = ? ", "");
		groupUserFilter.addSearchValues(getId());
		//查询所有群中用户关系表
		ChatGroupUsers chatGroupUsers = ChatGroupUsers.openWCMObjs(loginUser, groupUserFilter);
		//构造删除聊天记录的filter
		WCMFilter historyFilter = new WCMFilter("WCMCHATHISTORY", " CHATGROUPID = ?", "");
		historyFilter.addSearchValues(getId());
		//查询所有聊天记录
		ChatHistorys chatHistorys = ChatHistorys.openWCMObjs(loginUser, historyFilter);
		
		//构建删除联系人的filter
		WCMFilter contactFilter = new WCMFilter(ChatContact.DB_TABLE_NAME, " GROUPTYPE = ? AND CHATGROUPID = ?", "");
		contactFilter.addSearchValues(getGroupType());
		contactFilter.addSearchValues(getId());
		ChatContacts chatContacts = ChatContacts.openWCMObjs(loginUser, contactFilter);
		
		//删除完群组之后删除所有用户与群组的关系、群组的所有聊天记录和联系人
		int result = super.delete(loginUser);
		chatGroupUsers.removeAll(true);
		chatHistorys.removeAll(true);
		chatContacts.removeAll(true);
		return result;
	}
	
	/**
	 * super.insert must run first so that getId returns the new group's id for the link row.
	 * ChatGroupUser.save then skips the link if this group and user are already paired.
	 */
	public void insert(User loginUser) throws WCMException {
		//先插入群组
		super.insert(loginUser);
		//自动新增群组与当前用户的关联关系
		ChatGroupUser groupUser = ChatGroupUser.createNewInstance();
		groupUser.setChatGroupId(this.getId());
		groupUser.setUserId(loginUser.getId());
		groupUser.save(loginUser);
	}
	
	/**
	 * Non-positive ids return null without a lookup.
	 */
	public static ChatGroup findById(int chatgroupId) throws WCMException {
		if (chatgroupId <= 0)
			return null;
		return (ChatGroup) BaseObj.findById(ChatGroup.class, chatgroupId);
	}

	public int getOwnerId() {
		return getPropertyAsInt("OWNERID", 0);
	}

	public boolean setOwnerId(int ownerId) throws WCMException {
		return setProperty("OWNERID", ownerId);
	}

	public int getGroupType() {
		return getPropertyAsInt("GROUPTYPE", 0);
	}

	public boolean setGroupType(int GroupTypeEnum) throws WCMException {
		return setProperty("GROUPTYPE", GroupTypeEnum);
	}

	public String getChatGroupName() {
		return getPropertyAsString("CHATGROUPNAME");
	}

	public boolean setChatGroupName(String ChatGroupName) throws WCMException {
		return setProperty("CHATGROUPNAME", ChatGroupName);
	}

	public int getCreateuserId() {
		return getPropertyAsInt("CREATEUSERID", 0);
	}

	public boolean setCreateuserId(int createuserId) throws WCMException {
		return setProperty("CREATEUSERID", createuserId);
	}
	
	/**
	 * Compares OWNERID, which reads as 0 when unset, with the user's id; a null user throws
	 * NullPointerException.
	 */
	public boolean isOwner(User currUser) {
		return getOwnerId() == currUser.getId();
	}
	
	/**
	 * SOURCEGROUPID is kept as a string, unlike the int ids elsewhere in this class.
	 */
	public String getSourceGroupId() {
		return getPropertyAsString("SOURCEGROUPID");
	}

	public boolean setSourceGroupId(String sourceGroupId) throws WCMException {
		return setProperty("SOURCEGROUPID", sourceGroupId);
	}


	public static ChatGroup createNewInstance() throws WCMException {
		return (ChatGroup) BaseObj.createNewInstance(ChatGroup.class);
	}

}
