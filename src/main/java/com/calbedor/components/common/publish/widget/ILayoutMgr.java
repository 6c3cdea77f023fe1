package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Layout persistence: save, bulk delete through a Layouts collection, validation, filtered query
 * and lookup by name.
 */
public interface ILayoutMgr
{
	public Layout save(User loginUser, Layout oLayout) throws WCMException;
	public boolean delete(User loginUser, Layouts oLayouts) throws WCMException;
	public boolean validate(Layout oLayout) throws WCMException;
	public Layouts query(User loginUser, WCMFilter oWCMFilter) throws WCMException;
	public Layout findLayoutByName(User loginUser, String layoutName) throws WCMException;
}
