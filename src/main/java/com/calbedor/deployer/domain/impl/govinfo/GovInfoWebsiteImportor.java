/*
 * Deploy step that, when the parameters call for government information disclosure, imports a
 * bundled site archive and then its documents. It builds a data directory from the WCM_PATH init
 * property and the APP_PATH_NAME_4GOVINFO config value, and runs the site import through a
 * JSPRequestProcessor. It then looks up the site by type 4 and a fixed name and rewrites that
 * site's folder publish config. Last, it copies the document archive to a backup and imports the
 * backup under the site's first channel.
 */
package com.calbedor.deployer.domain.impl.govinfo;

import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.deployer.domain.impl.BaseDeployerHandler;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GovInfoWebsiteImportor extends BaseDeployerHandler
{
	public void execute(Map _params) throws CMyException
	{
		// Runs only when the deploy parameters ask for government information disclosure;
		// otherwise it does nothing.
		if (!GovInfoControllerHelper.checkNeedBuildGovInfo(_params)) return;
		// (1)获取需要导入的站点文件和相关的目录
		String sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// A trailing separator is forced so the concatenation below yields, for example, WCM_PATH
		// plus "WCMV6/gkml/data/" when the config value is absent.
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		String sDataFile = sWCMPath + ConfigServer.getServer().getSysConfigValue(
				"APP_PATH_NAME_4GOVINFO", "WCMV6")
				+ File.separatorChar + "gkml" + File.separatorChar + "data"
				+ File.separator;
		String sSiteFile = sDataFile + "govinfo_relation_site.zip";
		if (!CMyFile.fileExists(sSiteFile)) throw new CMyException(
				"导入政府信息公开相关文件站点没有找到！");
		// (2)导入需要导入的站点文件
		try
		{
			// Both constructor arguments are null, so the service call runs without an HTTP
			// request or response.
			JSPRequestProcessor processor = new JSPRequestProcessor(null, null);
			HashMap param = new HashMap();
			param.put("IMPORTFILE", sSiteFile);
			// Any failure from the site import, checked or unchecked, is wrapped so the deployer
			// sees a CMyException.
			processor.excute("wcm6_website", "importsites", param);
		}
		catch (Exception e)
		{
			throw new CMyException("导入政府信息公开相关文件站点失败！", e);
		}
		// (3)设置站点的数据根目录和根域名
		WebSite currSite = getRelationDocWebSite();
		String sWCMURL = ConfigServer.getServer().getSysConfigValue("WCM_URL", "");
		sWCMURL = sWCMURL.replaceFirst("wcm", "pub");
		String sDataPath = "file" + currSite.getId();
		String sRootDomain = CMyString.setStrEndWith(sWCMURL, '/') + sDataPath
				+ '/';
		System.out.println("----------" + sWCMURL);
		// The publish config is fetched by the object type 103 and the site id, and its data path
		// and root domain are overwritten with the values derived above.
		FolderPublishConfig publishConfig = FolderPublishConfig.findOf(WebSite.OBJ_TYPE, currSite
				.getId());
		System.out.println("----------" + publishConfig.getId());
		publishConfig.setDataPath(sDataPath);
		publishConfig.setRootDomain(sRootDomain);
		// The new data path and root domain take effect only once saved here, before the document
		// import.
		publishConfig.save();
		// (4)导入相关政府信息公开的文档信息
		String sDocFilePath = sDataFile + "govinfo_relation_docs.zip";
		// 先拷贝一次生成备份文件
		String sBakDocFilePath = sDataFile + "govinfo_relation_docsbak.zip";
		try
		{
			// The import reads the copy, and the copy's existence is checked again below before it
			// is used.
			CMyFile.copyFile(sDocFilePath, sBakDocFilePath);
		}
		catch (CMyException e1)
		{
			throw new CMyException("复制需要的导入相关文档zip包失败！", e1);
		}
		if (!CMyFile.fileExists(sBakDocFilePath))
			throw new CMyException("导入政府信息公开相关文件的文档失败！");
		// Documents are imported under the site's first channel; with IMPORTTOCURRCHANNEL false
		// and IMPORTBYCHNLNAME true, each document is placed by its channel name.
		Channel channel = currSite.getChildAt(0);
		if (channel == null)
			throw new CMyException("导入政府信息公开相关文件的文档失败,没有获取到任何一个有效的栏目！");
		try
		{
			JSPRequestProcessor processor = new JSPRequestProcessor(null, null);
			HashMap param = new HashMap();
			// Parameter values are passed as strings, so the numeric id is converted.
			param.put("CHANNELID", String.valueOf(channel.getId()));
			param.put("IMPORTFILE", sBakDocFilePath);
			param.put("IMPORTTOCURRCHANNEL", "false");
			param.put("IMPORTBYCHNLNAME", "true");
			param.put("IGNORETITLESIM", "true");
			param.put("ISTRSSERVERFILE", "false");
			processor.excute("wcm6_document", "importDocuments", param);
		}
		catch (Exception e)
		{
			throw new CMyException("导入政府信息公开相关文件的文档出现异常！", e);
		}
	}

	public String getDesc()
	{
		return "导入政府信息公开相关文件站点和文档";
	}

	public int getType()
	{
		return 1;
	}

	/**
	 * Runs a subquery to find channels of any site with SITETYPE 4 and the given name, and returns
	 * the first one or null.
	 */
	private static Channel getFirstChannelIdBySiteName(String _sSiteName)
			throws WCMException
	{
		WCMFilter filter = new WCMFilter(
				"WCMCHANNEL",
				"SiteId in(Select SiteId from wcmwebsite where SITETYPE=? and SITENAME=?)",
				"", "channelId");
		filter.addSearchValues(4);
		filter.addSearchValues(_sSiteName);
		Channels channels = Channels.openWCMObjs(null, filter);
		if (channels != null && channels.size() > 0)
		{
			return (Channel) channels.getAt(0);
		}
		return null;
	}

	private WebSite getRelationDocWebSite() throws WCMException
	{
		// The two search values bind to the two placeholders in order, and the first matching site
		// is returned, or null.
		WCMFilter filter = new WCMFilter("", "SITETYPE=? and SITENAME=?", "");
		filter.addSearchValues(4);
		filter.addSearchValues("政府信息公开相关文件");
		WebSites sites = WebSites.openWCMObjs(null, filter);
		if (sites != null && sites.size() > 0)
		{
			return (WebSite) sites.getAt(0);
		}
		return null;
	}
}
