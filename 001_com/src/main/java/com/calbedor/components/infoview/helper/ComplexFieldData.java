/*
 * Persistent record, stored in table XWCMCOMPLEXFIELDDATA with key COMPLEXFIELDDATAID, for one
 * value of a complex field tied to an infoview data row, a document and an infoview. Each getter
 * and setter maps to one column through the CMSObj property store, and the static finders and
 * factory delegate to BaseObj with this class. isValid gates saves: a new object must carry the
 * data id, field name and infoview id, and an existing one must have changes. insert writes only
 * objects that are both new and modified.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

public class ComplexFieldData extends CMSObj {
	/**
	 * <p>对象类型</p>
	 */
	public static final int OBJ_TYPE = 1768965483;
	
	/**
	 * <p>表名</p>
	 */
	public static final String DB_TABLE_NAME = "XWCMCOMPLEXFIELDDATA";
	
	/**
	 * <p>主键属性名称</p>
	 */
	public static final String DB_ID_NAME = "COMPLEXFIELDDATAID";
	
	
	/**
	 * 获取当前对象对应表名的方法
	 * @return
	 */
	public String getDbTableName()
	{
		return ComplexFieldData.DB_TABLE_NAME;
	}

	/**
	 * 获取对应表名主键字段名称的方法（对应表得表主键）
	 * @return
	 */
	public String getIdFieldName()
	{
		return ComplexFieldData.DB_ID_NAME;
	}
	
	/**
	 * 获取当前对象类型的方法
	 * @return
	 */
	public int getWCMType()
	{
		return ComplexFieldData.OBJ_TYPE;
	}
	
	public int getInfoviewDataId() {
		// 0 is the fallback passed to getPropertyAsInt, as in the other int getters of this class.
		return getPropertyAsInt("INFOVIEWDATAID", 0);
	}
	
	public boolean setInfoviewDataId(int _nInfoviewDataId) throws WCMException {
		return setProperty("INFOVIEWDATAID", _nInfoviewDataId);
	}
	
	public int getDocumentId(){
		return getPropertyAsInt("DOCUMENTID", 0);
	}
	
	public boolean setDocumentId(int _nDocumentId) throws WCMException {
		return setProperty("DOCUMENTID", _nDocumentId);
	}
	
	public String getFieldName() {
		return getPropertyAsString("FIELDNAME");
	}
	
	public boolean setFieldName(String _sFieldName) throws WCMException {
		return setProperty("FIELDNAME", _sFieldName);
	}
	
	public String getFieldId() {
		return getPropertyAsString("FIELDID");
	}
	
	public boolean setFieldId(String _sFieldId) throws WCMException {
		return setProperty("FIELDID", _sFieldId);
	}
	
	public String getParentFlag() {
		return getPropertyAsString("PARENTFLAG");
	}
	
	public boolean setParentFlag(String _sParentFlag) throws WCMException {
		return setProperty("PARENTFLAG", _sParentFlag);
	}
	
	/**
	 * getFieldValue
	 * @return
	 */
	public String getFieldValue(){
		return getPropertyAsString("FIELDVALUE");
	}
	
	/**
	 * setFieldValue
	 * @param _sFieldValue
	 * @return
	 * @throws WCMException
	 */
	public boolean setFieldValue(String _sFieldValue) throws WCMException{
		return setProperty("FIELDVALUE",_sFieldValue);
	}
	
	public int getInfoviewId(){
		return getPropertyAsInt("INFOVIEWID",0);
	}
	
	public boolean setInfoviewId(int _nInfoviewId)throws WCMException{
		return setProperty("INFOVIEWID",_nInfoviewId);
	}
	
	/**
	 * <p>判断该对象是否合法,根据属性判断当前对象是否合法.</p>
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean isValid() throws WCMException
	{
		// In add mode the checks run in the order data id, field name, infoview id, so only the
		// first missing one is reported with 1106; FieldId, DocumentId and the other properties
		// are not required.
		if (isAddMode())
		{
			if (getProperty("INFOVIEWDATAID") == null)
				throw new WCMException(
						1106,
						I18NMessage.get(ComplexFieldData.class,
								"ComplexFieldData.label1",
								"属性InfoviewDataId没有设置(ComplexFieldData.isValid)"));
			
			if (getProperty("FIELDNAME") == null)
				throw new WCMException(
						1106,
						I18NMessage.get(ComplexFieldData.class,
						"ComplexFieldData.label2",
						"属性FieldName没有设置(ComplexFieldData.isValid)"));
			
			if (getProperty("INFOVIEWID") == null)
				throw new WCMException(
						1106,
						I18NMessage.get(ComplexFieldData.class,
								"ComplexFieldData.label3",
								"属性InfoviewId没有设置(ComplexFieldData.isValid)"));

		}
		else
		{
			// An existing object with no modified property fails with 1107, so an update that
			// changes nothing is refused.
			if (!isModified())
				throw new WCMException(
						1107,
						I18NMessage.get(ComplexFieldData.class,
						"ComplexFieldData.label4",
						"对象属性没有更改(ComplexFieldData.isValid)"));
		}
		
		return true;
	}
	
	/**
	 * 插入操作的方法
	 * @param _currUser
	 * @throws WCMException
	 */
	public void insert(User _currUser) throws WCMException {
		// 仅在新增且有修改时插入
		if (isAddMode() && isModified()) {
			// For an existing object, or a new one with no properties set, the call does nothing
			// and raises no error.
			super.insert(_currUser);
		}
	}

	/**
	 * @param _nId
	 * @return
	 * @throws WCMException
	 */
	public static final ComplexFieldData findById(int _nId) throws WCMException {
		// Ids of zero or below return null without any lookup.
		if (_nId <= 0)
			return null;

		return (ComplexFieldData) BaseObj.findById(ComplexFieldData.class, _nId);
	}

	/**
	 * 创建对象的方法
	 * 
	 * @return
	 * @throws WCMException
	 */
	public static final ComplexFieldData createNewInstance()
			throws WCMException {
		return (ComplexFieldData) BaseObj
				.createNewInstance(ComplexFieldData.class);
	}

	public static final ComplexFieldData findByKey(Object _oKey) throws WCMException{
		return (ComplexFieldData)BaseObj.findByKey(ComplexFieldData.class, _oKey);
    }
	
	public CMyDateTime getPostTime(){
		// The cast is unchecked, so a value of another type in POSTTIME throws ClassCastException,
		// while an unset property gives null.
		return (CMyDateTime)getProperty("POSTTIME");
	}
	
	public boolean setPostTime(CMyDateTime _postTime)throws WCMException{
		return setProperty("POSTTIME",_postTime);
	}
	
	/**
	 * 获取排序字段
	 * 
	 * @return
	 */
	public int getFieldOrder() {
		// Like the other int getters here, this falls back to 0.
		return getPropertyAsInt("FIELDORDER", 0);
	}

	/**
	 * 设置排序字段
	 * 
	 * @return
	 * @throws WCMException
	 */
	public boolean setFieldOrder(int fieldOrder) throws WCMException {
		return setProperty("FIELDORDER", fieldOrder);
	}
}
