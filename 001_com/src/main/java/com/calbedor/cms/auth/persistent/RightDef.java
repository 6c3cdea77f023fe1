/*
 * Persists the definition of one permission bit in WCMRIGHTDEF: for an object type, the bit's
 * index from 0 to 99 plus its name, description and a system-defined flag. Object type and index
 * are fixed once a record exists, because their setters throw outside add mode. isValid requires
 * both the index and the name to be unique within an object type, and insert sets the
 * system-defined flag to false when it was never set.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * 权限值配置表(定义系统所有权限值的具体信息)
 */
public class RightDef extends CMSObj {
	public static final int OBJ_TYPE = 205;
	public static final String DB_TABLE_NAME = "WCMRIGHTDEF";
	public static final String DB_ID_NAME = "RIGHTDEFID";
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
	 * 权限值对应的对象类型
	 */
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE",0);
	}

	public boolean setObjType(int _nObjType)throws WCMException{
		if(!isAddMode()){
			throw new WCMException(1102,I18NMessage.get(RightDef.class, "RightDef.label1", "属性ObjType不允许修改(RightConfnig.setObjType)"));
		}
		return setProperty("OBJTYPE", _nObjType);
	}

	/**
	 * 权限值定义索引[0-99]
	 */
	public int getIndex() {
		// Returns -1 when RIGHTINDEX is unset, a value outside the valid 0-99 range.
		return getPropertyAsInt("RIGHTINDEX", -1);
	}

	public boolean setIndex(int _index) throws WCMException {
		if (!isAddMode()) {
			throw new WCMException(1102, I18NMessage.get(RightDef.class, "RightDef.label2", "属性Position不允许修改(RightConfnig.setPosition)"));
		}

		// For example, 99 is accepted, while 100 and -1 throw.
		if (_index < 0 || _index >= 100) {
			throw new WCMException(1102, I18NMessage.get(RightDef.class, "RightDef.label3", "属性Position值越界（必须在0-99之间）(RightConfnig.setPosition)"));
		}

		return setProperty("RIGHTINDEX", _index);
	}

	/**
	 * 对应的权限值的名称
	 */
	public String getName() {
		return (String) getProperty("RIGHTNAME");
	}

	public boolean setName(String _name) throws WCMException {
		return setProperty("RIGHTNAME", _name);
	}

	/**
	 * 是否系统定义
	 */
	public boolean isSysDefined() {
		// An unset flag reads as true here, but insert stores false first for new records that
		// never set it.
		return this.getPropertyAsBoolean("SYSDEFINED", true);
	}

	public boolean setSysDefined(boolean _bSysDefined) throws WCMException {
		return setProperty("SYSDEFINED", _bSysDefined);
	}

	public String getDesc() {
		return (String) getProperty("RIGHTDESC");
	}

	public boolean setDesc(String _desc) throws WCMException {
		return setProperty("RIGHTDESC", _desc);
	}

	public boolean isValid() throws WCMException {
		Number iObjType = (Number) getProperty("OBJTYPE");
		Number iIndex = (Number) getProperty("RIGHTINDEX");
		String sName = getPropertyAsString("RIGHTNAME");
		String sIndexCondition = null;
		String sNameCondition = null;
		// Add mode requires type, index and name, and builds one uniqueness condition for the
		// index and one for the name within the type.
		if (isAddMode()) //添加数据检查
		{
			if (iObjType == null) {
				throw new WCMException(1106, I18NMessage.get(RightDef.class, "RightDef.label4", "属性ObjType没有设置(RightDef.isValid)"));
			}
			if (iIndex == null) {
				throw new WCMException(1106, I18NMessage.get(RightDef.class, "RightDef.label5", "属性Index没有设置(RightDef.isValid)"));
			} else {
				sIndexCondition = "(ObjType=" + iObjType
						+ ") AND (RightIndex=" + iIndex + ")";
			}

			if (sName == null) {
				throw new WCMException(1106, I18NMessage.get(RightDef.class, "RightDef.label6", "属性Name没有设置(RightDef.isValid)"));
			} else {
				// The name passes through CMyString.filterForSQL before being placed inside the
				// quoted literal.
				sNameCondition = "(ObjType=" + iObjType
						+ ") AND (RightName='"
						+ CMyString.filterForSQL(sName) + "')";
			}
		} else //更新数据检查
		{
			if (!isModified()) {
				throw new WCMException(1107, I18NMessage.get(RightDef.class, "RightDef.label7", "对象属性没有更改(RightDef.isValid)"));
			} else {
				// Excludes this record itself from the uniqueness checks; for id 12 it appends AND
				// (RIGHTDEFID>12 OR RIGHTDEFID<12).
				String sExtraCondition = " AND (" + DB_ID_NAME + ">" + getId()
						+ " OR " + DB_ID_NAME + "<" + getId() + ")";
				// Starts from the getProperty values and swaps in the pending new value for each
				// changed column, so the checks test the values about to be saved.
				if (isChangeProperty("OBJTYPE")) {
					iObjType = (Number) getNewProperty("OBJTYPE");
				}
				if (isChangeProperty("RIGHTINDEX")) {
					iIndex = (Number) getNewProperty("RIGHTINDEX");
				}
				sIndexCondition = "(ObjType=" + iObjType
						+ ") AND (RightIndex=" + iIndex + ")"
						+ sExtraCondition;
				if (isChangeProperty("RIGHTNAME")) {
					sName = getNewPropertyAsString("RIGHTNAME");
				}
				sNameCondition = "(ObjType=" + iObjType
						+ ") AND (RightName='"
						+ CMyString.filterForSQL(sName) + "')"
						+ sExtraCondition;
			}
		}//判断是添加还是更新

		// The index clash is checked before the name clash, so when both collide the index error
		// is the one reported.
		if (checkExists(sIndexCondition)) {
			throw new WCMException(1108, I18NMessage.get(RightDef.class, "RightDef.label8", "Index已经占用（RightDef.isValid）"));
		}
		if (checkExists(sNameCondition)) {
			throw new WCMException(1108, I18NMessage.get(RightDef.class, "RightDef.label9", "Name已经存在（RightDef.isValid）"));
		}

		return true;
	}

	public void insert(User _currUser) throws WCMException {
		// Acts only in add mode with a property map; otherwise it returns without inserting.
		if (isAddMode() && getAllProperty() != null) {
			if (getAllProperty().get("SYSDEFINED") == null) {
				setSysDefined(false);
			}
			super.insert(_currUser);
		}
	}

	public static final RightDef findById(int _nId) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (_nId <= 0)
			return null;
		return (RightDef) BaseObj.findById(RightDef.class, _nId);
	}

	public static final RightDef createNewInstance() throws WCMException {
		return (RightDef) BaseObj.createNewInstance(RightDef.class);
	}

	public static final RightDef findByKey(Object _oKey) throws WCMException {
		return (RightDef) BaseObj.findByKey(RightDef.class, _oKey);
	}
}
