/*
 * Gives a new child channel the same default outline template and detail template as its parent.
 * It resolves both channels to publish folders through PublishElementFactory. It then reads the
 * parent's two templates from the template manager and assigns each one that exists to the child's
 * folder.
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

/**
 * <p>Title: TemplateChannelInherit.java</p>
 *  
 * <p>Description:栏目继承的接口的继承默认模板 </p>
 * 
 */
public class TemplateChannelInherit extends BaseChannelInherit {
    private static Logger logger = Logger.getLogger(TemplateChannelInherit.class);
	/**
	 *Description:继承父栏目的默认模板
	 *@param parentChannel 父栏目
	 *@param childChannel 子栏目
	 */
	@Override
	public void doInherit(BaseChannel parentChannel, BaseChannel childChannel) {
		TemplateEmployMgr n_oTemplateEmployMgr;
		try {
			n_oTemplateEmployMgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");
			// Each folder is looked up by the channel's WCM type and id, because the template
			// manager works on publish folders rather than on channels.
			IPublishFolder p_folder = (IPublishFolder) PublishElementFactory
					.lookupElement(parentChannel.getWCMType(), parentChannel
							.getId());
			IPublishFolder c_folder = (IPublishFolder) PublishElementFactory
					.lookupElement(childChannel.getWCMType(), childChannel
							.getId());

			Template detailTemp = n_oTemplateEmployMgr
					.getDetailTemplate(p_folder);
			Template defaultOutlineTemp = n_oTemplateEmployMgr
					.getDefaultOutlineTemplate(p_folder);
			// Each template is copied only if the parent has one, so a missing one leaves the
			// child's setting as it is. Any WCMException is logged, not thrown.
			if (defaultOutlineTemp != null)
				n_oTemplateEmployMgr.setDefaultOutline(c_folder,
						defaultOutlineTemp.getId());
			if (detailTemp != null)
				n_oTemplateEmployMgr.setDetailTemplate(c_folder, detailTemp
						.getId(), false);
		} catch (WCMException e) {
            logger.error(I18NMessage.get(TemplateChannelInherit.class,"TemplateChannelInherit","设置默认模版异常"),e);
		}
	}
}
