/*
 * Fetches the site's child channels as listed for the current login user and walks them by index,
 * casting each entry to Channel.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;

import java.util.List;

public class ClassInfoChannelRightHelper {
	public static void resetClassInfoChannelRight(WebSite oSite, Group oGroup) throws WCMException {
		int idx=0;
		int cnt=0;
		List subChannels = oSite.getChildren(ContextHelper.getLoginUser());
		cnt = subChannels.size();
		Channel oChannel = null;
		for (idx=0;idx<cnt;idx++) {
			oChannel = (Channel)subChannels.get(idx);
		}
		
	}
	
}
