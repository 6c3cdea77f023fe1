/*
 * Collection type for EntryConfig rows, using the same table and id column as EntryConfig. Its
 * static helpers first build a fresh collection for a user through createNewInstance, then fill it
 * from an id sequence or open it with a filter. So both findByIds and openWCMObjs return a new,
 * non-null collection.
 */
package com.calbedor.components.common.conjection.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class EntryConfigs extends CMSBaseObjs {

	/**
	 * 缺省构造函数。
	 */
	public EntryConfigs(User user) {
		super(user);
	}

	public EntryConfigs(User user, int cursor, int pageSize) {
		super(user, cursor, pageSize);
	}

	protected String getDbTableName() {
		return EntryConfig.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return EntryConfig.DB_ID_NAME;
	}

	public Class getElementClass() {
		return EntryConfig.class;
	}

	/**
	 * Only the current user carries over; the cursor and page size given to the three-argument
	 * constructor are not passed on.
	 */
	public BaseObjs newInstance() throws Exception {
		return new EntryConfigs(currUser);
	}

	/**
	 * 按照id序列检索EntryConfigs集合对象
	 * 
	 * @param user
	 *            所属用户
	 * @param strIds
	 *            id序列
	 * @return EntryConfigs 对象集合
	 */
	public static final EntryConfigs findByIds(User user, String strIds) {
		EntryConfigs netConferenceConfigs = createNewInstance(user);
		// A null or empty id sequence leaves the new collection empty rather than raising an
		// error.
		if (strIds != null && strIds.length() > 0) {
			netConferenceConfigs.addElement(strIds);
		}
		return netConferenceConfigs;
	}

	/**
	 * 根据过滤器打开EntryConfigs对象集合
	 * 
	 * @param user
	 *            所属用户
	 * @param filter
	 *            过滤器
	 * @return 对象集合
	 */
	public static final EntryConfigs openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		EntryConfigs netConferenceConfigs = createNewInstance(user);
		netConferenceConfigs.open(filter);
		return netConferenceConfigs;
	}

	/**
	 * 创建一个新的EntryConfigs对象
	 * 
	 * @param user
	 *            所属用户
	 * @return 新建对象
	 */
	public static EntryConfigs createNewInstance(User user) {
		return new EntryConfigs(user);
	}

}
