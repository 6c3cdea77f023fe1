/*
 * Builds new sites from kind and style templates kept under the root directory read from the "SF"
 * path setting. Each lookup resolves the kind/style folder through a locator obtained from
 * DreamFactory, then reads a fixed file in it: introduce.gif, introduce.txt, demo_url.txt or
 * data.zip. createNewSiteFrom copies data.zip to a temporary file and imports it with a
 * ChannelImporter under the new name and description. It wraps the import in a LogServer record
 * tied to the logged-in user.
 */
package com.calbedor.components.wcm.content.domain.intelligence;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.util.List;

public class IntelMgrImpl implements IIntellMgr
{
	/**
	 * Created once per instance in the constructor, and every lookup below delegates to it with
	 * the template root.
	 */
	IIntellResLocator intellResLocator = null;
	public IntelMgrImpl()
	{
		intellResLocator =(IIntellResLocator)DreamFactory.createObjectById("IIntellResLocator");
	}
	/**
	 * 获得行业风格描述图片的路径
	 */
	public String getSiteIntroduceImgFilePath(String _sKind, String _sStyle)
	{
		// A locator error and a missing image both yield null, and the error is only printed,
		// never thrown.
		try
		{
			String sImgFile = intellResLocator.getSiteKindStylePath(
					getSiteFromPath(), _sKind, _sStyle)
					+ File.separatorChar + "introduce.gif";
			if (CMyFile.fileExists(sImgFile))
			{
				return sImgFile;
			}
			return null;
		}
		catch (WCMException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 获得行业风格的内容描述信息
	 */
	public String getSiteIntroduceContent(String _sKind, String _sStyle)
			throws WCMException
	{
		String sContentFile = intellResLocator.getSiteKindStylePath(
				getSiteFromPath(), _sKind, _sStyle)
				+ File.separatorChar + "introduce.txt";
		// A missing description gives an empty string, unlike getSiteDemoLink, which gives null.
		if (!CMyFile.fileExists(sContentFile))
			return "";

		try
		{
			return CMyFile.readFile(sContentFile);
		}
		catch (Exception e)
		{
			throw new WCMException(
					I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label1", "读取文件[") + sContentFile
					+ I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label2", "]失败！"), e);
		}
	}

	public Reports createNewSiteFrom(String _sKind, String _sStyle,
			String _sNewSiteName) throws WCMException
	{
		// Same as the four-argument form with a null description.
		return createNewSiteFrom(_sKind, _sStyle, _sNewSiteName, null);
	}

	public Reports createNewSiteFrom(String _sKind, String _sStyle,
			String _sNewSiteName, String _sSiteDesc) throws WCMException
	{
		// Throws before anything is logged when the template has no data.zip.
		String sDataFile = getSiteDataFile(_sKind, _sStyle);
		String sXMLFile = FilesMan.getFilesMan().copyFile(sDataFile, "UT",
				true); // 获得一个临时文件

		WebSite baseobj = new WebSite();
		baseobj.setName(_sNewSiteName);
		baseobj.setDesc(_sSiteDesc);
		
		// Needs a logged-in user in the context, since that user's name is read for the log
		// record.
		long lStartTime = LogServer.startRecord(getLoginUserName(), "SITE_INTELL", I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label4", "智能建站"),
			baseobj);

		Reports importReports = new Reports("");
		try
		{
			// 开始导入
			ChannelImporter importer = (ChannelImporter) DreamFactory
					.createObjectById("ChannelImporter");
			importer.setNewSiteName(_sNewSiteName);
			importer.setNewSiteDesc(_sSiteDesc);

			importReports = importer.importFromFile(sXMLFile, null, null);
			importReports.setTitle(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label5", "智能创建站点"));
		}
		catch (WCMException e)
		{
			// On failure the log record is closed as failed and the error is rethrown wrapped with
			// code 1100, so no report is returned.
			LogServer.endRecordFailedOperation(lStartTime, e);
			importReports.addFailedReport(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label6", "智能建站失败"), e);
			throw new WCMException(1100, I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label7", "智能建站失败!"), e);
		}
		// Reached only when the import did not throw.
		LogServer.endRecordSucceedOperation(lStartTime);
		// 得到导入结果
		List reports = importReports.getSucessedReporter();
		Report report = null;
		
		// Retitles the first succeeded report, and with none, the first failed report is retitled
		// instead.
		if (!reports.isEmpty())
		{
			report = (Report) reports.get(0);
			report.setRportTitle(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label8", "成功创建站点!"));
		}
		else
		{
			report = importReports.getFailedReporterAt(0);
			report.setRportTitle(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label9", "创建站点失败!"));
		}

		return importReports;
	}

	private String getSiteFromPath()
	{
		return FilesMan.getFilesMan().getPathConfigValue("SF",0);
	}

	/**
	 * 获得所有行业名称
	 */
	public String[] getSiteKinds() throws WCMException
	{
		return intellResLocator.findSiteKinds(getSiteFromPath());
	}

	/**
	 * 获得指定行业的风格清单
	 */
	public String[] getSiteStyles(String _sKindName) throws WCMException
	{
		return intellResLocator.findSiteStylesOfKind(getSiteFromPath(),
				_sKindName);
	}

	public String getSiteDemoLink(String _sKind, String _sStyle)
			throws WCMException
	{
		String sDemoLinkFile = intellResLocator.getSiteKindStylePath(
				getSiteFromPath(), _sKind, _sStyle)
				+ File.separatorChar + "demo_url.txt";
		if (!CMyFile.fileExists(sDemoLinkFile))
			return null;

		try
		{
			return CMyFile.readFile(sDemoLinkFile);
		}
		catch (Exception e)
		{
			throw new WCMException(
					I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label1", "读取文件[") + sDemoLinkFile
					+ I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label2", "]失败！"), e);
		}
	}

	public String getSiteDataFile(String _sKind, String _sStyle)
			throws WCMException
	{
		String sSiteDataFile = intellResLocator.getSiteKindStylePath(
				getSiteFromPath(), _sKind, _sStyle)
				+ File.separatorChar + "data.zip";
		// Unlike the other template lookups, a missing data file is an error here.
		if (!CMyFile.fileExists(sSiteDataFile))
		{
			throw new WCMException(I18NMessage.get(IntelMgrImpl.class, "IntelMgrImpl.label10", "没有数据文件：[") + sSiteDataFile
					+ "]");
		}

		return sSiteDataFile;
	}

	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	private String getLoginUserName()
	{
		return getLoginUser().getName();
	}
}
