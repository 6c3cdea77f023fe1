/*
 * Collection type for Individuation records, bound to that class's table, key and element class.
 * Instances remember the user they were created for, and newInstance copies it into new
 * collections. findByIds fills a collection from an id string. openWCMObjs creates a collection
 * and opens it with a WCMFilter, and IndividuationMgr uses it for every query it runs.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 定制集合，个性化应用接入中间表方案，以KEYVALUE的形式设存储格式
 * 
 */
public class Individuations extends CMSBaseObjs 
{
    /**
     * @param currUser
     */
    public Individuations(User currUser) 
    {
        super(currUser);
    }

    /**
     * @param currUser
     * @param iStartIndex
     * @param iPageSize
     */
    public Individuations(User currUser, int iStartIndex, int iPageSize) 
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
        return Individuation.DB_TABLE_NAME;
    }
    /**
     * 返回本类对象集合中元素的类名
     * 
     * @return
     */
    @Override
    public Class getElementClass() 
    {
        return Individuation.class ;
    }

    /**
     * 返回主键字段的字段名称
     * 
     * @return
     */
    @Override
    public String getIdFieldName() 
    {
        return Individuation.DB_ID_NAME;
    }
    
    /**
     * 创建一个新的实例并赋值了当前用户
     * 
     * @return
     * @throws Exception
     */
    @Override
    public BaseObjs newInstance() throws Exception {
        // Copies currUser so that derived collections act for the same user.
        return new Individuations(this.currUser);
    }

    /**
     * 创建一个新的实例并赋值了当前用户并返回
     * 
     * @param currUser
     * @return
     */
    public static Individuations createNewInstance(User currUser) {
        return (new Individuations(currUser));
    }
    
    /**
     * 根据给定的ID数组字符串构造一个包含这些ID所定义的定制对象的集合
     *
     * @param currUser -  当前登录用户
     * @param strObjIds -  逗号分隔的ID字符串
     * @return Individuations
     */
    public static final Individuations findByIds(User currUser, String strObjIds) 
    {
        Individuations result = createNewInstance(currUser);
        // A null or empty id string returns an empty collection.
        if ( strObjIds != null && strObjIds.length() > 0)
        {
            result.addElement(strObjIds);
        }
        
        return result;
    }
    
    /**
     * 根据条件查询定制对象
     * 
     * @param currUser
     * @param wcmfilter
     * @return
     * @throws WCMException
     */
    public static final Individuations openWCMObjs(User currUser, WCMFilter wcmfilter) throws WCMException {
        Individuations individuations = createNewInstance(currUser);
        // Runs the filter's query on the new collection; a null currUser is passed through as
        // given, as getIndividuations4System does.
        individuations.open(wcmfilter);
        return individuations;
    }
}
