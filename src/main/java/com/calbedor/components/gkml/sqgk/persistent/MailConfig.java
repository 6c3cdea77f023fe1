/*
 * Maps one row of the mail-configuration table to a name/value pair, stored through the inherited
 * property mechanism and keyed by the MAILCONFIGID column. The three overrides give the base
 * persistence layer its table, id column and type code, so the static finders and the factory can
 * delegate to BaseObj with this class. isValid and insert together control writes: an unchanged
 * existing object fails validation, and insert reaches the base insert only when the object is
 * both new and modified.
 */
package com.calbedor.components.gkml.sqgk.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 对应数据库表XWCMMAILCONFIG的对象类<br>
 *
 */
public class MailConfig extends CMSObj {

	/**
	 * Type code reported by getWCMType; the base classes tell this object kind apart by it.
	 */
	public static final int OBJ_TYPE = 1590075171;

	public static final String DB_TABLE_NAME = "XWCMMAILCONFIG";

	public static final String DB_ID_NAME = "MAILCONFIGID";

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 参数名称
	 *
	 * @return String
	 */
	public String getParamName() {
		return getPropertyAsString("PARAMNAME");
	}

	/**
	 * Returns the result of setProperty; the value stays in the object's property set until a save
	 * or insert writes it.
	 */
	public boolean setParamName(String sParamName) throws WCMException {
		return setProperty("PARAMNAME", sParamName);
	}

	/**
	 * 参数值
	 *
	 * @return String
	 */
	public String getParamValue() {
		return getPropertyAsString("PARAMVALUE");
	}

	public boolean setParamValue(String sParamValue) throws WCMException {
		return setProperty("PARAMVALUE", sParamValue);
	}

	/**
	 * 验证对象是否有效：新增模式或已修改时有效，否则抛出异常
	 *
	 * @return boolean
	 *
	 * @exception WCMException
	 */
	@Override
	public boolean isValid() throws WCMException {
		// Either condition is enough here, whereas insert needs both.
		if (isAddMode() || isModified()) {
			return true;
		}
		throw new WCMException(1107, "对象属性没有更改(MailConfig.isValid)");
	}

	/**
	 * 仅在新增模式且有修改时保存该对象
	 *
	 * @param user
	 *            当前操作用户
	 *
	 * @exception WCMException
	 */
	@Override
	public void insert(User user) throws WCMException {
		// A new object with no property set is skipped without notice: no row is written and no
		// exception is thrown.
		if (isAddMode() && isModified()) {
			super.insert(user);
		}
	}

	/**
	 * 根据ID查找对象并返回<br>
	 *
	 * @param lID
	 *            对象标识
	 * @return MailConfig: 返回id所对应的对象；id不大于0时返回null
	 *
	 * @exception WCMException
	 */
	public static final MailConfig findById(int lID) throws WCMException {
		// Zero and negative ids return null at once, with no lookup.
		if (lID <= 0) {
			return null;
		}
		return (MailConfig) BaseObj.findById(MailConfig.class, lID);
	}

	/**
	 * 创建一个新的空的MailConfig对象，多用于在修改或添加模式下创建新对象<br>
	 *
	 * @return MailConfig:
	 *
	 * @exception WCMException
	 */
	public static final MailConfig createNewInstance() throws WCMException {
		return (MailConfig) BaseObj.createNewInstance(MailConfig.class);
	}

	public static final MailConfig findByKey(Object keyValue) throws WCMException {
		return (MailConfig) BaseObj.findByKey(MailConfig.class, keyValue);
	}
}
