/*
 * Collection of ChatGroupUser rows from WCMCHATGROUPUSER, built only through static factories
 * because the constructor is private. openWCMObjs fills it from a WCMFilter query.
 * ChatGroup.delete uses it to gather a group's members, and ChatGroupUser.isValid uses it to
 * detect duplicates. findByIds passes an id string to addElement.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class ChatGroupUsers extends CMSBaseObjs {

	protected String getDbTableName() {
		return ChatGroupUser.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return ChatGroupUser.DB_ID_NAME;
	}

	public Class getElementClass() {
		return ChatGroupUser.class;
	}

	public ChatGroupUsers newInstance() throws Exception {
		return new ChatGroupUsers(this.currUser);
	}

	private ChatGroupUsers(User loginUser) {
		super(loginUser);
	}

	/**
	 * Null or empty ids give an empty collection, never null.
	 */
	public static ChatGroupUsers findByIds(User loginUser, String ids) {
		ChatGroupUsers chatGroupUsers = createNewInstance(loginUser);
		if(ids != null && ids.length() > 0){
			chatGroupUsers.addElement(ids);
			return chatGroupUsers;
		}else{
			return chatGroupUsers;
		}
	}

	private static ChatGroupUsers createNewInstance(User loginUser) {
		return new ChatGroupUsers(loginUser);
	}

	/**
	 * ChatGroupUser.isValid passes a null user here.
	 */
	public static ChatGroupUsers openWCMObjs(User loginUser, WCMFilter wcmFilterSrv) throws WCMException {
		ChatGroupUsers chatGroupUsers = createNewInstance(loginUser);
		chatGroupUsers.open(wcmFilterSrv);
		return chatGroupUsers;
	}
}
