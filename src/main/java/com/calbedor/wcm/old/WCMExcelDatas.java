/*
 * Collection of WCMExcelData rows from WCMEXCELDATA keyed by RECID, loaded for a given user and
 * optionally paged. newInstance uses the one-argument constructor, so a new collection keeps the
 * user but not the paging sizes.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class WCMExcelDatas extends CMSBaseObjs{

    /**
     * 公开构造函数
     */
    public WCMExcelDatas(User oCurrUser)
    {
        super(oCurrUser);
    }

    /**
     * 公开构造函数,分页对象
     */
    public WCMExcelDatas(User oCurrUser, int nPageSize, int nSize)
    {
        super(oCurrUser, nPageSize, nSize);
    }

    public String getIdFieldName(){
    	return "RECID";
    }

    public BaseObjs newInstance() throws Exception{
    	return new WCMExcelDatas(currUser);
    }

    public Class getElementClass(){
        return com.calbedor.wcm.old.WCMExcelData.class;
    }

    /**
     * 获取关联的表名
     * @return 返回关联的表名
     */
    protected String getDbTableName() {
    	return WCMExcelData.DB_TABLE_NAME;
    }

}
