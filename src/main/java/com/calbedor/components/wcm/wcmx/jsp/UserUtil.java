/*
 * Holds the logged-in user for subclasses in the protected currUser field.
 */
package com.calbedor.components.wcm.wcmx.jsp;

import com.calbedor.cms.auth.persistent.User;

public class UserUtil
{	
	/**
	 * 登录人信息
	 */
	protected User currUser = null;
	
	public UserUtil(User currUser)
	{
		this.currUser = currUser;
	}
}
