/*
 * Selects document levels relative to the LVALUE of a given level.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class DocLevelMgr
{
	public DocLevelMgr()
	{
	}
	
	/**
	 * A null level throws, and a level with LVALUE 0 yields an empty, unopened collection.
	 * Otherwise, for LVALUE 3 it loads the levels whose LVALUE is 0 or greater than 3, such as 0,
	 * 4 and 5, with LVALUE ASC passed as the ordering.
	 */
	public DocLevels queryLowerDocLevels(User currUser, DocLevel docLevel) throws WCMException
	{
		if(docLevel == null)
		{
			throw new WCMException("\u6307\u5b9a\u7684\u5bc6\u7ea7\u4e3anull");
		}

		int iLValue = docLevel.getLValue();
		
		
		if (iLValue == 0)
		{
			return (DocLevels.createNewInstance(currUser));
		}
		
		WCMFilter filter = new WCMFilter("","LVALUE=0 or LVALUE>?","LVALUE ASC","");
		filter.addSearchValues(iLValue);
		
		return DocLevels.openWCMObjs(currUser,filter);		
	}
}
