/*
 * Whenever a channel, or a logo attached to a channel, is added, modified or deleted, this stamps
 * the current time into lastmodifytime on the object one level above that channel. All three
 * notifications route to the same update. That update resolves the target as the channel's parent,
 * or its site when there is no parent, then saves it.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.logo.Logo;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 栏目、标识被添加/修改/删除时，更新其父栏目／网站的LastModifyTime为当前时间
 * 
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel
 */
public class ChannelLCListenerForWebSiteLastModifyTime implements
		IObjectLCListenerOnAdd, IObjectLCListenerOnModify, IObjectLCListenerOnDel {

	/**
	 * 获取更新LastModifyTIme的目标对象
	 */
	private BaseChannel getParentObj(BaseObj objAdded)
			throws WCMException {
		Channel oChannel = null;
		if (objAdded instanceof Channel) // Channel
			oChannel = (Channel) objAdded;
		else if (objAdded instanceof Logo) { // Logo
			Logo oLogo = (Logo) objAdded;
			// A logo counts only when its host type is 101, in which case its host id is looked up
			// as a channel; any other logo or object resolves to null and nothing is updated.
			if (oLogo.getHostType() == 101)
				oChannel = (Channel) Channel.findById(oLogo.getHostId());
		}
		if (oChannel == null)
			return null;
		BaseChannel oParentChannel = oChannel.getParent();
		// A channel with no parent has its site updated instead.
		return (oParentChannel == null) ? oChannel.getSite() : oParentChannel;
	}

	/**
	 * 更新目标对象的LastModifyTIme
	 */
	private void updateLastModifyTime(BaseObj objAdded) throws WCMException {
		BaseChannel oParentObj = getParentObj(objAdded);
		if (oParentObj == null)
			return;
		oParentObj.setProperty("lastmodifytime", CMyDateTime.now());
		// The stamped time is persisted by save, once for each notification.
		oParentObj.save();
	}

	public void notifyOnAddObj(BaseObj objAdded) throws WCMException {
		updateLastModifyTime(objAdded);
	}

	public void notifyOnDelObj(BaseObj objDeleted, int nReason) throws WCMException {
		updateLastModifyTime(objDeleted);
	}

	public void notifyOnModifyObj(BaseObj objModified, int nReason)
			throws WCMException {
		updateLastModifyTime(objModified);
		
	}

}
