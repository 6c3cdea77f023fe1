/*
 * Collection of WCMFormFields loaded from WCMFORMFIELDS for the given user, keyed by
 * WCMFORMFIELDSID and optionally paged. newInstance builds an unpaged collection for the same
 * user.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class WCMFormFieldses extends CMSBaseObjs{

	/**
	 * 公开的构造函数
	 */
	public WCMFormFieldses(User oCurrUser) {
		super(oCurrUser);
	}
	/**
	 * 公开的构造函数
	 */
	public WCMFormFieldses(User oCurrUser, int nPageSize, int nSize) {
		super(oCurrUser, nPageSize, nSize);
	}

	protected String getDbTableName() {
		return WCMFormFields.DB_TABLE_NAME;
	}

    public String getIdFieldName(){
    	return "WCMFORMFIELDSID";
    }

    /**
     * 获取对象类名称
     */
    public Class getElementClass(){
        return com.calbedor.wcm.old.WCMFormFields.class;
    }

    public BaseObjs newInstance() throws Exception{
        return new WCMFormFieldses(currUser);
    }
}
