/*
 * Persistent record of one form field value, stored in table XWCMCOMPLEXFIELDDATA under key
 * COMPLEXFIELDDATAID. It is tied to a form (INFOVIEWID), a form data row (INFOVIEWDATAID) and a
 * document (DOCUMENTID). Each getter and setter reads or writes one named column through the
 * inherited property methods, and the integer getters return 0 when the column is unset. isValid
 * checks the required columns on add and checks for a change on update. insert writes only a new,
 * changed record, and the static finders and factory delegate to BaseObj with this class.
 */
package com.calbedor.components.infoview.helper;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 1.可重复字段和可重复多行文本字段值表<br>
 * 2.表单系統字段值表<br>
 * 此表用于存储表单中可重复字段、可重复多行文本字段以及系统字段的信息.<br>
 * 由PARENTFLAG字段来区分字段的种类.
 * 
 */
public class ComplexFieldData extends CMSObj {
	/**
	 * Type code that getWCMType returns for this class.
	 */
	final static public int OBJ_TYPE = 1768965483;
	final static public String DB_TABLE_NAME = "XWCMCOMPLEXFIELDDATA";
	final static public String DB_ID_NAME = "COMPLEXFIELDDATAID";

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
	 * 获取表单数据id
	 * 
	 * @return int
	 */
	public int getInfoviewDataId() {
		// An unset INFOVIEWDATAID reads as 0, which cannot be told apart here from a stored 0.
		return getPropertyAsInt("INFOVIEWDATAID", 0);
	}

	/**
	 * 设置表单数据id
	 * 
	 * @param iInfoviewDataId
	 *            要设置的表单数据id
	 * @return boolean
	 */
	public boolean setInfoviewDataId(int iInfoviewDataId) throws WCMException {
		// Returns the result of the inherited setProperty; this column must be set before isValid
		// passes for a new record.
		return setProperty("INFOVIEWDATAID", iInfoviewDataId);
	}

	/**
	 * 获取文档id
	 * 
	 * @return int
	 */
	public int getDocumentId() {
		return getPropertyAsInt("DOCUMENTID", 0);
	}

	/**
	 * 设置文档id
	 * 
	 * @param iDocumentId
	 *            要设置的文档id
	 * @return boolean
	 */
	public boolean setDocumentId(int iDocumentId) throws WCMException {
		return setProperty("DOCUMENTID", iDocumentId);
	}

	/**
	 * 获取字段名
	 * 
	 * @return String
	 */
	public String getFieldName() {
		return getPropertyAsString("FIELDNAME");
	}

	/**
	 * 设置字段名
	 * 
	 * @param sFieldName
	 *            要设置的字段名
	 * @return boolean
	 */
	public boolean setFieldName(String sFieldName) throws WCMException {
		// FIELDNAME is one of the three columns isValid requires on a new record.
		return setProperty("FIELDNAME", sFieldName);
	}

	/**
	 * 获取字段id
	 * 
	 * @return String
	 */
	public String getFieldId() {
		return getPropertyAsString("FIELDID");
	}

	/**
	 * 设置字段id
	 * 
	 * @param sFieldId
	 *            要设置的字段id
	 * @return boolean
	 */
	public boolean setFieldId(String sFieldId) throws WCMException {
		return setProperty("FIELDID", sFieldId);
	}

	/**
	 * 获取父标志
	 * 
	 * @return String
	 */
	public String getParentFlag() {
		return getPropertyAsString("PARENTFLAG");
	}

	/**
	 * 设置父标志
	 * 
	 * @param sParentFlag
	 *            要设置的父标志
	 * @return boolean
	 */
	public boolean setParentFlag(String sParentFlag) throws WCMException {
		return setProperty("PARENTFLAG", sParentFlag);
	}

	/**
	 * 获取字段值
	 * 
	 * @return String
	 */
	public String getFieldValue() {
		return getPropertyAsString("FIELDVALUE");
	}

	/**
	 * 设置字段值
	 * 
	 * @param sFieldValue
	 *            要设置的字段值
	 * @return boolean
	 */
	public boolean setFieldValue(String sFieldValue) throws WCMException {
		return setProperty("FIELDVALUE", sFieldValue);
	}

	/**
	 * 获取信息视图id
	 * 
	 * @return int
	 */
	public int getInfoviewId() {
		return getPropertyAsInt("INFOVIEWID", 0);
	}

	/**
	 * 设置信息视图id
	 * 
	 * @param iInfoviewId
	 *            要设置的信息视图id
	 * @return boolean
	 */
	public boolean setInfoviewId(int iInfoviewId) throws WCMException {
		// INFOVIEWID is also required on a new record by isValid.
		return setProperty("INFOVIEWID", iInfoviewId);
	}

	/**
	 * Validation depends on mode. A new record must have INFOVIEWDATAID, FIELDNAME and INFOVIEWID
	 * set, while DOCUMENTID, FIELDVALUE and the other columns are not checked. An existing record
	 * passes only when some property was modified.
	 */
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			// Each missing column throws its own error with code 1106 and a localized message. The
			// checks run in the order data id, field name, form id, so only the first missing
			// column is reported.
			if (this.getProperty("INFOVIEWDATAID") == null)
				throw new WCMException(
						1106, I18NMessage.get(ComplexFieldData.class,"ComplexFieldData.label1","属性InfoviewDataId没有设置(ComplexFieldData.isValid)"));
			if (this.getProperty("FIELDNAME") == null)
				throw new WCMException(
						1106, I18NMessage.get(ComplexFieldData.class,"ComplexFieldData.label2","属性FieldName没有设置(ComplexFieldData.isValid)"));
			if (this.getProperty("INFOVIEWID") == null)
				throw new WCMException(
						1106, I18NMessage.get(ComplexFieldData.class,"ComplexFieldData.label3","属性InfoviewId没有设置(ComplexFieldData.isValid)"));

		} else // update
		{
			// An unchanged existing record throws code 1107 rather than returning false.
			if (!this.isModified())
				throw new WCMException(
						1107, I18NMessage.get(ComplexFieldData.class,"ComplexFieldData.label4","对象属性没有更改(ComplexFieldData.isValid)"));
		}
		return true;
	}

	/**
	 * 插入对象记录到数据库中.
	 * 
	 * @param user
	 *            当前用户
	 */
	public void insert(User user) throws WCMException {
		// Both conditions gate the insert: an already stored record, or a new one with no
		// properties set, returns without writing or throwing.
		if (this.isAddMode() && this.isModified()) {
			super.insert(user);
		}
	}

	/**
	 * 根据ID获取ComplexFieldData
	 */
	public final static ComplexFieldData findById(int id) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (id <= 0) {
			return null;
		}
		return (ComplexFieldData) BaseObj.findById(ComplexFieldData.class, id);
	}

	/**
	 * 创建ComplexFieldData对象
	 */
	public final static ComplexFieldData createNewInstance() throws WCMException {
		return (ComplexFieldData) BaseObj.createNewInstance(ComplexFieldData.class);
	}

	/**
	 * 根据键值获取WCM对象
	 * 
	 * @param sKeyValue
	 *            属性值
	 * @return WCM对象实例
	 */
	public final static ComplexFieldData findByKey(Object sKeyValue) throws WCMException {
		return (ComplexFieldData) BaseObj.findByKey(ComplexFieldData.class, sKeyValue);
	}

	public CMyDateTime getPostTime() {
		// POSTTIME holds a CMyDateTime; the cast gives null when the column is unset and throws
		// ClassCastException if another type was stored.
		return (CMyDateTime) this.getProperty("POSTTIME");
	}

	public boolean setPostTime(CMyDateTime oPostTime) throws WCMException {
		return this.setProperty("POSTTIME", oPostTime);
	}
	
	/**
	 * 字段序列号
	 * @return 字段序列号
	 */
	public int getFieldOrder() {
		// An unset order reads as 0, so records with no order all share order 0.
		return this.getPropertyAsInt("FIELDORDER",0);
	}
	
	public boolean setFieldOrder(int nFieldOrder) throws WCMException {
		return this.setProperty("FIELDORDER",nFieldOrder);
	}
}
