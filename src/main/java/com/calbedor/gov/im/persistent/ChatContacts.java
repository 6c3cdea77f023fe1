/*
 * Collection of ChatContact rows from WCMCHATCONTACT, created only through its static factories
 * because the constructor is private. openWCMObjs loads the rows that a WCMFilter selects, while
 * findByIds hands a non-empty id string to addElement.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class ChatContacts extends CMSBaseObjs {

	protected String getDbTableName() {
		return ChatContact.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return ChatContact.DB_ID_NAME;
	}

	public Class getElementClass() {
		return ChatContact.class;
	}

	/**
	 * Gives a new empty collection bound to the same current user.
	 */
	public ChatContacts newInstance() throws Exception {
		return new ChatContacts(this.currUser);
	}

	private ChatContacts(User loginUser) {
		super(loginUser);
	}

	/**
	 * A null or empty ids string yields an empty collection rather than null, so callers need no
	 * null check.
	 */
	public static ChatContacts findByIds(User loginUser, String ids) {
		ChatContacts chatGroups = createNewInstance(loginUser);
		if(ids != null && ids.length() > 0){
			chatGroups.addElement(ids);
			return chatGroups;
		}else{
			return chatGroups;
		}
	}

	private static ChatContacts createNewInstance(User loginUser) {
		return new ChatContacts(loginUser);
	}

	/**
	 * ChatGroup.delete calls this with a filter on both GROUPTYPE and CHATGROUPID.
	 */
	public static ChatContacts openWCMObjs(User loginUser,
			WCMFilter wcmFilterSrv) throws WCMException {
		ChatContacts chatGroups = createNewInstance(loginUser);
		chatGroups.open(wcmFilterSrv);
		return chatGroups;
	}
}
