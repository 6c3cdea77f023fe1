/*
 * Declares how Right records between a host object and an operator are read and written. A record
 * is addressed either by the two objects or by numeric object and operator type and id. Lists can
 * be fetched for a host, optionally by operator type or with condition and order strings, and a
 * RightValue can be read for a host–operator pair.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

public abstract interface IRightMgr
{
	public abstract Right getRight(int objType, int objId, int oprType, int oprId)
			throws WCMException;

	public abstract Right getRight(CMSObj host, CMSObj operator)
			throws WCMException;

	public abstract Rights getRights(CMSObj host, String condition, String order)
			throws WCMException;

	/**
	 * Both saveRight and deleteRight hand back a Right record.
	 */
	public abstract Right saveRight(Right right)
			throws WCMException;

	public abstract Right deleteRight(Right right)
			throws WCMException;

	public abstract Rights getRights(CMSObj host, int oprType)
			throws WCMException;

	public abstract Rights getRights(CMSObj host)
			throws WCMException;

	public abstract Rights getRights(int objType, int objId)
			throws WCMException;

	public abstract RightValue getRightValue(CMSObj host, CMSObj operator)
			throws WCMException;
}
