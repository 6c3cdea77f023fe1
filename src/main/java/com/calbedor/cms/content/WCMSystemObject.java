package com.calbedor.cms.content;

import com.calbedor.infra.I18NMessage;

/**
 * 
 * Description: 无ID也无表名的系统级WCMObj对应的CMSObj对象
 * 
 */
public class WCMSystemObject extends CMSObj {
	public static final int OBJ_TYPE = 1; // default WCMType
	
	public WCMSystemObject(int _nId) {
		id = _nId;
	}
	
	/**
	 * 取当前的对象的数据库表名，系统对象没有表名
	 * 
	 * @return null
	 */
	public String getDbTableName() {
		return null;
	}

	/**
	 * 取当前实体对象的id自增长字段名称，系统对象没有ID字段
	 * 
	 * @return null
	 */
	public String getIdFieldName() {
		return null;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 系统对象始终视为无效
	 * 
	 * @return false
	 */
	public boolean isValid() {
		return false;
	}

	/**
	 * 返回对象的显示名称
	 * 
	 * @return String
	 */
	public String toString() {
		return I18NMessage.get(WCMSystemObject.class,"WCMSystemObject.label1","系统对象");
	}
}
