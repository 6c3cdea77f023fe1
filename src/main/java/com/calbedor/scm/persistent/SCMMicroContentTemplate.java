/*
 * Persists one style template in XWCMSCMMICROCONTENTTEMPLATE. Each template is attached to a host
 * through a host id and host type pair and holds a style string. Accessors read and write columns
 * by name on the CMSObj base, and unset host fields read as 0. Unlike the other entities in this
 * package, isValid requires no property on a new row; it only rejects an existing row with no
 * changes. The static factory and finders delegate to BaseObj with this class.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class SCMMicroContentTemplate extends CMSObj {

	public static final int OBJ_TYPE = 1279853132;

	public static final String DB_TABLE_NAME = "XWCMSCMMICROCONTENTTEMPLATE";

	public static final String DB_ID_NAME = "SCMMICROCONTENTTEMPLATEID";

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
	 * 宿主id
	 * 
	 * @return
	 */
	public int getHostId() {
		return getPropertyAsInt("HOSTID", 0);
	}

	public boolean setHostId(int _nHostId) throws WCMException {
		return setProperty("HOSTID", _nHostId);
	}

	/**
	 * 宿主类型
	 * 
	 * @return
	 */
	public int getHostType() {
		return getPropertyAsInt("HOSTTYPE", 0);
	}

	public boolean setHostType(int _nHostType) throws WCMException {
		return setProperty("HOSTTYPE", _nHostType);
	}

	/**
	 * 获取样式
	 * 
	 * @return
	 */
	public String getMicroContentStyle() {
		return getPropertyAsString("MICROCONTENTSTYLE");
	}

	public boolean setMicroContentStyle(String _sMicroContentStyle)
			throws WCMException {
		return setProperty("MICROCONTENTSTYLE", _sMicroContentStyle);
	}

	/**
	 * New templates always pass; an existing template with no changed property throws error 1107.
	 */
	public boolean isValid() throws WCMException {
		// 验证
		if (!isAddMode() && !isModified())
			throw new WCMException(1107,
					"对象属性没有更改(SCMMicroContentTemplate.isValid)");

		return true;
	}

	/**
	 * Inserts only when the template is new and modified; otherwise returns without any error.
	 */
	public void insert(User _currUser) throws WCMException {
		if (isAddMode() && isModified())
			super.insert(_currUser);
	}

	public static final SCMMicroContentTemplate findById(int _nId)
			throws WCMException {
		// A zero or negative id returns null without a database lookup.
		if (_nId <= 0)
			return null;
		else
			return (SCMMicroContentTemplate) BaseObj.findById(
					SCMMicroContentTemplate.class, _nId);
	}

	public static final SCMMicroContentTemplate createNewInstance()
			throws WCMException {
		return (SCMMicroContentTemplate) BaseObj
				.createNewInstance(SCMMicroContentTemplate.class);
	}

	public static final SCMMicroContentTemplate findByKey(Object _oKey)
			throws WCMException {
		return (SCMMicroContentTemplate) BaseObj.findByKey(
				SCMMicroContentTemplate.class, _oKey);
	}
}
