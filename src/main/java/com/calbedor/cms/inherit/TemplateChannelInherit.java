/*
 * Inheritance step that copies the source channel's default outline template and detail template
 * onto the destination channel through TemplateEmployMgr.
 */
package com.calbedor.cms.inherit;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class TemplateChannelInherit extends BaseChannelInherit {

	private static Logger logger = Logger
			.getLogger(TemplateChannelInherit.class);

	public void doInherit(BaseChannel sourceChan, BaseChannel destChan) {

		TemplateEmployMgr templateMgr;
		try {
			templateMgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");

			// Template assignments work on publish folders, so both channels are first resolved as
			// publish elements by WCM type and id.
			IPublishFolder oldChan = (IPublishFolder) PublishElementFactory.lookupElement(
					sourceChan.getWCMType(), sourceChan.getId());

			IPublishFolder newChan = (IPublishFolder) PublishElementFactory.lookupElement(
					destChan.getWCMType(), destChan.getId());

			Template oldTemplate = templateMgr
					.getDetailTemplate(oldChan);
			Template defaultOutLine = templateMgr.getDefaultOutlineTemplate(oldChan);
			// Each template is copied only when the source has one, so an unset source template
			// leaves the destination's current setting as it is.
			if (null != defaultOutLine) {
				templateMgr.setDefaultOutline(newChan, defaultOutLine.getId());
			}
			if (null != oldTemplate) {
				templateMgr.setDetailTemplate(newChan, oldTemplate.getId(), false);
			}
		} catch (WCMException e) {
			// Any WCMException is logged and ends the step without rethrowing.
			logger.error(I18NMessage.get(TemplateChannelInherit.class,"TemplateChannelInherit" ,"\u8bbe\u7f6e\u9ed8\u8ba4\u6a21\u7248\u5f02\u5e38"), e);
			return;
		}
	}
}
