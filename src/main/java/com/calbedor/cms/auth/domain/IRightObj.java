/*
 * Declares content objects that answer whether a user holds the right at a given index.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.ICMSObjSubstanceContent;
import com.calbedor.infra.common.WCMException;

public abstract interface IRightObj extends ICMSObjSubstanceContent
{
	public abstract boolean hasRight(User user, int rightIndex)
			throws WCMException;
}
