/*
 * Validates the channel a tag names in its ID attribute against the channels under the given root.
 * When the channel is missing or the lookup fails, it appends a localized message to the caller's
 * buffer instead of throwing.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;

public final class TagBeanInfoHelper {

	private TagBeanInfoHelper() {
	}

	public final static void checkChannelName(IPublishFolder _root,
			TagItem _tagItem, StringBuffer _sbResult) {
		String sChannelName = _tagItem.getAttribute("ID");
		if (sChannelName == null || (sChannelName = sChannelName.trim()).length() == 0) {
			return;
		}
		// Names that TagItem treats as variable parameters are not checked.
		if (TagItem.isVariableParameter(sChannelName))
			return;
		// 保留的频道名称不做检查
		switch (sChannelName.toUpperCase().hashCode()) {
		// Reserved names are recognized by the hash code of their upper-case form and skipped.
		case 2545479:
		case 75627155:
		case -1942094678:
			return;
		}
		try {
			Channel channel = Channel
					.findByName(_root.getId(), sChannelName);
			if (channel == null) {
				// A missing channel is reported only when the server config does not ignore hosts
				// that are not found.
				if (!PublishServerConfigMapper.isIgnoreIfHostNotFound()) {
					_sbResult
							.append(I18NMessage.get(TagBeanInfoHelper.class, "TagBeanInfoHelper.label1", "置标"));
					_sbResult.append(_tagItem.getDescWithPos());
					_sbResult
							.append(I18NMessage.get(TagBeanInfoHelper.class, "TagBeanInfoHelper.label2", "指定的频道["));
					_sbResult.append(sChannelName);
					_sbResult
							.append(I18NMessage.get(TagBeanInfoHelper.class, "TagBeanInfoHelper.label3", "]不存在\n"));
				}
			}
		} catch (Exception ex) {
			// Lookup errors are reported with the exception message instead of being propagated.
			_sbResult.append(I18NMessage.get(TagBeanInfoHelper.class, "TagBeanInfoHelper.label1", "置标"));
			_sbResult.append(_tagItem.getDescWithPos());
			_sbResult.append(I18NMessage.get(TagBeanInfoHelper.class, "TagBeanInfoHelper.label2", "指定的频道["));
			_sbResult.append(sChannelName);
			_sbResult
					.append(I18NMessage.get(TagBeanInfoHelper.class, "TagBeanInfoHelper.label4", "]查找出错:"));
			_sbResult.append(ex.getMessage());
			_sbResult.append("\n");
		}
	}

}
