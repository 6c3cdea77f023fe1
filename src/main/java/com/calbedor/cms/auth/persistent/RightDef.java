/*
 * Defines a named right slot for one object type, with an index from 0 to 99, a name, a
 * description and a system-defined flag. ObjType and index can be set only while the object is
 * new. isValid requires, within one object type, that both the index and the name are unique,
 * checking existing rows with checkExists and leaving out the row itself when editing. insert
 * fills in SYSDEFINED as false when it is missing and then delegates to the base insert.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 *权限定义表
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

	//==========================================================================
	//	Begin:【ObjType-Property】
	//==========================================================================
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE", 0);
	}
	public boolean setObjType(int objType) throws WCMException {
		// Once the row is no longer new, changing its object type always throws.
		if (this.isAddMode() == false)
			throw new WCMException(
				1102,
				I18NMessage.get(RightDef.class,"RightDef.label1",
					"属性ObjType不允许修改(RightConfnig.setObjType)"));
		return setProperty("OBJTYPE", objType);
	}
	//==========================================================================
	//	End:【ObjType-Property】
	//==========================================================================

    //==========================================================================
	//	Begin:【Index-Property】
	//==========================================================================
	public int getIndex() {
		// An unset index reads as -1, outside the valid 0–99 range, so it cannot be mistaken for
		// index 0.
		return getPropertyAsInt("RIGHTINDEX", -1);
	}

	public boolean setIndex(int nIndex) throws WCMException {
		if (isAddMode() == false)
			throw new WCMException(
				1102, 
				I18NMessage.get(RightDef.class,"RightDef.label2",
					"属性Position不允许修改(RightConfnig.setPosition)"));
		// The range is inclusive at 0 and 99: 99 is stored, while 100 or -1 throws.
		if (nIndex >= 0 && nIndex < 100)
			return setProperty("RIGHTINDEX", nIndex);
		else
			throw new WCMException(
				1102,
				I18NMessage.get(RightDef.class,"RightDef.label3",
					"属性Position值越界（必须在0-99之间）(RightConfnig.setPosition)"));
	}
	//==========================================================================
	//	End:【Index-Property】
	//==========================================================================

	//==========================================================================
	//	Begin:【Name-Property】
	//==========================================================================
	public String getName() {
		// The name is cast directly from the property and is null when unset.
		return (String) getProperty("RIGHTNAME");
	}

	public boolean setName(String strName) throws WCMException {
		return setProperty("RIGHTNAME", strName);
	}
	//==========================================================================
	//	End:【Name-Property】
	//==========================================================================

	//==========================================================================
	//	Begin:【SysDefined-Property】
	//==========================================================================
	public boolean isSysDefined() {
		// An unset flag reads as true here, but insert writes false whenever the property is
		// absent on a new row.
		return getPropertyAsBoolean("SYSDEFINED",  true);
	}

	public boolean setSysDefined(boolean bSysDefined) throws WCMException {
		return setProperty("SYSDEFINED", bSysDefined);
	}
	//==========================================================================
	//	End:【SysDefined-Property】
	//==========================================================================
    
	//==========================================================================
	//	Begin:【Desc-Property】
	//==========================================================================
	public String getDesc() {
		return (String) getProperty("RIGHTDESC");
	}

	public boolean setDesc(String strDesc) throws WCMException {
		return setProperty("RIGHTDESC", strDesc);
	}
	//==========================================================================
	//	End:【Desc-Property】
	//==========================================================================

	//==========================================================================
	//	begin:【检测输入有效性】
	//==========================================================================
	public boolean isValid() throws WCMException {
		String strConditionIndex = "";
		String strConditionName = "";
		// The currently held values are read first. On the edit path below, changed properties
		// replace them.
		Number nObjType = (Number) getProperty("OBJTYPE");
        Number nIndex = (Number) getProperty("RIGHTINDEX");
		String strName = getPropertyAsString("RIGHTNAME");

		if (isAddMode() == true) {
			//insert			
			if (nObjType == null)
			{
				String RDef_isValid_GyD8 = I18NMessage.get(RightDef.class,"RightDef.label4",
					"属性ObjType没有设置(RightDef.isValid)");
			throw new WCMException(
			1106,
			RDef_isValid_GyD8 );
			}
			if (nIndex == null)
			{
				String RDef_isValid_2wT5 = I18NMessage.get(RightDef.class,"RightDef.label5",
					"属性Index没有设置(RightDef.isValid)");
			throw new WCMException(
			1106,
			RDef_isValid_2wT5 );
			}
			// For example, ObjType 101 and index 3 give "(ObjType=101) AND (RightIndex=3)".
			strConditionIndex = "(ObjType=" + nObjType + ") AND (RightIndex=" + nIndex + ")";

			if (strName == null)
			{
				String RDef_isValid_tE27 = I18NMessage.get(RightDef.class,"RightDef.label6",
					"属性Name没有设置(RightDef.isValid)");
				throw new WCMException(
				1106,
				RDef_isValid_tE27 );
			}
			// The name goes through CMyString.filterForSQL before it is placed inside the quotes
			// of the condition.
			strConditionName = "(ObjType=" + nObjType + ") AND (RightName='" + CMyString.filterForSQL(strName) + "')";
		} else if (isModified() == true) {
			// The condition leaves out the row's own id by requiring a larger or smaller id. For
			// id 12 it yields " AND (RIGHTDEFID>12 OR RIGHTDEFID<12)".
			String strCondition =
				" AND (" + getIdFieldName() + ">" + getId() + " OR " + getIdFieldName() + "<" + getId() + ")";
            
            // Changed values take the place of the loaded ones, so uniqueness is checked against
            // the state about to be saved, while unchanged fields keep their current values.
            if (isChangeProperty("OBJTYPE") == true)
				nObjType = (Number) getNewProperty("OBJTYPE");
			if (isChangeProperty("RIGHTINDEX") == true)
				nIndex = (Number) getNewProperty("RIGHTINDEX");
			strConditionIndex = "(ObjType=" + nObjType + ") AND (RightIndex=" + nIndex + ")" + strCondition;
            
            if (isChangeProperty("RIGHTNAME") == true)
				strName = getNewPropertyAsString("RIGHTNAME");
			strConditionName = "(ObjType=" + nObjType + ") AND (RightName='" + CMyString.filterForSQL(strName) + "')" + strCondition;

		} else {
			// Reached only for an existing row with nothing changed.
			String RDef_isValid_M4vk = I18NMessage.get(RightDef.class,"RightDef.label7",
				"对象属性没有更改(RightDef.isValid)");
			throw new WCMException(1107, RDef_isValid_M4vk);
		}	
		
		// The index is checked before the name, so when both are taken only the index error is
		// reported.
		if (super.checkExists(strConditionIndex) == true)
		{
			String RDef_isValid_zX48 = I18NMessage.get(RightDef.class,"RightDef.label8",
				"Index已经占用（RightDef.isValid）");
			throw new WCMException(
			1108,
			RDef_isValid_zX48 );
		}
        if (super.checkExists(strConditionName) == true)
		{
			String RDef_isValid_xA6M = I18NMessage.get(RightDef.class,"RightDef.label9",
				"Name已经存在（RightDef.isValid）");
			throw new WCMException(
			1108,
			RDef_isValid_xA6M );
		}
		return true;
	}
	//==========================================================================
	//	end:【检测输入有效性】
	//==========================================================================
	//======================================================================
	//	begin:【对象实例化相关】
	//======================================================================
	public void insert(User oLogin) throws WCMException {
		
		// Nothing is written unless the object is new and has a property map; otherwise the call
		// returns silently.
		if (this.isAddMode() && this.getAllProperty() != null) {
			//对指定【SysDefined】属性判空
			if (this.getAllProperty().get("SYSDEFINED") == null)
				setSysDefined(false);
			super.insert(oLogin);
		}
	}
	//	【根据id查找】
	public static final RightDef findById(int rightDefId) throws WCMException {
		// Ids of zero or below return null without querying.
		if (rightDefId <= 0)
			return null;
		return (RightDef) BaseObj.findById(RightDef.class, rightDefId);
	}
	//	【创建一个RightDef空的实例】
	public static final RightDef createNewInstance() throws WCMException {
		return (RightDef) BaseObj.createNewInstance(RightDef.class);
	}
	public static final RightDef findByKey(Object propertyValue) throws WCMException {
		return (RightDef) BaseObj.findByKey(RightDef.class, propertyValue);
	}
	//======================================================================
	//	end:【对象实例化相关】
	//======================================================================

}
