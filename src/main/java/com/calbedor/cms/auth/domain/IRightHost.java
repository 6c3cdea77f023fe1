/*
 * Declares content objects that carry rights: they expose a parent and children, check whether a
 * user may set rights on them, and list right type ids and names.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.infra.common.WCMException;

public abstract interface IRightHost extends ICMSObjSubstanceContent
{
	public abstract void validateCanDoSetRight(User user)
			throws WCMException;

	public abstract IRightHost[] getChildren()
			throws WCMException;

	public abstract IRightHost getParent()
			throws WCMException;

	public abstract String[] getRightTypeIds();

	public abstract String[] getRightTypeNames();
}
