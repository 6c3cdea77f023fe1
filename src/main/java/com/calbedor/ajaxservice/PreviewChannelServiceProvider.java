/*
 * Previews a channel once per named template and then previews each of the channel's documents.
 * The channel comes from ChannelId and is wrapped as a publish folder. TemplateNames is split on
 * commas and each name is resolved within SiteId. Documents are fetched through IChannelService
 * and previewed through IPublishService, both created by DreamFactory.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.service.IChannelService;
import com.calbedor.service.IPublishService;
import com.calbedor.service.impl.TemplateService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class PreviewChannelServiceProvider implements ISelfDefinedServiceProvider {
	public PreviewChannelServiceProvider() {
	}

	public void previewChild(MethodContext mc) throws Throwable {
		String strTemplateName = mc.getValue("TemplateNames");
		int nChannelId = mc.getValue("ChannelId", 0);
		int nSiteId = mc.getValue("SiteId", 0);

		// 获取栏目，不存在则报错
		Channel objChannel = Channel.findById(nChannelId);
		// A missing channel throws before any preview runs.
		if (objChannel == null)
			throw new WCMException(I18NMessage.get(
					PreviewChannelServiceProvider.class, "PreviewChannelServiceProvider.label1", "获取栏目失败[ChannelId=")
					+ nChannelId + "]");

		try {
			// 组织预览数据
			IPublishFolder objFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(objChannel);

			// 加载模板列表
			TemplateService objTemplateService = new TemplateService();
			String[] aryTemplateNames = strTemplateName.split(",");
			for (int i = 0; i < aryTemplateNames.length; i++) {
				String strTemplateNameItem = aryTemplateNames[i];

				// 获取模板，不存在则报错
				Template objTemplate = objTemplateService.findByName(nSiteId,
						strTemplateNameItem);
				// An unknown template name throws here. The outer catch prints and rethrows it, so
				// later templates and all document previews are skipped.
				if (objTemplate == null)
					throw new WCMException(
							I18NMessage
									.get(PreviewChannelServiceProvider.class,
											"PreviewChannelServiceProvider.label2",
											"获取模板失败[Templatename=")
									+ strTemplateNameItem + "]");

				// 预览当前发布元素
				PublishServer objServer = new PublishServer();
				// A WCMException from one template's preview is printed and swallowed, so the
				// remaining templates are still tried.
				try {
					objServer.previewFolder(objFolder, null, objTemplate);

				} catch (WCMException exp) {
					exp.printStackTrace();
				}
			}
		} catch (WCMException exp) {
			exp.printStackTrace();
			throw exp;
		}
		IChannelService objChannelService = (IChannelService) DreamFactory
				.createObjectById("IChannelService");
		Documents docs = objChannelService
				.getDocuments(nChannelId);
		// Each document is previewed with a null second argument. Exceptions from this loop are
		// not caught here, so a failure stops the remaining documents.
		for (int i = 0; i < docs.size(); i++) {
			Document objDocument = (Document) docs.getAt(i);
			IPublishService publishService = (IPublishService) DreamFactory
					.createObjectById("IPublishService");
			publishService.preview(objDocument, null);
		}
	}
}
