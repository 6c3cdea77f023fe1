/*
 * Maps one row of the XWCMOBJECTVERSION table, recording a numbered version of another object
 * identified by type and id. Each row also holds a description, a URL, a link to a metadata log
 * entry and the version content as large text. Every accessor reads or writes a column-named
 * property through CMSObj, and the integer getters give 0 when the column is unset. isValid and
 * insert guard persistence: a new record needs its object type and id, and a missing version
 * number is set to 0 before the base insert runs. The static finders and createNewInstance
 * delegate to BaseObj with this class.
 */
package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.database.CDBText;

public class ObjectVersion extends CMSObj {
	/**
	 * Type code returned by getWCMType to identify these records.
	 */
	public static final int OBJ_TYPE = 322212540;

	public static final String DB_TABLE_NAME = "XWCMOBJECTVERSION";

	public static final String DB_ID_NAME = "OBJECTVERSIONID";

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
	 * Converts the raw long into a CMyDateTime before storing it in CRTIME.
	 */
	protected boolean setCrTime(Long crtime) throws WCMException {
		return setProperty("CRTIME", new CMyDateTime(crtime));
	}

	public int getObjectType() {
		return getPropertyAsInt("OBJECTTYPE", 0);
	}

	public boolean setObjectType(int _nObjectType) throws WCMException {
		return setProperty("OBJECTTYPE", _nObjectType);
	}

	public int getObjectId() {
		return getPropertyAsInt("OBJECTID", 0);
	}

	public boolean setObjectId(int _nObjectId) throws WCMException {
		return setProperty("OBJECTID", _nObjectId);
	}

	public int getExtType() {
		return getPropertyAsInt("EXTTYPE", 0);
	}

	public boolean setExtType(int _nExtType) throws WCMException {
		return setProperty("EXTTYPE", _nExtType);
	}

	public int getMetaDataLogId() {
		return getPropertyAsInt("METADATALOGID", 0);
	}

	public boolean setMetaDataLogId(int _nMetaDataLogId) throws WCMException {
		return setProperty("METADATALOGID", _nMetaDataLogId);
	}

	public int getVersionNum() {
		return getPropertyAsInt("VERSIONNUM", 0);
	}

	public boolean setVersionNum(int _nVersionNum) throws WCMException {
		return setProperty("VERSIONNUM", _nVersionNum);
	}

	public String getVersionDesc() {
		return getPropertyAsString("VERSIONDESC");
	}

	public boolean setVersionDesc(String _sVersionDesc) throws WCMException {
		return setProperty("VERSIONDESC", _sVersionDesc);
	}

	public String getVersionUrl() {
		return getPropertyAsString("VERSIONURL");
	}

	public boolean setVersionUrl(String _sVersionUrl) throws WCMException {
		return setProperty("VERSIONURL", _sVersionUrl);
	}

	public String getVersionContent() {
		// Content is stored as CDBText, so a missing property gives null rather than an empty
		// string.
		CDBText txtValue = (CDBText) getProperty("VERSIONCONTENT");
		if (txtValue == null) {
			return null;
		}
		return txtValue.getText();
	}

	public boolean setVersionContent(String _sVersionContent)
			throws WCMException {
		// The text is wrapped with the current database type so it can be written to the
		// large-text column.
		return setProperty("VERSIONCONTENT", new CDBText(
				getDBManager().getDBTypeAsInt(), _sVersionContent));
	}

	public boolean isValid() throws WCMException {
		if (isAddMode()) {// 增加时，检查必要属性
			// In add mode only type and id are required, each failing with code 1106; other
			// properties may stay unset.
			if (getProperty("OBJECTTYPE") == null)
				throw new WCMException(1106,
						"属性ObjectType没有设置(ObjectVersion.isValid)");
			if (getProperty("OBJECTID") == null)
				throw new WCMException(1106,
						"属性ObjectId没有设置(ObjectVersion.isValid)");
		} else {
			// In edit mode a record with no changed properties fails with code 1107.
			if (!isModified()) // 修改时，检查修改属性
				throw new WCMException(1107,
						"对象属性没有更改(ObjectVersion.isValid)");
		}
		return true;
	}

	public void insert(User _currUser) throws WCMException {
		// Insert does nothing unless the object is new and has at least one changed property.
		if (!isAddMode() || !isModified()) {// 增加数据，并且属性是否更改过
			return;
		}
		// A new record without a version number gets 0 before the base insert.
		if (getProperty("VersionNum") == null) {
			this.setVersionNum(0);
		}
		super.insert(_currUser);
	}

	public static final ObjectVersion findById(int _nId) throws WCMException {
		// Ids of zero or below return null without querying.
		if (_nId <= 0) {
			return null;
		} else {
			return (ObjectVersion) BaseObj.findById(ObjectVersion.class, _nId);
		}
	}

	public static final ObjectVersion createNewInstance() throws WCMException {
		return (ObjectVersion) BaseObj.createNewInstance(ObjectVersion.class);
	}

	public static final ObjectVersion findByKey(Object _oKey)
			throws WCMException {
		return (ObjectVersion) BaseObj.findByKey(ObjectVersion.class, _oKey);
	}

}
