/*
 * Declares per-object membership, and also acts as a cache manager through ICacheMgr. It answers
 * whether a user, group, role or any CMSObj member may see or operate on an object given by type
 * and id. It also fetches ObjectMember records and records visible or operate grants.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

public abstract interface IObjectMemberMgr extends ICacheMgr
{
	public abstract boolean isVisible(User user, int objType, int objId)
			throws WCMException;

	public abstract boolean isVisible(Group group, int objType, int objId)
			throws WCMException;

	public abstract boolean isVisible(Role role, int objType, int objId)
			throws WCMException;

	/**
	 * This CMSObj overload takes a member of any kind, next to the typed User, Group and Role
	 * overloads; canOperate follows the same pattern.
	 */
	public abstract boolean isVisible(CMSObj member, int objType, int objId)
			throws WCMException;

	public abstract boolean canOperate(User user, int objType, int objId)
			throws WCMException;

	public abstract boolean canOperate(Group group, int objType, int objId)
			throws WCMException;

	public abstract boolean canOperate(Role role, int objType, int objId)
			throws WCMException;

	public abstract boolean canOperate(CMSObj member, int objType, int objId)
			throws WCMException;

	/**
	 * One record is identified by four values: the object's type and id plus the member's type and
	 * id.
	 */
	public abstract ObjectMember getObjectMember(int objType, int objId, int memberType, int memberId)
			throws WCMException;

	public abstract ObjectMembers getObjectMembers(CMSObj obj)
			throws WCMException;

	/**
	 * The User parameter is passed apart from the member given by memberType and memberId;
	 * addVisible takes the same arguments.
	 */
	public abstract void addOperation(User user, int objType, int objId, int memberType, int memberId)
			throws WCMException;

	public abstract void addVisible(User user, int objType, int objId, int memberType, int memberId)
			throws WCMException;
}
