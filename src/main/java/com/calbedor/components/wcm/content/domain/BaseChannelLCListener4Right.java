/*
 * Delete listener that removes every permission record tied to a deleted site or channel, using
 * RightMgr to look them up; non-channel objects only produce an error log.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.auth.domain.RightMgr;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

public class BaseChannelLCListener4Right implements IObjectLCListenerOnDel
{
	private Logger m_oLogger = Logger.getLogger(BaseChannelLCListener4Right.class);

	public void notifyOnDelObj(BaseObj oBaseObj, int nEventType)
			throws WCMException
	{
		if ((oBaseObj instanceof BaseChannel))
		{
			BaseChannel oBaseChannel = (BaseChannel) oBaseObj;
			Rights oRights = new RightMgr().getRights(oBaseChannel);
			// Each permission is deleted on its own, and any exception is logged with the record
			// id and the loop continues, so only a failure in the lookup itself propagates.
			int nRightsSize = oRights.size();
			for (int i = 0; i < nRightsSize; i++)
			{
				Right oRight = (Right) oRights.getAt(i);
				if (oRight != null)
				{
					try
					{
						oRight.delete();
					} catch (Exception e)
					{
						this.m_oLogger.error(
								"删除指定的权限对象【id=" + oRight.getId()
										+ "】时，出现错误", e);
					}
				}
			}
		}else{
			this.m_oLogger.error("当前监听的对象只能是站点或栏目");
		}
	}
}
