/*
 * Resolves the channel that hosts the tag through the parent parser, then returns the sibling just
 * before or just after it in its host's child list. The NEXT attribute picks the direction and
 * defaults to the previous sibling. Null is returned when the host is not a channel, is absent
 * from its own sibling list, or has no neighbour on the chosen side.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

import java.util.Iterator;
import java.util.List;

public class TagPreNextChannelParser extends WCMTagParserChannel {

	/**
	 * Built on the first getBeanInfo call and then shared by every instance.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tag = new TagBeanInfo();
			tag.setName("TRS_PRENEXTCHNL");
			tag.setDesc("前后一个栏目");
			TagBeanAttrInfo info = new TagBeanAttrInfo();
			info.setName("NEXT");
			info.setDesc("取后一个栏目");
			info.setType(TagBeanAttrInfo.Type.STRING);
			info.setDefaultValue("false");
			tag.addAttrInfo(info);

			// The parent's attributes are added after NEXT, so NEXT is listed first in the merged
			// descriptor.
			Iterator attrIt = super.getBeanInfo().getAttrInfos();
			while (attrIt.hasNext()) {
				tag.addAttrInfo((TagBeanAttrInfo) attrIt.next());
			}
			s_TagBeanInfo = tag;
		}
		return s_TagBeanInfo;
	}

	protected CMSObj findHost(PublishTagContext parsingContext) throws WCMException {
		CMSObj oneChannel = super.findHost(parsingContext);

		// Only a Channel host can have sibling channels; any other CMS object type ends the lookup
		// with null.
		if ((oneChannel == null) || (oneChannel.getWCMType() != Channel.OBJ_TYPE)) {
			return null;
		}
		Channel channel = (Channel) oneChannel;
		List channelList = channel.getHost().getChildren(null);

		int i = channelList.indexOf(channel);
		if (i == -1)
			return null;
		boolean isNext = parsingContext.getAttribute("NEXT", false);
		if (isNext)
			++i;
		else {
			--i;
		}
		// Example: the first channel with NEXT false gives index 0-1 = -1, and the last with NEXT
		// true gives index size; both return null.
		if ((i < 0) || (i >= channelList.size())) {
			return null;
		}
		return ((Channel) channelList.get(i));
	}
}
