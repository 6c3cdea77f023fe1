package com.calbedor.components.common.conjection.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 生命周期扩展配置.
 */
public class EntryConfig extends CMSObj {

	/**
	 * Type code returned by getWCMType for this object kind.
	 */
	public static final int OBJ_TYPE = 1640423776;

	public static final String DB_TABLE_NAME = "XWCMENTRYCONFIG";

	public static final String DB_ID_NAME = "ENTRYCONFIGID";

	/**
	 * 缺省构造函数。
	 */
	public EntryConfig() {

	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 设置组件是否可用。
	 * 
	 * @param enable
	 *            是否可用
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setEnable(boolean enable) throws WCMException {
		return setProperty("ENABLE", enable);
	}

	/**
	 * 组件是否可用。
	 * 
	 * @return 是否可用
	 */
	public boolean isEnable() {
		// A missing ENABLE property reads as false, so an unset row counts as disabled.
		return getPropertyAsBoolean("ENABLE", false);
	}

	/**
	 * 设置组件的链接。
	 * 
	 * @param link
	 *            组件的链接
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setLinkPath(String link) throws WCMException {
		return setProperty("LINKPATH", link);
	}

	/**
	 * 获取组件的链接。
	 * 
	 * @return 组件的链接
	 */
	public String getLinkPath() {
		return getPropertyAsString("LINKPATH");
	}

	/**
	 * 设置组件的描述信息。
	 * 
	 * @param description
	 *            组件描述信息
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setDescription(String description) throws WCMException {
		return setProperty("DESCRIPTION", description);
	}

	/**
	 * 获取组件的描述信息。
	 * 
	 * @return 组件描述信息
	 */
	public String getDescription() {
		return getPropertyAsString("DESCRIPTION");
	}

	/**
	 * 设置组件的链接是否在新页面打开。
	 * 
	 * @param enterDirectly
	 *            是否在新页面直接打开组件
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setEnterDirectly(boolean enterDirectly) throws WCMException {
		return setProperty("ENTERDIRECTLY", enterDirectly);
	}

	/**
	 * 组件的链接是否在新页面打开。
	 * 
	 * @return 是否在新页面打开组件的链接
	 */
	public boolean isEnterDirectly() {
		return getPropertyAsBoolean("ENTERDIRECTLY", false);
	}

	/**
	 * 设置组件的类型。
	 * 
	 * @param type
	 *            组件类型
	 * @return 是否设置成功
	 * @throws WCMException
	 */
	public boolean setType(int type) throws WCMException {
		return setProperty("TYPE", type);
	}

	/**
	 * 组件的类型。
	 * 
	 * @return 类型
	 */
	public int getType() {
		// A missing TYPE reads as 0, which matches none of the ComponentEntryConfigConstants
		// types.
		return getPropertyAsInt("TYPE", 0);
	}

	/**
	 * Saving an existing object with no changed property fails with error 1107; new objects always
	 * pass.
	 */
	public boolean isValid() throws WCMException {
		/* 未改变 */
		if (!isAddMode() && !isModified()) {
			throw new WCMException(
					1107,
					I18NMessage
							.get(EntryConfig.class, "EntryConfig.label1", "对象属性没有更改(EntryConfig.isValid)"));
		}
		return true;
	}

	public void insert(User user) throws WCMException {
		// Inserts only a new object that has been modified; any other call returns without writing
		// or reporting.
		if (isAddMode() && isModified()) {
			/* 插入 */
			super.insert(user);
		}
	}

	/**
	 * 按照id检索EntryConfig对象
	 * 
	 * @param id
	 *            原子对象id
	 * @return 原子对象
	 */
	public static final EntryConfig findById(int id) throws WCMException {
		// Ids of zero or below return null without touching the database.
		if (id <= 0) {
			return null;
		}
		return (EntryConfig) findById(EntryConfig.class, id);
	}

	/**
	 * 创建一个新的EntryConfig对象
	 * 
	 * @return 新建对象
	 */
	public static final EntryConfig createNewInstance() throws WCMException {
		return (EntryConfig) createNewInstance(EntryConfig.class);
	}

	public static final EntryConfig findByKey(Object key) throws WCMException {
		return (EntryConfig) findByKey(EntryConfig.class, key);
	}
}
