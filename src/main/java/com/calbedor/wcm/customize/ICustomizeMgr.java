/*
 * Declares the lookup that returns every page operator of a given operator type, narrowed further
 * by a caller-supplied filter.
 */
package com.calbedor.wcm.customize;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.wcm.config.PageOperators;

public interface ICustomizeMgr {
	
	/**
	 * 根据页面类型，获取所有的Operators
	 * @param sOprType
	 * @param wcmfilter
	 * @return
	 */
	public PageOperators getPageOpertators(User loginUser, String sOprType, WCMFilter wcmfilter) throws WCMException; 
}
