/*
 * A persistent style item: one CSS class name and its value, tied to a style object by type and id
 * and stored in XWCMSTYLEITEM keyed by STYLEITEMID. Accessors read and write named properties
 * through the CMSObj base, and the int getters default to 0 when the property is absent. isValid
 * and insert gate persistence: a new object needs type, id and class name set, and an existing
 * object must carry changes. The static finders and the factory delegate to BaseObj with this
 * class.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 风格项定义
 * 
 */
public class StyleItem extends CMSObj {
    /**
     * 对象类型ID
     */
    public static final int         OBJ_TYPE      = 563996873;

    /**
     * 该对象对应的数据库表名
     */
    public static final String DB_TABLE_NAME = "XWCMSTYLEITEM";

    /**
     * 数据表中自动增长列对应的ID字段名
     */
    public static final String DB_ID_NAME = "STYLEITEMID";

    /**
     * 从IBaseObject接口集成的虚函数： 获取对象类型ID
     * 
     * @return int
     */
    public int getWCMType() {
        return (OBJ_TYPE);
    }


    /**
     * 对应的风格对象类型
     * @return StyleObjType 
     *         .PageStyle
     *         .ContentStyle
     *         .ResourceStyle
     */
    public int getStyleObjType() {
        // Returns 0 when unset. For that reason isValid checks the raw property for null instead
        // of using this getter.
        return getPropertyAsInt("STYLEOBJTYPE", 0);
    }

    /**
     * 设置对应的风格对象类型
     * @param StyleType 对应的风格
     */
    public boolean setStyleObjType(int StyleType) throws WCMException {
        return setProperty("STYLEOBJTYPE", StyleType);
    }

    /**
     * 返回相关联的风格对象ID
     * @return StyleObjId - 相关联的风格对象ID
     */
    public int getStyleObjId() {
        return getPropertyAsInt("STYLEOBJID", 0);
    }

    /**
     * 设置风格项相关联的风格对象ID
     * @param StyleObjId - 相关联的风格对象ID
     */
    public boolean setStyleObjId(int StyleObjId) throws WCMException {
        return setProperty("STYLEOBJID", StyleObjId);
    }

    /**
     * 获得风格项的CSS类名
     * @return CSS类名
     */
    public String getClassName() {
        return getPropertyAsString("CLASSNAME");
    }

    /**
     * 设置风格项的CSS类名
     * @param ClassName - CSS类名
     */
    public boolean setClassName(String ClassName) throws WCMException {
        return setProperty("CLASSNAME", ClassName);
    }

    /**
     * 获得风格项的值
     * @return ClassValue - 风格值
     */
    public String getClassValue() {
        return getPropertyAsString("CLASSVALUE");
    }

    /**
     * 设置风格项的值
     * @param ClassValue - 风格值
     */
    public boolean setClassValue(String ClassValue) throws WCMException {
        return setProperty("CLASSVALUE", ClassValue);
    }

    /**
     * 检查对象属性值是否有效
     * @return boolean
     */
    public boolean isValid() throws WCMException {
        // In add mode the three required properties are checked in order, and the first one
        // missing raises code 1106. CLASSVALUE may stay unset. Outside add mode, the only
        // requirement is that some property was modified; otherwise code 1107 is raised.
        if (this.isAddMode() == true) {
            if (getProperty("STYLEOBJTYPE") == null) {
                throw new WCMException(1106, "属性"
                        + "StyleObjType" + "没有设置(" + "StyleItem"
                        + ".isValid" + ")");
            } else if (getProperty("STYLEOBJID") == null) {
                throw new WCMException(1106, "属性"
                        + "StyleObjId" + "没有设置(" + "StyleItem"
                        + ".isValid" + ")");
            } else if (getProperty("CLASSNAME") == null) {
                throw new WCMException(1106, "属性"
                        + "ClassName" + "没有设置(" + "StyleItem"
                        + ".isValid" + ")");
            }
        }else {
            if (!isModified()) {
                throw new WCMException(1107, "对象属性"
                        + "" + "没有更改" + "(" + "StyleItem"
                        + ".isValid" + ")");
            }
        }
        return true;
    }


    /**
     * Inserts only when the object is in add mode and has modifications. In any other case the
     * call returns without doing anything or raising an error.
     */
    public void insert(User user) throws WCMException {
        if (this.isAddMode() == true) {
            if (this.isModified() == true) {
                super.insert(user);
            }
        }
    }


    /**
     * 根据主键值查找风格项对象实例
     * 
     * @param Id 指定的主键值，即业务ID
     * @return StyleItem - 返回的StyleItem对象实例,若没找到，则返回 null
     * @exception WCMException
     */
    public final static StyleItem findById(final int Id) throws WCMException {
        // Ids of zero or below return null without a lookup.
        if (Id <= 0) {
            return null;
        }
        return (StyleItem) BaseObj.findById(StyleItem.class, Id);
    }
    /**
     * 创建新的StyleItem对象实例
     * @return StyleItem - 新的StyleItem对象实例
     * @throws WCMException
     */
    public final static StyleItem createNewInstance() throws WCMException {
        return (StyleItem) BaseObj.createNewInstance(StyleItem.class);
    }  

    /**
     * 根据主键值查找StyleItem对象实例
     * 
     * @param key -
     *            键值
     * @return StyleItem - 返回的StyleItem对象，如果没有则返回null
     * @throws WCMException
     */
    public final static StyleItem findByKey(final Object key)
    throws WCMException {
        return (StyleItem) BaseObj.findByKey(StyleItem.class, key);
    }

    /**
     * 获得本表数据对象的数据表名
     * 
     * @return String
     */
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * 获取数据表中的主键字段名
     * @return "STYLEITEMID"
     */
    public String getIdFieldName(){
        return DB_ID_NAME;
    }

    public void setAddMode(boolean bAddMode){
        this.bAddMode = bAddMode;
    }

}
