/*
 * Delete listener that removes every access-control member record attached to a deleted site or
 * channel; any other object type is only logged as an error.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.auth.domain.ObjectMemberMgr;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

public class BaseChannelLCListener4ObjectMember implements IObjectLCListenerOnDel

{
	private  Logger m_oLogger = Logger.getLogger(BaseChannelLCListener4ObjectMember.class);
	
	public void notifyOnDelObj(BaseObj oBaseObj, int nEventType) throws WCMException
	{
		if ((oBaseObj instanceof BaseChannel))
		{
			BaseChannel oBaseChannel = (BaseChannel) oBaseObj;
			ObjectMembers members = new ObjectMemberMgr().getObjectMembers(oBaseChannel);
			// The size is read once before the loop. Each member is deleted on its own, and any
			// exception is logged with the member id and skipped, so one failing record does not
			// stop the rest.
			int nMembersSize = members.size();
			for (int i = 0; i < nMembersSize; i++)
			{
				ObjectMember member = (ObjectMember) members.getAt(i);
				if (member != null)
				{
					try
					{
						member.delete();
					} catch (Exception e)
					{
						this.m_oLogger.error(
								"删除指定的访问控制对象【id=" + member.getId() + "】时，出现错误", e);
					}
				}
			}
		}
		else
		{
			this.m_oLogger.error("当前监听的对象只能是站点或栏目");
		}
	}
}
