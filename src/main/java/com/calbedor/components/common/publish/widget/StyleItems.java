package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 风格项对象集合
 * 
 */
@SuppressWarnings("serial")
public class StyleItems extends CMSBaseObjs {
    /**
     * 默认构造函数
     * 
     * @param creator
     *            User 与对象集合关联的操作用户
     */
    public StyleItems(User creator) {
        super(creator);
    }

    /**
     * 构造函数
     * 
     * @param creator
     *            User 与对象集合关联的操作用户
     */
    public StyleItems(User creator, int nRecsPerPage, int nDesiredPageIndex) {
        super(creator, nRecsPerPage, nDesiredPageIndex);
    }

    /**
     * 获得集合中对象数据表的名称
     * 
     * @return String table name
     */
    protected String getDbTableName() {
        return StyleItem.DB_TABLE_NAME;
    }

    /**
     * 获得集合中对象数据表的主键名称
     * 
     * @return String ID name
     */
    public String getIdFieldName() {
        return StyleItem.DB_ID_NAME;
    }

    /**
     * Elements are StyleItem, matching the table name and id field above.
     */
    @Override
    /**
     * 获取集合中对象类
     * @return 集合中对象类
     */
    public Class getElementClass() {
        return StyleItem.class;
    }
    /**
     * 根据ID字符串（可以由多个ID组成）创建风格项对象集合
     * 
     * @param creator
     *            User 与对象集合关联的操作用户
     * @param sIds
     *            String 风格项对象ID字符串，多个ID之间用逗号分隔
     * @return StyleItems 返回的风格项对象集合
     */
    public final static StyleItems findByIds(User creator, String sIds) {
        StyleItems baseObjs = createNewInstance(creator);
        // A null or empty id string gives an empty collection without calling addElement.
        if (sIds == null || sIds.length() <= 0) {
            return baseObjs;
        }
        // The whole comma-separated string is handed over as one value.
        baseObjs.addElement(sIds);
        return baseObjs;
    }
    /**
     * 根据过滤器，直接构造风格项对象集合
     * 
     * @param creator
     *            User 与对象集合关联的操作用户
     * @param filter
     *            WCMFilter 指定的过滤器对象
     * @throws WCMException
     * @return 风格项对象集合
     */
    public final static StyleItems openWCMObjs(User creator, WCMFilter filter)
    throws WCMException {
        // Always a fresh collection, with the caller's user as its creator.
        StyleItems all = createNewInstance(creator);
        all.open(filter);
        return all;
    }
    /**
     * 创建新的风格项对象集合实例
     * 
     * @param creator
     *            User 与对象集合关联的操作用户
     * @return StyleItems返回的风格项对象集合
     */
    public static StyleItems createNewInstance(User creator) {
        return new StyleItems(creator);
    }

    public BaseObjs newInstance() throws Exception {
        // A new collection for the same user as this one.
        return new StyleItems(currUser);
    }
}
