/*
 * Persistent record in XWCMCUSTOMSITECHECKEDINFO that ties a user (CHECKEDUSERID) to an
 * individuation entry (INDIVIDUATIONID). IndividuationMgr's subquery uses these rows to pick the
 * entries a user has checked. The static lookups build a WHERE clause from the two ids and query
 * through CustomSiteCheckedInfos.openWCMObjs. One lookup returns the first row matching a given
 * user; the other returns every row belonging to other users.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Title: CustomSiteCheckedInfo</p>
 * <p>Description: 描述应当被显示至用户定制界面的顶级站点或者栏目信息</p>
 */
public class CustomSiteCheckedInfo extends CMSObj 
{

    /**
     * Type code returned by getWCMType.
     */
    public static final int OBJ_TYPE = 1768965489;

    /**
     * 线上数据表名
     */
    public final static String DB_TABLE_NAME = "XWCMCUSTOMSITECHECKEDINFO";

    /**
     * 主键
     */
    public static final String DB_ID_NAME = "CUSTOMSITECHECKEDID";
    
    /**
     * 返回数据表名
     * 
     * @return
     */
    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME ;
    }

    /**
     * 返回主键字段的字段名称
     * 
     * @return
     */
    @Override
    public String getIdFieldName() {
        return DB_ID_NAME ;
    }

    /**
     * 返回对象类型
     * 
     * @return
     */
    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }
    
    /**
     * 获取这条信息所隶属的Individuation的Id（定制中的具体信息）
     * @return
     */
    public int getIndividuationId()
    {
        // Returns 0 when the property is absent.
        return getPropertyAsInt("INDIVIDUATIONID", 0);
    }
    
    /**
     * 设置这条信息所隶属的Individuation的Id（定制中的具体信息）
     * @return
     */
    public boolean setIndividuationId(int _iIndividuationId) throws WCMException
    {
        return setProperty("INDIVIDUATIONID", _iIndividuationId);
    }
    
    /**
     * 获取这条信息所隶属的用户Id（定制的信息）
     * @return
     */
    public int getCheckedUserId()
    {
        // Returns 0 when no user has been set; the matching setter is named setCheckedUser.
        return getPropertyAsInt("CHECKEDUSERID", 0);
    }
    
    /**
     * 设置这条信息所隶属的用户Id（定制的信息）
     * @return
     */
    public boolean setCheckedUser(int _iCheckedUserId) throws WCMException
    {
        return setProperty("CHECKEDUSERID", _iCheckedUserId);
    }

    /**
     * 属性合法性检查（TODO:预留接口，基于不同的应用增加对象属性的检查）
     * @see com.calbedor.infra.persistent.BaseObj#isValid()
     */
    @Override
    public boolean isValid() throws WCMException {
        // 不作检查的返回，请注意。
        return true;
    }
    
    /*
     * 只有在添加模式下且属性有变动，才执行数据库写操作
     * 
     * @see com.calbedor.infra.persistent.BaseObj#insert()
     */
    @Override
    public void insert(User user) throws WCMException {
        // Writes only when the object is new and has changed properties; any other call returns
        // without touching the database or reporting anything.
        if (isAddMode() && isModified())
            super.insert(user);
    }
    
    /**
     * 根据ID从用户定制信息中抓取对应的定制信息
     * 
     * @param objId
     * @return
     * @throws WCMException
     */
    public static final CustomSiteCheckedInfo findById(int objId) throws WCMException 
    {
        // Ids of zero or below return null without a database lookup.
        if (objId <= 0)
            return null;
        return (CustomSiteCheckedInfo) BaseObj.findById(CustomSiteCheckedInfo.class, objId);
    }
    
    /**
     * 根据ID查询出在该用户与个性化对象单位下的顶级站点或栏目定制信息（类型：CustomSiteCheckedInfo）
     */
    public static CustomSiteCheckedInfo getCustomSiteCheckInfo(int iIndividuationId,User oLoginUser) throws WCMException
    {
        CustomSiteCheckedInfo customSiteCheckedInfo = null;        
        WCMFilter filter = new WCMFilter();
        StringBuffer sb = new StringBuffer();
        sb.append("INDIVIDUATIONID=");
        sb.append(iIndividuationId);
        sb.append(" and CheckedUserId=");
        sb.append(oLoginUser.getId());
        // With individuation 3 and login user 8, this produces "INDIVIDUATIONID=3 and
        // CheckedUserId=8".
        filter.setWhere(sb.toString());
        CustomSiteCheckedInfos customSiteCheckInfos=CustomSiteCheckedInfos.openWCMObjs(oLoginUser, filter);
        // Only the first matching row is used; null is returned when none match.
        if(customSiteCheckInfos.size()>0){
            customSiteCheckedInfo=(CustomSiteCheckedInfo)customSiteCheckInfos.getAt(0);
        }
        
        return customSiteCheckedInfo;
    }
    
    /**
     * 查询出该个性化对象下其他用户（非当前用户）的定制信息
     */
    public static CustomSiteCheckedInfos getCustomSiteCheckInfoByIndividuationId(int iIndividuationId,User oLoginUser) throws WCMException
    {
        CustomSiteCheckedInfos customSiteCheckInfos = null;        
        WCMFilter filter = new WCMFilter();
        StringBuffer sb = new StringBuffer();
        sb.append("INDIVIDUATIONID=");
        sb.append(iIndividuationId);
        // The not-equal test selects every other user's record for this individuation, and the
        // result is the opened collection, which may be empty.
        sb.append(" and CheckedUserId!=");
        sb.append(oLoginUser.getId());
        filter.setWhere(sb.toString());
        customSiteCheckInfos=CustomSiteCheckedInfos.openWCMObjs(oLoginUser, filter);
        return customSiteCheckInfos;
    }

}
