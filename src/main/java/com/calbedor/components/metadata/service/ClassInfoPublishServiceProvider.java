/*
 * Publishes the classifications that the login user can open under one site. publishClassInfo
 * reads SiteId, turns the site into a publish folder element, then for each classification builds
 * a class folder element, roots it at that site folder and passes it to the publish server. An
 * unknown site is rejected before any publishing, and any exception in the loop is rethrown naming
 * the classification being processed, with the cause kept.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.publish.PublishFolderClassImpl;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class ClassInfoPublishServiceProvider implements
                ISelfDefinedServiceProvider {

	public void publishClassInfo(MethodContext context) throws WCMException {
		// Loaded before the site is checked, so this query runs even when SiteId is missing or
		// unknown; SiteId defaults to 0.
		ClassInfos oInfos = ClassInfos.openWCMObjs(getLoginUser(),null);
		int nSiteId = context.getValue("SiteId",0);
		WebSite oSite = WebSite.findById(nSiteId);
		if (oSite==null) {
			throw new WCMException(I18NMessage.get(
					ClassInfoPublishServiceProvider.class,
					"ClassInfoPublishServiceProvider.label1",
					"指定的站点不存在！[SiteId=")+nSiteId+"]");
		}
		IPublishFolder oSiteFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(oSite);
		PublishServer oServer = PublishServer.getInstance();
		PublishFolderClassImpl oClassFolder = null;
		ClassInfo oCurInfo = null;
		try {
			int nCnt = oInfos.size();
			for (int i = 0; i < nCnt; i++) {
				oCurInfo = (ClassInfo)oInfos.getAt(i);
				if (oCurInfo==null) {
					continue;
				}
				oClassFolder = (PublishFolderClassImpl) PublishElementFactory
						.makeElementFrom(oCurInfo);
				// Every class folder shares the same site folder as its root, so all
				// classifications publish beneath that one site.
				oClassFolder.setRoot(oSiteFolder);
				oServer.publishFolder(oClassFolder, 8);
			}
		} catch (Exception e) {
			throw new WCMException(
					I18NMessage
							.get(
									ClassInfoPublishServiceProvider.class,
									"ClassInfoPublishServiceProvider.label2",
									"发布指定的分类失败！[ClassId=")
							+ oCurInfo.getId()
							+ ", ClassName=" + oCurInfo.getName() + "]", e);

		}
		
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
}
