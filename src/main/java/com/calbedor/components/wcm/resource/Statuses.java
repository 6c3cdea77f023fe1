/*
 * Represents a list of Status records over the same WCMSTATUS table and ID column, optionally
 * paged. The static factories build lists through the base-class helpers: from a comma-style ID
 * string, from a WCMFilter, or empty.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 信息状态
 */
public class Statuses extends CMSBaseObjs {
	/**
	 * 构造函数 @param user
	 */
	public Statuses(User user) {
		super(user);
	}

	public Statuses(User user, int nCurrPage, int nPerPageCount) {
		super(user, nCurrPage, nPerPageCount);
	}

	/**
	 * 获取数据表名称 @return
	 */
	protected String getDbTableName() {
		return Status.DB_TABLE_NAME;
	}

	/**
	 * 获取数据表唯一标识名 @return
	 */
	public String getIdFieldName() {
		return Status.DB_ID_NAME;
	}

	/**
	 * 获取对象类型 @return
	 */
	public Class getElementClass() {
		return Status.class;
	}

	/**
	 * 返回新的列表实例 @return @throws Exception
	 */
	public BaseObjs newInstance() throws Exception {
		// Uses the single-argument constructor, so the new list keeps the current user but not
		// this list's paging settings.
		return new Statuses(currUser);
	}

	/**
	 * 根据ID序列创建Statuses实例 @param sIds @return
	 */
	public static final Statuses findByIds(User user, String sIds)
			throws WCMException {
		// A null or empty ID string yields an empty list without any lookup.
		if (sIds == null || sIds.length() <= 0) {
			return createNewInstance(user);
		}
		return (Statuses) findWCMObjsByIds(user, Statuses.class, sIds);
	}

	/**
	 * 根据过滤器创建Statuses实例
	 * 
	 * @param filter
	 *            WCMFilter实例 @return @throws WCMException
	 */
	public static final Statuses openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		return (Statuses) openWCMObjs(user, Statuses.class, filter);
	}

	/**
	 * 创建新的Statuses实例 @return @throws WCMException
	 */
	public static Statuses createNewInstance(User user) throws WCMException {
		return (Statuses) createInstance(user, Statuses.class);
	}

}
