/*
 * Persistent classification record stored in WCMCLASSIFICATION under the key CLASSIFICATIONID,
 * with name, short name and numeric type kept as named properties of the CMSObj base. The static
 * factories load or create instances through BaseObj, and isValid and insert decide whether a new
 * or edited record may be saved.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class Classification extends CMSObj {
	public static final int OBJ_TYPE = -1421446119;

	public static final String DB_TABLE_NAME = "WCMCLASSIFICATION";

	public static final String DB_ID_NAME = "CLASSIFICATIONID";

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * 取得主键值（栏目分类ID）
	 */
	public int getID() {
		// Returns 0 when the ID property is absent.
		return getPropertyAsInt("CLASSIFICATIONID", 0);
	}

	/**
	 * 设定主键值（栏目分类ID）
	 */
	public boolean setID(int nID) throws WCMException {
		return setProperty("CLASSIFICATIONID", nID);
	}

	/**
	 * 取得分类名称
	 */
	public String getName() {
		return getPropertyAsString("CNAME");
	}

	/**
	 * 设定分类名称
	 */
	public boolean setName(String sName) throws WCMException {
		return setProperty("CNAME", sName);
	}

	/**
	 * 取得分类类型
	 */
	public int getType() {
		return getPropertyAsInt("CTYPE", 0);
	}

	/**
	 * 设定分类类型
	 */
	public boolean setType(int nType) throws WCMException {
		return setProperty("CTYPE", nType);
	}

	/**
	 * 取得分类简称
	 */
	public String getShortName() {
		return getPropertyAsString("CSHORTNAME");
	}

	/**
	 * 设定分类简称
	 */
	public boolean setShortName(String sShortName) throws WCMException {
		return setProperty("CSHORTNAME", sShortName);
	}

	/**
	 * A new record must have its ID set explicitly before it validates, or error 1106 is thrown;
	 * an existing record fails with 1107 unless some property has changed.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("CLASSIFICATIONID") == null)
				throw new WCMException(1106,
						"属性Classificationid没有设置(Classification.isValid)");
		} else if (!this.isModified()) {
			throw new WCMException(1107, "对象属性没有更改(Classification.isValid)");
		}
		return true;
	}

	public void insert(User currUser) throws WCMException {
		// Returns silently unless the record is new and has changes, so calling insert on a loaded
		// or untouched object does nothing.
		if (!isAddMode() || !isModified()) {
			return;
		}

		super.insert(currUser);

	}

	public static final Classification findById(int nId) throws WCMException {
		// Zero or negative IDs return null without querying.
		if (nId <= 0)
			return null;
		return (Classification) BaseObj.findById(Classification.class, nId);
	}

	public static final Classification createNewInstance() throws WCMException {
		return (Classification) BaseObj.createNewInstance(Classification.class);
	}
}
