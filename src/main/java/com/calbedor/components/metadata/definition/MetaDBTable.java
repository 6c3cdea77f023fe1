/*
 * Represents one table definition stored as a row of XWCMTABLEINFO, exposing its name, alias,
 * description and owner as named properties. isValid requires name and alias on insert and
 * defaults the owner to type 1, id 1. getOwner turns the stored owner type and id back into an
 * object, and insert is skipped for records not in add mode or without changes.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 元数据：表信息
 * 
 */
public class MetaDBTable extends CMSObj {

	/**
	 * Type code returned by getWCMType to distinguish table records from other object kinds.
	 */
	public static final int OBJ_TYPE = 1621427854;

	public static final String DB_TABLE_NAME = "XWCMTABLEINFO";

	public static final String DB_ID_NAME = "TABLEINFOID";

	/**
	 * Property holding the table name; getName, setName and isValid all go through this constant.
	 */
	public static final String FIELD_NAME_TABLE = "TABLENAME";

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
	 * @return 表名
	 */
	public String getName() {
		return getPropertyAsString(FIELD_NAME_TABLE);
	}

	/**
	 * 设置表名
	 */
	public boolean setName(String nName) throws WCMException {
		return setProperty(FIELD_NAME_TABLE, nName);
	}

	/**
	 * @return 表别名
	 */
	public String getAnotherName() {
		return getPropertyAsString("ANOTHERNAME");
	}

	/**
	 * 设置表别名
	 */
	public boolean setAnotherName(String nAnotherName) throws WCMException {
		return setProperty("ANOTHERNAME", nAnotherName);
	}

	/**
	 * @return 表描述
	 */
	public String getDesc() {
		return getPropertyAsString("TABLEDESC");
	}

	/**
	 * 设置表描述
	 */
	public boolean setDesc(String nDesc) throws WCMException {
		return setProperty("TABLEDESC", nDesc);
	}

	/**
	 * @return 表所属对象
	 */
	public CMSObj getOwner() throws WCMException {
		// Owner type 1 builds a WCMSystemObject directly from the id; any other type, including
		// the default 0, is loaded through BaseObj by type code and id.
		switch (getOwnerType()) {
		case 1:
			return new WCMSystemObject(getOwnerId());
		}
		return (CMSObj) BaseObj.findById(getOwnerType(), getOwnerId());
	}

	/**
	 * @return 所属对象ID
	 */
	public int getOwnerId() {
		return getPropertyAsInt("OWNERID", 0);
	}

	/**
	 * @return 所属对象类型
	 */
	public int getOwnerType() {
		return getPropertyAsInt("OWNERTYPE", 0);
	}

	/**
	 * 设置表所属对象
	 */
	public boolean setOwner(int nOwnerType, int nOwnerId) throws WCMException {
		// Short-circuits: if setting OwnerType returns false, OwnerId is not set and the method
		// returns false.
		return setProperty("OwnerType", nOwnerType)
				&& setProperty("OwnerId", nOwnerId);
	}

	/**
	 * 保存状态校验
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty(FIELD_NAME_TABLE) == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBTable.class,
						"MetaDBTable.label1",
						"属性Name没有设置(TableInfo.isValid)"));
			if (getProperty("ANOTHERNAME") == null)
				throw new WCMException(1106, I18NMessage.get(MetaDBTable.class,
						"MetaDBTable.label2",
						"属性AnotherName没有设置(TableInfo.isValid)"));

			// Without an owner, the table gets type 1, id 1, which getOwner later turns into
			// WCMSystemObject(1).
			if (getProperty("OWNERTYPE") == null)
				setOwner(1, 1);
		}
		else {
			// Edits with no changed property are rejected with 1107.
			if (!isModified())
				throw new WCMException(1107, I18NMessage.get(MetaDBTable.class,
						"MetaDBTable.label3",
						"对象属性没有更改(TableInfo.isValid)"));
		}
		return true;
	}

	public void insert(User nUser) throws WCMException {
		// Silently does nothing for records already persisted or with no set properties, so no
		// empty row is inserted.
		if (!isAddMode() || !isModified())
			return;
		super.insert(nUser);
	}

	public final static MetaDBTable findById(int nId) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (nId <= 0) {
			return null;
		}
		return (MetaDBTable) BaseObj.findById(MetaDBTable.class, nId);
	}

	public final static MetaDBTable createNewInstance() throws WCMException {
		return (MetaDBTable) BaseObj
				.createNewInstance(MetaDBTable.class);
	}

	public final static MetaDBTable findByKey(Object __anyObj)
			throws WCMException {
		return (MetaDBTable) BaseObj.findByKey(
				MetaDBTable.class, __anyObj);
	}
}
