/*
 * Lists the child channels with Status>=0 of a site or channel and filters them by the user's
 * rights. getChildren builds its own filter, merges the caller's filter into it, defaults the
 * order to chnlorder desc, and for non-administrators removes every channel lacking right 64 via
 * removeNoRightChannel.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

public class ChannelHelper {

	static public Channels getChildren(User loginUser, BaseChannel parent,
			WCMFilter wcmFilter) throws WCMException {
		if (parent == null) return null;
		String sCondition = "";
		int index = 0;
		// A site's children are its top-level channels, ParentId=0 within that SiteId; a channel's
		// children have its id as ParentId. Either way the parent's id fills the single
		// placeholder.
		if (parent.isSite()) {
			sCondition = "ParentId=0 and SiteId=?  and Status>=0";
			index = parent.getId();
		} else {
			sCondition = "ParentId=? and Status>=0";
			index = parent.getId();
		}
		WCMFilter oWCMFilter = new WCMFilter("", sCondition, "");
		oWCMFilter.addSearchValues(0, index);
		oWCMFilter.mergeWith(wcmFilter);
		if (CMyString.isEmpty(oWCMFilter.getOrder())) {
			oWCMFilter.setOrder("chnlorder desc");
		}
		Channels channels = Channels.openWCMObjs(loginUser, oWCMFilter);
		if (!loginUser.isAdministrator()) {
			removeNoRightChannel(loginUser, channels, 64);
		}

		return channels;
	}

	static public void removeNoRightChannel(User loginUser, Channels children,
			int nRight) throws WCMException {
		if (loginUser.isAdministrator()) {
			return;
		}
		int nSize = children.size();
		// Iterating from the end keeps removeAt from shifting the indexes still to be visited.
		for (int i = nSize - 1; i >= 0; i--) {
			Channel channel = (Channel) children.getAt(i);
			if (channel == null) continue;
			boolean bHasRight = AuthServer.hasRight(loginUser, channel, nRight);
			if (!bHasRight) {
				children.removeAt(i, false);
			}
		}
	}

}
