/*
 * Collection type for extended-attribute records. It points the inherited collection logic at
 * ExtAttribute's table, key column and element class. Static factories first build an empty
 * collection bound to a user, then fill it either from an ID string or from a filter query.
 */
package com.calbedor.gov.common.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ExtAttributes extends CMSBaseObjs {
   
    /**
     * @see com.calbedor.infra.persistent.BaseObjs#getDbTableName()
     */
    protected String getDbTableName() {
        // Reuses ExtAttribute's constants, so single objects and collections address the same
        // table and key.
        return ExtAttribute.DB_TABLE_NAME;
    }
    /**
     * @see com.calbedor.infra.persistent.BaseObjs#getIdFieldName()
     */
    public String getIdFieldName() {
        return ExtAttribute.DB_ID_NAME;
    }

    /**
     * @see com.calbedor.infra.persistent.BaseObjs#getElementClass()
     */
    public Class getElementClass() {
        // Tells the inherited loading code which class to create for each record.
        return ExtAttribute.class;
    }
    /**
     * 创建新的对象集合实例
     * @throws Exception
     */
    public BaseObjs newInstance() throws Exception {
        // Used by inherited code to make fresh collections; it passes on the current user, so new
        // collections act with the same identity.
        return new ExtAttributes(currUser);
    }
    
    /**
     * Private, so instances come only from the static factories or newInstance.
     */
    private ExtAttributes(User currUser) {
        super(currUser);
    }
    
    /**
     * 通过ID串获取扩展属性集
     * @param currUser
     * @param sIds ID串
     * @return
     */
    public static ExtAttributes findByIds(User currUser, String sIds) {
    	ExtAttributes extAttributes = createNewInstance(currUser);
        // A null or empty ID string yields an empty collection rather than null.
        if(sIds != null && sIds.length() > 0 ){
            extAttributes.addElement(sIds);
            return extAttributes;
        }
        return extAttributes;
    }
    
    /**
     * 创建新的实例(使用指定的用户身份)
     * @return
     */
    private static ExtAttributes createNewInstance(User currUser) {
        return new ExtAttributes(currUser);
    }
    
    /**
     * 获取扩展属性集合
     * @param currUser
     * @param wcmFilter 过滤条件
     * @return
     * @throws WCMException
     */
    public static ExtAttributes openWCMObjs(User currUser, WCMFilter wcmFilter) throws WCMException {
    	ExtAttributes extAttributes = createNewInstance(currUser);
        // The filter query runs immediately, so the returned collection is already filled; errors
        // come out as WCMException.
        extAttributes.open(wcmFilter);
        return extAttributes;
    }
    
    
}
