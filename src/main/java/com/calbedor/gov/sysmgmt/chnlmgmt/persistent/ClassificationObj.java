/*
 * Persistent mapping row in WCMCLASSIFICATIONOBJ, keyed by CLASSIFICATIONOBJID, that links a
 * classification ID to an object given by an object type and object ID. Each accessor reads or
 * writes one named property of the CMSObj base, the static factories go through BaseObj, and
 * isValid and insert decide what may be saved.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 栏目分类对象
 */

public class ClassificationObj extends CMSObj {
	public static final int OBJ_TYPE = 2076286494;
	public static final String DB_TABLE_NAME = "WCMCLASSIFICATIONOBJ";
	public static final String DB_ID_NAME = "CLASSIFICATIONOBJID";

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
	 * 获取栏目分类映射表ID
	 */
	public int getClassificationObjId() {
		return getPropertyAsInt("CLASSIFICATIONOBJID", 0);
	}

	/**
	 * 设置栏目分类映射表ID
	 */
	public boolean setClassificationObjId(int _ClassificationObjId) throws WCMException {
		return setProperty("CLASSIFICATIONOBJID", _ClassificationObjId);
	}

	/**
	 * 获取栏目分类ID
	 */
	public int getClassificationId() {
		// Returns 0 when unset, and Classification.findById returns null for 0.
		return getPropertyAsInt("CLASSIFICATIONID", 0);
	}

	/**
	 * 设置栏目分类ID
	 */
	public boolean setClassificationId(int _ClassificationId) throws WCMException {
		return setProperty("CLASSIFICATIONID", _ClassificationId);
	}

	/**
	 * 获取映射对象的对象类型
	 */
	public int getObjType() {
		// Object type and object ID both default to 0 when the property is missing.
		return getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 设置映射对象的对象类型
	 */
	public boolean setObjType(int _ObjType) throws WCMException {
		return setProperty("OBJTYPE", _ObjType);
	}

	/**
	 * 获取映射对象ID
	 */
	public int getObjId() {
		return getPropertyAsInt("OBJID", 0);
	}

	/**
	 * 设置映射对象ID
	 */
	public boolean setObjId(int _ObjId) throws WCMException {
		return setProperty("OBJID", _ObjId);
	}

	/**
	 * In add mode the mapping's own ID must be set by hand before validation passes; for an
	 * existing row, error 1107 is thrown when nothing changed.
	 */
	public boolean isValid() throws WCMException {
		if (this.isAddMode()) {
			if (getProperty("CLASSIFICATIONOBJID") == null)
				throw new WCMException(1106,
						"属性ClassificationObjid没有设置(ClassificationObj.isValid)");
		} else if (!this.isModified()) {
			throw new WCMException(1107, "对象属性没有更改(ClassificationObj.isValid)");
		}

		return true;
	}

	public void insert(User _currUser) throws WCMException {
		// Skips the save silently for loaded rows and for new rows with no changed properties.
		if (!isAddMode() || !isModified()) {
			return;
		}

		super.insert(_currUser);
	}

	public static final ClassificationObj findById(int _nId) throws WCMException {
		if (_nId <= 0)
			return null;

		return (ClassificationObj) BaseObj.findById(ClassificationObj.class, _nId);
	}

	public static final ClassificationObj createNewInstance() throws WCMException {
		return (ClassificationObj) BaseObj.createNewInstance(ClassificationObj.class);
	}
}
