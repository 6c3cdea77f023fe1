package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

/**
 * Has one operation, copyFor, run as the given user for one PageStyle.
 */
public interface ISystemResourceStyleMgr
{
	public void copyFor(User user, PageStyle pageStyle) throws WCMException;
}
