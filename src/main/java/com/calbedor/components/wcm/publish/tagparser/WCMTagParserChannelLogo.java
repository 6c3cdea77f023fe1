/*
 * Finds the channel that a channel-logo tag refers to for WCMTagParserLogoBase and wraps it in a
 * PublishFolderChannelImpl, returning null when no folder is found or when the folder found is a
 * site.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.common.WCMException;

/*
 * 发布栏目Logo变量组件
 */
public class WCMTagParserChannelLogo extends WCMTagParserLogoBase {
	@Override
	public IPublishElement findHost(PublishTagContext runtimeContext) throws WCMException {
		BaseChannel pHost = WCMTagParserHelper.findFolderHost(runtimeContext.getTagItem(), runtimeContext, true);
		if (pHost == null) {
			return null;
		}
		boolean isSite = pHost.isSite();
		// A site host gives null, the same result as a missing host, so the cast below only ever
		// sees a channel.
		if (isSite) {// 栏目Logo不支持站点
			return null;
		}
		return new PublishFolderChannelImpl((Channel) pHost);
	}
}
