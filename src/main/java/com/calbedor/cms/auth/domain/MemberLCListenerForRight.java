/*
 * Listens for deletions, and when a user, group or role is deleted it deletes the ObjectMember
 * records naming it as member and the Right records naming it as operator. Both passes query with
 * the deleted object's WCM type and id as bound values and delete as the current login user. Null
 * objects and other types return at once.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class MemberLCListenerForRight
		implements IObjectLCListenerOnDel
{
	public void notifyOnDelObj(BaseObj obj, int nEventType)
			throws WCMException
	{
		if (obj == null) {
			return;
		}

		int wcmType = obj.getWCMType();
		// Only these three member kinds are cleaned up; any other type returns before querying.
		if ((wcmType != User.OBJ_TYPE) && (wcmType != Group.OBJ_TYPE) && (wcmType != Role.OBJ_TYPE)) {
			return;
		}

		User user = ContextHelper.getLoginUser();

		String origin = "";

		// The two placeholders are filled in order, type first and then id, by the next two calls.
		WCMFilter filter = new WCMFilter(origin, "MEMBERTYPE=? AND MEMBERID=?", "", "");

		filter.addSearchValues(wcmType);
		filter.addSearchValues(obj.getId());
		ObjectMembers members = ObjectMembers.openWCMObjs(user, filter);
		if (members != null)
		{
			int size = members.size();
			for (int i = 0; i < size; ++i)
			{
				ObjectMember member = (ObjectMember)members.getAt(i);
				// Null entries are skipped so one missing element does not stop the remaining
				// deletions.
				if (member == null)
				{
					continue;
				}
				member.delete(user);
			}
		}

		// A new filter is built instead of reusing the first one, whose two search values are
		// already bound.
		filter = new WCMFilter(origin, "OPRTYPE=? AND OPRID=?", "", "");

		filter.addSearchValues(wcmType);
		filter.addSearchValues(obj.getId());
		Rights rights = Rights.openWCMObjs(user, filter);
		if (rights != null)
		{
			int size = rights.size();
			for (int i = 0; i < size; ++i)
			{
				Right right = (Right)rights.getAt(i);
				if (right == null)
				{
					continue;
				}
				// The rights pass runs after the member pass; an exception from either pass
				// propagates out of the listener.
				right.delete(user);
			}
		}
	}
}
