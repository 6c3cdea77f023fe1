package com.calbedor.components.wcm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class StatFieldMap extends CMSObj{

	public static final int OBJ_TYPE = 1042580721;

	public static final String DB_TABLE_NAME = "WCMSTATFIELDMAP";

	public static final String DB_ID_NAME = "STATFIELDMAPID";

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
	 * 获取统计分析模版 ID
	 * @return
	 */
	public int getStatTempId() {
		// The template id is stored in the STATVIEWID column; 0 means it is not set.
		return getPropertyAsInt("STATVIEWID", 0);
	}
	/**
	 * 设置统计分析模版 ID
	 * @param statTempId 统计分析模版 ID
	 * @return
	 * @throws WCMException
	 */
	public boolean setStatTempId(int statTempId) throws WCMException{
		return setProperty("STATVIEWID",statTempId);
	}
	/**
	 * 获取字段在统计分析模版中的位置
	 * @return
	 */
	public int getFieldPos(){
		return getPropertyAsInt("FIELDPOS", 0);
	}
	/**
	 * 设置交叉字段位置,最上方为 1,然后依次加 1
	 * @param sFieldTop
	 * @return
	 * @throws WCMException
	 */
	public boolean setFieldTop(int sFieldTop) throws WCMException{
		return setProperty("FIELDTOP",sFieldTop);
	}
	
	/**
	 * 获取交叉字段位置
	 * @return
	 */
	public int getFieldTop(){
		return getPropertyAsInt("FIELDTOP", 0);
	}
	
	/**
	 * 设置字段在统计分析模版中的位置
	 * @param nFieldPos 位置
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setFieldPos(int nFieldPos) throws WCMException{
		return setProperty("FIELDPOS", nFieldPos);
	}
	/**
	 * 获取字段的名称
	 * @return String
	 */
	public String getFieldName() {
		return getPropertyAsString("FIELDNAME");
	}
	/**
	 * 设置字段的名称
	 * @param fieldName 字段的名称
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setFieldName(String fieldName) throws WCMException{
		return setProperty("FIELDNAME",fieldName);
	}
	
	/**
	 * 获取显示的名称
	 * @return
	 */
	public String getFieldDesc(){
		return getPropertyAsString("FIELDDESC");
	}
	
	/**
	 * 设置显示的名称
	 * @param fieldDesc 字段描述
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setFieldDesc(String fieldDesc) throws WCMException{
		return setProperty("FIELDDESC",fieldDesc);
	}
	
	/**
	 * 获取字段类型
	 * @return String
	 */
	public String getFieldType(){
		return getPropertyAsString("FIELDTYPE");
	}
	/**
	 * 设置字段类型
	 * @param fieldType 字段类型
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean setFieldType(String fieldType) throws WCMException{
		return setProperty("FIELDTYPE" ,fieldType);
	}
	/**
	 * 获取字段长度
	 * @return
	 */
	public int getFieldLength(){
		return getPropertyAsInt("FIELDLENGTH", 0);
	}
	/**
	 * 设置字段长度
	 * @param nFieldLength 字段长度
	 * @return
	 * @throws WCMException
	 */
	public boolean setFieldLength(int nFieldLength) throws WCMException{
		return setProperty("FIELDLENGTH", nFieldLength);
	}
	/**
	 * 获取模版属性
	 * @return
	 */
	public String getAttribute(){
		return getPropertyAsString("ATTRIBUTE");
	}

	/**
	 * 设置模版属性
	 * @param attribute 模版属性值
	 * @return
	 * @throws WCMException
	 */
	public boolean setAttribute(String attribute) throws WCMException{
		return setProperty("ATTRIBUTE", attribute);
	}


	public boolean isValid() throws WCMException {
		// An absent FIELDPOS reads as 0, so position 0 cannot be told from a missing one and is
		// rejected.
		if(getFieldPos()==0){
			throw new WCMException(10,I18NMessage.get(StatFieldMap.class,"StatFieldMap.label1","字段位置不能为空！"));
		}
		// Only null is rejected here; an empty field name passes.
		if(getFieldName()==null){
			throw new WCMException(10,I18NMessage.get(StatFieldMap.class,"StatFieldMap.label2","字段名称不能为空！"));
		}
		// Even with valid fields, an existing object with no changes fails with code 1107.
		if(isAddMode() || isModified()){
			return true;
		}
		throw new WCMException(1107,I18NMessage.get(StatFieldMap.class,"StatFieldMap.label3","对象属性没有更改(StatFieldsMap.isValid)"));
	}
	
	public void insert(User user) throws WCMException {
		// For an object that is not new, or has no changed properties, this silently does nothing
		// and throws no error.
		if (isAddMode() && isModified()) {
			super.insert(user);
		}
	}

	
	
	public static final StatFieldMap findById(int nId) throws WCMException {
		// Ids of 0 or below return null without a lookup.
		if (nId <= 0)
			return null;
		return (StatFieldMap) findById(StatFieldMap.class, nId);
	}

	public static final StatFieldMap createNewInstance() throws WCMException {
		return (StatFieldMap) createNewInstance(StatFieldMap.class);
	}
	public static final StatFieldMap findByKey(Object oKey) throws WCMException {
		return (StatFieldMap) findByKey(StatFieldMap.class, oKey);
	}
}
