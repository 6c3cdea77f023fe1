/*
 * Writes a WCMFolderPublishConfig for a site or channel, built from the publish folder element
 * found by its WCM type and id. A site supplies data path, root domain, templates and a fixed
 * language and encoding, while a channel supplies data path and templates. A property that is
 * empty or 0 is not set on the config. canEdit is called before save, and an element that is not a
 * folder gets no config.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.support.I18NMessageProperties;

public class GovPublishMgr implements IGovPulishMgr
{

	/**
	 * 保存当前栏目或者站点对应的发布配置
	 * 
	 * @param baseChannel 栏目或站点
	 */
	public void savePublishConfig(BaseChannel baseChannel) throws WCMException
	{
		User loginUser = ContextHelper.getLoginUser();

		IPublishElement publishElement = PublishElementFactory.lookupElement(
				baseChannel.getWCMType(), baseChannel.getId());

		// A missing element is an error rather than a silent skip.
		if (publishElement == null)
		{
			throw new BizError(
					I18NMessageProperties
							.get("ChannelServiceProvider.fail.find.IPublishElement"));
		}
		// 获取发布目录配置类
		if (publishElement.isFolder())
		{
			// 当前站点或者栏目对应的WCMFolderPublishConfig配置
			WCMFolderPublishConfig config = new WCMFolderPublishConfig(
					((IPublishFolder) publishElement));
			if (baseChannel.isSite())
			{
				// 栏目对应是站点的情况
				WebSite webSite = (WebSite) baseChannel;
				// The data path from getDataPath is set first, then replaced by the DATAPATH
				// property when that is non-empty.
				config.setDataPath(webSite.getDataPath());
				// 将站点的发布属性传递到发布配置中
				if (!CMyString
						.isEmpty(webSite.getPropertyAsString("DATAPATH")))
				{
					config.setDataPath(webSite.getPropertyAsString("DATAPATH"));
				}
				if (!CMyString.isEmpty(webSite.getPropertyAsString("WEBHTTP")))
				{
					config.setRootDomain(webSite.getPropertyAsString("WEBHTTP"));
				}
				// OUTLINETEMPLATE is tested as an int but passed on as a string, as
				// CHNLOUTLINETEMP is for channels further down.
				if (webSite.getPropertyAsInt("OUTLINETEMPLATE", 0) != 0)
				{
					config.setOutlineTemplateId(webSite
							.getPropertyAsString("OUTLINETEMPLATE"));
				}
				if (webSite.getPropertyAsInt("CHNLOUTLINETEMP", 0) != 0)
				{
					config.setChnlOutLineTempId(webSite.getPropertyAsInt(
							"CHNLOUTLINETEMP", 0));
				}
				if (webSite.getPropertyAsInt("DETAILTEMPLATE", 0) != 0)
				{
					config.setDetailTemplateId(webSite.getPropertyAsInt(
							"DETAILTEMPLATE", 0));
				}
				// Every site config gets language 8 and utf-8 encoding, whatever the site's
				// properties hold.
				config.setSiteLanguage(8);
				config.setPageEncoding("utf-8");
			} else
			{
				// 栏目对应是普通栏目的情况
				Channel channel = (Channel) baseChannel;
				// 将栏目的属性配置到发布配置中
				if (!CMyString.isEmpty(channel.getPropertyAsString("CHNLDATAPATH")))
				{
					config.setDataPath(channel.getPropertyAsString("CHNLDATAPATH"));
				}
				if (channel.getPropertyAsInt("CHNLOUTLINETEMP", 0) != 0)
				{
					config.setOutlineTemplateId(channel
							.getPropertyAsString("CHNLOUTLINETEMP"));
				}
				if (channel.getPropertyAsInt("CHNLDETAILTEMP", 0) != 0)
				{
					config.setDetailTemplateId(channel.getPropertyAsInt(
							"CHNLDETAILTEMP", 0));
				}
			}
			config.canEdit(loginUser);
			config.save(loginUser);
		}

	}
}
