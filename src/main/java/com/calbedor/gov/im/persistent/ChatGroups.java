/*
 * Collection of ChatGroup rows from WCMCHATGROUP, constructed only through its static factories
 * because the constructor is private. openWCMObjs loads the rows selected by a WCMFilter, and
 * findByIds hands a non-empty id string to addElement.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class ChatGroups extends CMSBaseObjs {

	protected String getDbTableName() {
		return ChatGroup.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return ChatGroup.DB_ID_NAME;
	}

	public Class getElementClass() {
		return ChatGroup.class;
	}

	/**
	 * Gives a new empty collection bound to the same current user.
	 */
	public ChatGroups newInstance() throws Exception {
		return new ChatGroups(this.currUser);
	}

	private ChatGroups(User loginUser) {
		super(loginUser);
	}

	/**
	 * Null or empty ids return an empty collection, not null.
	 */
	public static ChatGroups findByIds(User loginUser, String ids) {
		ChatGroups chatGroups = createNewInstance(loginUser);
		if(ids != null && ids.length() > 0){
			chatGroups.addElement(ids);
			return chatGroups;
		}else{
			return chatGroups;
		}
	}

	private static ChatGroups createNewInstance(User loginUser) {
		return new ChatGroups(loginUser);
	}

	public static ChatGroups openWCMObjs(User loginUser,
			WCMFilter wcmFilterSrv) throws WCMException {
		ChatGroups chatGroups = createNewInstance(loginUser);
		chatGroups.open(wcmFilterSrv);
		return chatGroups;
	}
}
