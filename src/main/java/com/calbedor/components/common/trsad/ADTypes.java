/*
 * Collection for advertisement types, bound to ADType's table, key field and element class.
 * newInstance creates a new collection for the same current user.
 */
package com.calbedor.components.common.trsad;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class ADTypes extends CMSBaseObjs {
    public ADTypes(com.calbedor.cms.auth.persistent.User currUser) {
        super(currUser);
	}
    public ADTypes(com.calbedor.cms.auth.persistent.User currUser, int iCount, int iCurrIndex) {
        super(currUser, iCount, iCurrIndex);
    }

	protected String getDbTableName(){ return ADType.DB_TABLE_NAME;}
    public String getIdFieldName(){ return ADType.DB_ID_NAME;}
    public Class getElementClass(){ return ADType.class;}
	public BaseObjs newInstance() throws Exception
	{
		return new ADTypes(currUser);
	}
}
