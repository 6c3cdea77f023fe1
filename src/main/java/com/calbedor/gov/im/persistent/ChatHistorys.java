/*
 * Collection of ChatHistory rows from WCMCHATHISTORY, reachable only through static factories
 * because the constructor is private. openWCMObjs opens a WCMFilter query, as ChatGroup.delete
 * does to collect a group's messages. findByIds passes a non-empty id string to addElement.
 */
package com.calbedor.gov.im.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class ChatHistorys extends CMSBaseObjs {
	/**
	 * Declared public here, while the sibling collections declare this method protected.
	 */
	public String getDbTableName() {
		return ChatHistory.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return ChatHistory.DB_ID_NAME;
	}

	public Class getElementClass() {
		return ChatHistory.class;
	}

	public ChatHistorys newInstance() throws Exception {
		return new ChatHistorys(this.currUser);
	}

	private ChatHistorys(User loginUser) {
		super(loginUser);
	}

	/**
	 * Null or empty ids return an empty collection rather than null.
	 */
	public static ChatHistorys findByIds(User loginUser, String ids) {
		ChatHistorys chatHistorys = createNewInstance(loginUser);
		if(ids != null && ids.length() > 0){
			chatHistorys.addElement(ids);
			return chatHistorys;
		}else{
			return chatHistorys;
		}
	}

	private static ChatHistorys createNewInstance(User loginUser) {
		return new ChatHistorys(loginUser);
	}

	public static ChatHistorys openWCMObjs(User loginUser,
			WCMFilter wcmFilterSrv) throws WCMException {
		ChatHistorys chatHistorys = createNewInstance(loginUser);
		chatHistorys.open(wcmFilterSrv);
		return chatHistorys;
	}
}
