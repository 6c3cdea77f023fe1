/*
 * Maps one resource style record onto its database table and exposes typed getters and setters
 * over the property store inherited from BaseStyle. Callers fill the properties, call isValid and
 * then insert; the static finders hand lookups and new instances to BaseObj with this class. In
 * add mode, validation requires five properties. An existing object passes validation only once
 * something has changed.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.CDBText;

public class ResourceStyle extends BaseStyle{

	public static final int OBJ_TYPE = 1004807208;
	/**
	 * 定义表名
	 */
	public static final String DB_TABLE_NAME = "XWCMRESOURCESTYLE";

	/**
	 * 定义ID
	 */
	public static final String DB_ID_NAME = "RESOURCESTYLEID";

	@Override
	public String getDbTableName(){
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName(){
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType(){
		return OBJ_TYPE;
	}
	/**
	 * 获取CssFlag
	 */
	public String getCssFlag() {
		return getPropertyAsString("CSSFLAG");
	}
	/**
	 * 设置CssFlag
	 */
	public boolean setCssFlag(String _sCssFlag) throws WCMException {
		return setProperty("CSSFLAG", _sCssFlag);
	}

	/**
	 * 获取StyleThumb
	 */
	@Override
	public String getStyleThumb() {
		return getPropertyAsString("STYLETHUMB");
	}
	/**
	 * 设置StyleThumb
	 */
	@Override
	public boolean setStyleThumb(String _sStyleThumb) throws WCMException {
		return setProperty("STYLETHUMB", _sStyleThumb);
	}
	
	/**
	 * 获取PageStyleId
	 */
	public int getPageStyleId() {
		// Returns -1 when PAGESTYLEID has never been set, so callers can tell an unattached style
		// from a real id.
		return getPropertyAsInt("PAGESTYLEID", -1);
	}

	/**
	 * 设置PageStyleId
	 * 
	 */
	public boolean setPageStyleId(int _nPageStyleId) throws WCMException {
		return setProperty("PAGESTYLEID", _nPageStyleId);
	}
	
	
	/**
	 * 获取SrcResourceStyleId
	 */
	public int getSrcResourceStyleId() {
		// Falls back to -1 like the page style id when SRCRESOURCESTYLEID is unset.
		return getPropertyAsInt("SRCRESOURCESTYLEID", -1);
	}

	/**
	 * 设置SrcResourceStyleId
	 * @param _nSrcResourceStyleId
	 * 
	 */
	public boolean setSrcResourceStyleId(int _nSrcResourceStyleId) throws WCMException {
		return setProperty("SRCRESOURCESTYLEID", _nSrcResourceStyleId);
	}
	
	
	/**
	 * 获取模板
	 */
	@Override
	public String getTemplate() {
		return getPropertyAsString( "TEMPLATE");
	}

	/**
	 * 设置模板
	 * @param _sTempalte
	 */
	@Override
	public boolean setTemplate(String _sTempalte) throws WCMException {
		return setProperty( "TEMPLATE", _sTempalte);
	}


	/**
	 * 获取内容样式的临时字段
	 * @return
	 */
	public String getCustomStyle() {
		return getPropertyAsString( "CUSTOMSTYLE");
	}
	/**
	 * 设置内容样式的临时字段
	 * @param _sCustomStyle
	 * @return
	 * @throws WCMException 
	 */
	public boolean setCustomStyle(String _sCustomStyle) throws WCMException {
		// Unlike the other setters, the value is wrapped in CDBText built with the current
		// database type, so the text is stored in the form that database's text column handling
		// expects rather than as a plain string.
		CDBText cdbText = new CDBText(DBManager.getDBManager().getDBType(),_sCustomStyle);
		return setProperty( "CUSTOMSTYLE", cdbText);
	}
	/*this is Private or not*/
	public int getIsPrivate(){
	  // Returns 1 when ISPRIVATE is absent, so an unset record reads the same as one explicitly
	  // set to 1.
	  return getPropertyAsInt("ISPRIVATE", 1);
	}
	/**
	 * 设置是否私有
	 */
	public boolean setIsPrivate(int _nIsPrivate) throws WCMException{
		return setProperty("ISPRIVATE", _nIsPrivate);
	}
	/**
	 * 判断修改后的数据是否有效
	 */
	@Override
	public boolean isValid() throws WCMException {
		// A new object must carry STYLENAME, STYLEDESC, CSSFLAG, PAGESTYLEID and TEMPLATE, checked
		// in that order; the first missing one throws code 1106. For example, a new style with
		// only a name set fails on STYLEDESC. A loaded object with no changes throws 1107 instead.
		if(isAddMode()){
			if(getProperty("STYLENAME")==null)
				throw new WCMException(1106, 
					"属性StyleName没有设置"+"(ResourceStyle.isValid)");
			if(getProperty("STYLEDESC")==null)
				throw new WCMException(1106, 
					"属性Styledesc没有设置"+"(ResourceStyle.isValid)");
			if(getProperty("CSSFLAG")==null)
				throw new WCMException(1106, 
					"属性CssFlag没有设置"+"(ResourceStyle.isValid)");
			if(getProperty("PAGESTYLEID")==null)
				throw new WCMException(1106, 
					"属性PageStyleId没有设置"+"(ResourceStyle.isValid)");
			if(getProperty("TEMPLATE")==null)
				throw new WCMException(1106, 
					"属性TEMPLATE没有设置"+"(ResourceStyle.isValid)");
		}else if(!isModified()){
			throw new WCMException(1107, 
					"对象属性没有更改"+"(ResourceStyle.isValid)");
		}
		return true;
	}
	
	
	@Override
	public void insert(User _currUser) throws WCMException {
		// Insert is skipped without error unless the object is new and has changed, so calling it
		// on a loaded object does nothing.
		if (isAddMode() && isModified())
			super.insert(_currUser);
	}
	
	public static final ResourceStyle findById(int _nId)	throws WCMException {
		// Ids of zero or below return null without a database lookup.
		if (_nId <= 0) {
			return null;
		}
		return (ResourceStyle) BaseObj.findById(ResourceStyle.class, _nId);
	}

	public static final ResourceStyle createNewInstance() throws WCMException {
		return (ResourceStyle) BaseObj.createNewInstance(ResourceStyle.class);
	}

	public static final ResourceStyle findByKey(Object _oKey) throws WCMException {
		return (ResourceStyle) BaseObj.findByKey(ResourceStyle.class, _oKey);
	}

}
