/*
 * Persistent link row tying a style object, given by type and id, to a resource id, with a CSS
 * flag string; each accessor reads or writes one named column, and the integer getters return 0
 * when the column is unset.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class StyleAndResource extends CMSObj {
	
	/** 定义表中对象类型 */
	public static final int OBJ_TYPE = 1547914097;
	/** 类型对应的表名 */
	public static final String DB_TABLE_NAME = "XWCMSTYLEANDRESOURCE";
	/** 该对象所对应表的主键字段名称 */
	public static final String DB_ID_NAME = "STYLEANDRESOURCEID";
	
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	public int getStyleObjType(){
		return getPropertyAsInt("STYLEOBJTYPE",0);
	}
	
	public boolean setStyleObjType(int _nStyleObjType) throws WCMException {
		return setProperty("STYLEOBJTYPE",_nStyleObjType);
	}
	
	public int getStyleObjId(){
		return getPropertyAsInt("STYLEOBJID",0);
	}
	
	public boolean setStyleObjId(int _nStyleObjId) throws WCMException{
		return setProperty("STYLEOBJID",_nStyleObjId);
	}
	
	public int getResourceId(){
		return getPropertyAsInt("RESOURCEID",0);
	}
	
	public boolean setResourceId(int _nResourceId) throws WCMException{
		return setProperty("RESOURCEID",_nResourceId);
	}
	
	public String getCssFlag(){
		return getPropertyAsString("CSSFLAG");
	}
	
	public boolean setCssFlag(String _sCssFlag) throws WCMException{
		return setProperty("CSSFLAG",_sCssFlag);
	}
	
	/**
	 * In add mode both STYLEOBJTYPE and STYLEOBJID must be set, else code 1106 is thrown; an
	 * existing row must have changes, else code 1107. It never returns false.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("STYLEOBJTYPE") == null) {
				throw new WCMException(1106,
						"属性StyleObjType没有设置(StyleAndResource.isValid)");
			}
			if (getProperty("STYLEOBJID") == null) {
				throw new WCMException(1106,
						"属性StyleObjId没有设置(StyleAndResource.isValid)");
			}
		} else {
			if (isModified() == false) {
				throw new WCMException(1107,
						"对象属性没有更改(StyleAndResource.isValid)");
			}
		}
		return true;
	}
	
	public void insert(User _currUser) throws WCMException {
		// The insert is skipped silently unless the row is new and has changed, so calling it on a
		// stored or untouched row does nothing.
		if (isAddMode() && isModified())
			super.insert(_currUser);
	}
	
	public static final StyleAndResource findById(int _nId)
			throws WCMException {
		// Ids of zero or below return null without a lookup.
		if (_nId <= 0) {
			return null;
		}
		return (StyleAndResource) BaseObj.findById(StyleAndResource.class, _nId);
	}

	public static final StyleAndResource createNewInstance() throws WCMException {
		return (StyleAndResource) BaseObj.createNewInstance(StyleAndResource.class);
	}
	
	public static final StyleAndResource findByKey(Object _oKey)
			throws WCMException {
		return (StyleAndResource) BaseObj.findByKey(StyleAndResource.class, _oKey);
	}
}
