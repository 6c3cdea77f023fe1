package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

/**
 * Has one operation, copyFor, run as the given user for one PageStyle.
 */
public interface ISystemContentStyleMgr
{
	public void copyFor(User user, PageStyle pageStyle) throws WCMException;
}
