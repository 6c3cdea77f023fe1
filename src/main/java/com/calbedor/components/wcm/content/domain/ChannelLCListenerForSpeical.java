/*
 * When a top-level channel, one with parent id 0, is deleted from the site named 专题库, deletes the
 * matching Special. The matching Special is the first one whose HostId equals the channel's id,
 * and it is deleted as the current login user. Deletions in other sites or of nested channels do
 * nothing.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.special.Special;
import com.calbedor.components.special.Specials;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

/**
 * 删除专题库站点下的顶级栏目时删除对应的专题
 */
public class ChannelLCListenerForSpeical implements
		IObjectLCListenerOnDel {
	private static Logger logger = Logger
			.getLogger(ChannelLCListenerForSpeical.class);

	public void notifyOnDelObj(BaseObj poObj, int nEventType) throws WCMException {
		if (!(poObj instanceof Channel)) {
			logger.error("Listener[" + this.getClass() + "]不能监听对象["
					+ poObj.getClass() + "]的删除！");
			return;
		}
		User user = ContextHelper.getLoginUser();
		Channel channel = (Channel) poObj;
		// Only top-level channels have a Special to remove.
		if (channel.getParentId() != 0)return;
		WebSite webSite = channel.getSite();
		// Compares against the exact site name; a channel with no site is ignored.
		if (webSite == null || webSite.getName().equals("专题库") == false) return;
		WCMFilter filter = new WCMFilter();
		filter.setWhere("HostId= ? ");
		filter.addSearchValues(0,  channel.getId());
		Specials fatherSpecail = Specials.openWCMObjs(user, filter);
		// Only the first Special found is deleted, even if several share the same HostId.
		if (fatherSpecail.size() > 0) {
			Special father = (Special) fatherSpecail.getAt(0);
			if (father == null) {
				return;
			}
			//删除该栏目对应的专题
			father.delete(user);
		}
	}
}
