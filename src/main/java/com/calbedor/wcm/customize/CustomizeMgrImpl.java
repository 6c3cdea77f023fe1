/*
 * Returns the page operators of one operator type, ordered by OprOrder, after merging the caller's
 * filter into that base condition.
 */
package com.calbedor.wcm.customize;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.wcm.config.PageOperators;

public class CustomizeMgrImpl implements ICustomizeMgr{

	public PageOperators getPageOpertators(User loginUser, String sOprType, WCMFilter filter) throws WCMException{
		WCMFilter wcmfilter = new WCMFilter("", "OprType=?", "OprOrder");
		// Index 0 binds sOprType to the single "?" in the condition.
		wcmfilter.addSearchValues(0, sOprType);
		wcmfilter.mergeWith(filter);
		// The container is opened with a null user; loginUser is not passed on.
		PageOperators pageopers = PageOperators.openWCMObjs(null, wcmfilter);
		
		return pageopers;
	}
}
