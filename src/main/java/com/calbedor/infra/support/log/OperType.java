/*
 * A persisted operation-type record, with a name and a description, stored in WCMOPERTYPE. Id 0 is
 * reserved for a built-in unknown type that is served without a database lookup. findById routes
 * negative ids to null, 0 to that placeholder and positive ids to the generic lookup. isValid
 * requires new records to have a name and edits to actually change something.
 */
package com.calbedor.infra.support.log;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 操作类型，方便日志的分类和使用
 */
public class OperType extends BaseObj
{
    /** 操作类型名字属性 */
    private static final String PROPERTY_NAME = "NAME";

    /** 操作内容描述属性 */
    private static final String PROPERTY_DESC = "OPERTYPEDESC";

    /** 操作类型对象的类型常量 */
    public static final int OBJ_TYPE = 123456;

    /** 对应于操作类型对象的数据库表名 */
    public static final String DB_TABLE_NAME = "WCMOPERTYPE";

    /** 对应于操作类型对象的主键字段名 */
    public static final String DB_ID_NAME = "OPERTYPEID";

    /**
     * 未知操作类型ID
     */
    public static final int UNKNOWN_OPERTYPE_ID = 0;

    /**
     * 未知操作类型
     */
    private static final OperType UNKNOWN_OPER = new OperType()
    {
        /**
         * 未知操作类型名称
         */
        private static final String UNKNOWN_OPER_NAME = "UNKNOWN_OPERTYPE";

        /**
         * 未知操作类型描述
         */
        private static final String UNKNOWN_OPER_DESC = "未知";

        // The placeholder overrides name, description and id instead of holding properties, so it
        // answers these calls without any stored data.
        @Override
        public String getName()
        {
            return UNKNOWN_OPER_NAME;
        }

        @Override
        public String getDesc()
        {
        	// The description is fetched through I18NMessage on each call, with the Chinese text
        	// passed as the default.
        	return I18NMessage.get(OperType.class, "OperType.label1", UNKNOWN_OPER_DESC);
        }

        @Override
        public int getId()
        {
            return UNKNOWN_OPERTYPE_ID;
        }
    };

    @Override
    public int getWCMType()
    {
        return OBJ_TYPE;
    }

    @Override
    public String getDbTableName()
    {
        return DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName()
    {
        return DB_ID_NAME;
    }

    /**
     * 校验操作类型对象是否有效
     * <p>
     * 内容：
     * <ol>
     * <li>添加模式下名称属性是否得到设置</li>
     * <li>修改模式下属性是否有更改</li>
     * </ol>
     */
    public boolean isValid() throws WCMException
    {
        if (isAddMode())
        {
            // Here only the presence of NAME in the property map is checked. For an object that is
            // not in add mode, the rule is instead that some property must have been modified,
            // else error 1107.
            if (getAllProperty().get(PROPERTY_NAME) == null)
                throw new WCMException(1106, I18NMessage.get(OperType.class, "OperType.label2", "对象的[Name]属性没有设置!"));
        }
        else if (!isModified())
        {
            throw new WCMException(1107, I18NMessage.get(OperType.class, "OperType.label3", "对象属性没有更改!"));
        }
        return true;
    }

    public String getName()
    {
        return getPropertyAsString(PROPERTY_NAME);
    }

    public boolean setName(String newVal) throws WCMException
    {
        return setProperty(PROPERTY_NAME, newVal);
    }

    public String getDesc()
    {
        return getPropertyAsString(PROPERTY_DESC);
    }

    public boolean setDesc(String strDESC) throws WCMException
    {
        return setProperty(PROPERTY_DESC, strDESC);
    }

    /** ID为0时返回未知操作类型，负数返回null */
    public final static OperType findById(int nIdentity) throws WCMException
    {
        // Example: -1 gives null, 0 gives the shared placeholder, and 7 goes to the generic
        // findById for OperType.
        if (nIdentity < 0)
            return null;

        if (nIdentity == UNKNOWN_OPERTYPE_ID)
            return UNKNOWN_OPER;

        return (OperType) findById(OperType.class, nIdentity);
    }

    public final static OperType createNewInstance() throws WCMException
    {
        return (OperType) createNewInstance(OperType.class);
    }

    public final static OperType findByKey(Object value) throws WCMException
    {
        return (OperType) findByKey(OperType.class, value);
    }
}
