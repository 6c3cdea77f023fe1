package com.calbedor.gov.common.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 扩展属性对象实现类
 */
public class ExtAttribute extends CMSObj {
	
	/**
	 * getWCMType returns this constant, and DB_TABLE_NAME and DB_ID_NAME give the table and key
	 * column used to store these objects.
	 */
	public static final int OBJ_TYPE = 2034553387; 		//对象类型定义
    public static final String DB_TABLE_NAME = "WCMEXTATTRIBUTE"; 		//数据库中使用的表名
    public static final String DB_ID_NAME = "WCMEXTATTRIBUTEID"; 		//与数据库表中该类型对象对应的记录的主键名

    /**
     * 获取该类型对象的基本类型
     * @return 对象的基本类型ID
     */
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 获取用于存储该类型对象的表名
     * @return 表名
     */
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * 获取用于存储该类型对象的ID的字段名
     * @return 字段名称
     */
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /**
     * 校验属性的合法性
     * @return true/false
     */
    public boolean isValid() throws WCMException {
        // No checks are made; every instance reports itself valid.
        return true;
    }

    /**
     * 根据该类型对象的ID加载对象
     * @param nObjId
     * @return ExtAttribute
     * @throws WCMException
     */
    public static ExtAttribute findById(int nObjId) throws WCMException {
        // Ids of zero or below return null without a lookup, so callers must handle null.
        if (nObjId <= 0) return null;
        return (ExtAttribute)(BaseObj.findById(ExtAttribute.class, nObjId));
    }

    /**
     * 获取属性 OBJID 的值
     * @return int
     */
    public int getObjId() {
        // An unset OBJID reads as 0, which cannot be told apart from a stored 0; OBJTYPE below
        // behaves the same way.
        return getPropertyAsInt("OBJID", 0);
    }

    /**
     * 设置属性 OBJID 的值
     * @param nObjId
     * @return true/false
     */
    public boolean setObjId(int nObjId) throws WCMException {
        // The result of setProperty is returned unchanged, so callers see whether the base class
        // accepted the value.
        return setProperty("OBJID", nObjId);
    }

    /**
     * 获取属性 OBJTYPE 的值
     * @return int
     */
    public int getObjType() {
        return getPropertyAsInt("OBJTYPE", 0);
    }

    /**
     * 设置属性 OBJTYPE 的值
     * @param nObjType
     * @return true/false
     */
    public boolean setObjType(int nObjType) throws WCMException {
        return setProperty("OBJTYPE", nObjType);
    }

    /**
     * 获取属性 ATTRIBUTENAME 的值
     * @return String
     */
    public String getAttributeName() {
        return getPropertyAsString("ATTRIBUTENAME");
    }

    /**
     * 设置属性 ATTRIBUTENAME 的值
     * @param sAttributeName
     * @return true/false
     */
    public boolean setAttributeName(String sAttributeName) throws WCMException {
        return setProperty("ATTRIBUTENAME", sAttributeName);
    }

    /**
     * 获取属性 ATTRIBUTEVALUE 的值
     * @return String
     */
    public String getAttributeValue() {
        return getPropertyAsString("ATTRIBUTEVALUE");
    }

    /**
     * 设置属性 ATTRIBUTEVALUE 的值
     * @param sAttributeValue
     * @return true/false
     */
    public boolean setAttributeValue(String sAttributeValue) throws WCMException {
        return setProperty("ATTRIBUTEVALUE", sAttributeValue);
    }

    /**
     * 创建新的扩展属性对象
     * @return ExtAttribute
     * @throws WCMException
     */
    public static ExtAttribute createNewInstance() throws WCMException {
        return (ExtAttribute)createNewInstance(ExtAttribute.class);
    }

}
