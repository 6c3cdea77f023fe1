/*
 * Collection type for CustomSiteCheckedInfo records. The table name, key field and element class
 * all come from that class's constants, so the collection and the record stay bound to the same
 * table. Collections keep their creating user, and newInstance passes it on. openWCMObjs hands the
 * query to the generic CMSBaseObjs.openWCMObjs with this class, then casts the result back.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class CustomSiteCheckedInfos extends CMSBaseObjs 
{
    /**
     * @param currUser
     */
    public CustomSiteCheckedInfos(User currUser) 
    {
        super(currUser);
    }

    /**
     * @param currUser
     * @param iStartIndex
     * @param iPageSize
     */
    public CustomSiteCheckedInfos(User currUser, int iStartIndex, int iPageSize) 
    {
        super(currUser, iStartIndex, iPageSize);
    }

    /**
     * 返回数据表名
     * 
     * @return
     */
    @Override
    protected String getDbTableName() 
    {
        return CustomSiteCheckedInfo.DB_TABLE_NAME;
    }
    /**
     * 返回本类对象集合中元素的类名
     * 
     * @return
     */
    @Override
    public Class getElementClass() 
    {
        return CustomSiteCheckedInfo.class ;
    }

    /**
     * 返回主键字段的字段名称
     * 
     * @return
     */
    @Override
    public String getIdFieldName() 
    {
        return CustomSiteCheckedInfo.DB_ID_NAME;
    }
    
    /**
     * 创建一个新的实例并赋值了当前用户
     * 
     * @return
     * @throws Exception
     */
    @Override
    public BaseObjs newInstance() throws Exception {
        // Carries currUser over so that collections derived from this one act for the same user.
        return new CustomSiteCheckedInfos(this.currUser);
    }

    /**
     * 创建一个新的实例并赋值了当前用户并返回
     * 
     * @param currUser
     * @return
     */
    public static CustomSiteCheckedInfos createNewInstance(User currUser) {
        return (new CustomSiteCheckedInfos(currUser));
    }
    
    /**
     * 根据给定的ID数组字符串构造一个包含这些ID所定义的定制信息的集合
     *
     * @param currUser -  当前登录用户
     * @param strObjIds -  逗号分隔的ID字符串
     * @return CustomSiteCheckedInfos
     */
    public static final CustomSiteCheckedInfos findByIds(User currUser, String strObjIds) 
    {
        CustomSiteCheckedInfos result = createNewInstance(currUser);
        // Skips addElement for null or empty input, so the caller gets an empty collection rather
        // than an exception.
        if ( strObjIds != null && strObjIds.length() > 0)
        {
            result.addElement(strObjIds);
        }
        
        return result;
    }
    
    /**
     * 根据条件查询定制信息
     * 
     * @param currUser
     * @param wcmfilter
     * @return
     * @throws WCMException
     */
    public static final CustomSiteCheckedInfos openWCMObjs(User currUser, WCMFilter wcmfilter) throws WCMException {
        // The generic opener receives this class, and the cast relies on it returning an instance
        // of that class.
        return (CustomSiteCheckedInfos) CMSBaseObjs.openWCMObjs(currUser, CustomSiteCheckedInfos.class, wcmfilter);
    }
}
