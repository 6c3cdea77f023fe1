/*
 * Collection of Message objects backed by table WCMMESSAGE with id column MSGID. The static
 * helpers pass Messages.class to the shared CMSBaseObjs lookups and cast the result back.
 * MessageServer builds its message lists through openWCMObjs and the row-limited constructor.
 */
package com.calbedor.components.common.message;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * @exclude 内部类
 */

public class Messages extends CMSBaseObjs {
	public Messages(User currUser) {
		super(currUser);
	}

	public Messages(User currUser, int nMinRow, int nMaxRow) {
		super(currUser, nMinRow, nMaxRow);
	}
	
	protected String getDbTableName() {
		return "WCMMESSAGE";
	}

	public String getIdFieldName() {
		return "MSGID";
	}

	public Class getElementClass() {
		return Message.class;
	}

	/**
	 * The new collection carries this collection's current user.
	 */
	public BaseObjs newInstance() throws Exception {
		return new Messages(currUser);
	}

	public static final Messages findByIds(User user, String ids)
			throws WCMException {
		// A null or empty id string yields an empty collection without a query.
		if (ids != null && ids.length() > 0)
			return (Messages) findWCMObjsByIds(user, Messages.class, ids);
		return createNewInstance(user);
	}

	/**
	 * 获取指定条件下的数据集
	 * 
	 * @param currUser 当前登陆用户
	 * @param filter 过滤条件对象
	 * @return
	 * @throws WCMException
	 */
	public static final Messages openWCMObjs(User currUser, WCMFilter filter)
			throws WCMException {
		return (Messages) openWCMObjs(currUser, Messages.class, filter);
	}

	/**
	 * 创建一个新实例
	 * 
	 * @param currUser
	 * @return
	 */
	public static Messages createNewInstance(User currUser) throws WCMException {
		return (Messages) createInstance(currUser, Messages.class);
	}
}
