/*
 * Records on the owning site the time of the last change to its channels. An add, modify or delete
 * of a Channel, or of a Logo whose host type is Channel, sets the site's lastmodifytime property
 * to the current time and saves the site. All three callbacks share the same path through
 * getWebSite and updateLastModifyTime.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.logo.Logo;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyDateTime;

public class ChannelLCListenerForWebSiteLastModifyTime implements IObjectLCListenerOnAdd,IObjectLCListenerOnModify,IObjectLCListenerOnDel{

	/**
	 * 取得栏目或栏目 Logo 所属的站点
	 *
	 * @param obj
	 * @return 所属站点，找不到时为 null
	 * @throws WCMException
	 */
	private WebSite getWebSite(BaseObj obj) throws WCMException {
		Channel channel = null;
		if(obj instanceof Channel){
			channel = (Channel) obj;
		}else if(obj instanceof Logo) {
			Logo logo = (Logo) obj;
			// Logos hosted by other object types have no channel and leave the site untouched.
			if(logo.getHostType() == Channel.OBJ_TYPE) {
				channel = Channel.findById(logo.getHostId());
			}
		}
		if(channel != null) {
			return channel.getSite();
		}
		return null;
	}

	private void updateLastModifyTime(BaseObj obj) throws WCMException {
		WebSite site = getWebSite(obj);
		// The save happens only when a site was resolved, so other object types and channels
		// without a site cost nothing.
		if(site == null) return;
		site.setProperty("lastmodifytime", CMyDateTime.now());
		site.save();
	}

	@Override
	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		updateLastModifyTime(obj);
	}

	@Override
	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		updateLastModifyTime(obj);
	}

	@Override
	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		updateLastModifyTime(obj);
	}
}
