/*
 * Imports websites and channels from an exported XML file, or from a zip of XML files, together
 * with their templates, template appendix files, publish settings, template links, template
 * arguments and extended-field links. importFromFile picks the XML or zip path, and an
 * XmlToObjConverter set up in the constructor turns each XML file into XmlObject trees.
 * importSiteOrChnlInfo saves each top-level object and then walks its child elements by tag,
 * recursing through child channels. Exported ids are mapped to newly saved ids in instance maps,
 * and later steps use those maps to re-point templates, template links and arguments. Per-object
 * failures go into a shared Reports object instead of being thrown, and most saves are followed by
 * a configurable sleep.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.ChannelServiceProviderHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.template.TemplateParseMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfigs;
import com.calbedor.components.common.publish.persistent.template.TempApdRel;
import com.calbedor.components.common.publish.persistent.template.TempAppendix;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.content.service.portervisitors.PorterUtil;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.WCMDiscoveryFactory;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps all import state in instance fields that every step reads and writes: the report, the
 * old-to-new id maps, the template queue and the data-path flag.
 */
public class ChannelImporter {

	/**
	 * Creation user and time are removed from each imported record before it is saved, so the
	 * values from the export are not stored with the new record.
	 */
	private static final String PROPERTY_CRUSER = "CRUSER";
	private static final String PROPERTY_CRTIME = "CRTIME";

	/**
	 * Only these two extensions pass assertUnSupportFile, and the extension also decides whether
	 * the XML or the zip path is taken.
	 */
	private static final String FILEEXT_ZIP = "zip";
	private static final String FILEEXT_XML = "xml";

	private static final char CHAR_S = 'S';

	/**
	 * Child element tags read with XmlObject.getChild under a site or channel record; each one
	 * feeds one import step in importSiteOrChnlInfo or importChildChnlInfo.
	 */
	private static final String TAG_TEMPAPDS = "WCMTEMPAPPENDIXS";
	private static final String TAG_TEMPLATES = "WCMTEMPLATES";
	private static final String TAG_TEMPAPDRELS = "WCMTEMPAPDRELS";
	private static final String TAG_TEMPEMPLOYS = "WCMTEMPLATEEMPLOYS";
	private static final String TAG_FOLDERPUBCONFS = "WCMFOLDERPUBLISHCONFIGS";
	private static final String TAG_WCMPUBSTATUSCONFS = "WCMPUBSTATUSCONFIGS";
	private static final String TAG_CHILDCHANNELS = "WCMCHANNELS";
	private static final String TAG_CONTEXTFIELDS = "WCMCONTENTEXTFIELDS";
	private static final String TAG_EXTFIELDS = "WCMEXTFIELDS";
	private static final String TAG_TEMPLATEARGS = "WCMTEMPLATEARGUMENTS";

	private static Logger s_logger = Logger.getLogger(ChannelImporter.class);

	/**
	 * Pause after each save, in milliseconds. It is overwritten from the CHNL_IMPORT_DELAY_MILLIS
	 * system setting (default "500") on every importSitesOrChnls call, where a non-numeric value
	 * makes Integer.parseInt throw.
	 */
	private int CHNL_IMPORT_DELAY_MILLIS = 500; // 栏目导入的延迟时间
	private ChannelMgr m_channelMgr = null;

	private XmlToObjConverter m_converter = null;

	/**
	 * Replaced with a new instance by importFromFile; every step adds success, warning or failure
	 * entries to it, and the same object is returned to the caller.
	 */
	private Reports m_reports;
	// 映射关系
	private final Map m_siteOrChnlIds = new HashMap();

	// 模板id映射关系
	private Map m_templateIds = null;

	// 是否要检查资料路径的合法性
	private boolean m_bCheckDataPathNecessary = true;

	/**
	 * Optional name for an imported site that replaces both its name and description; when null or
	 * empty, the exported values stay.
	 */
	private String m_sNewSiteName = null;

	/**
	 * Optional description for an imported site; it is applied after the new name, so it overrides
	 * the description that the name would otherwise set.
	 */
	private String m_sNewSiteDesc = null;

	//<旧栏目ID, List[旧模板ID]>. 存放所在栏目尚未导入的模版
	private Map m_hTemplateInChannelMap = new HashMap();

	public String getNewSiteDesc() {
		return m_sNewSiteDesc;
	}

	public void setNewSiteDesc(String newSiteDesc) {
		m_sNewSiteDesc = newSiteDesc;
	}

	/**
	 * The converter and channel manager are created here, and registerConverter runs once, so
	 * every tag the XML may contain is mapped to its class before any import begins.
	 */
	public ChannelImporter() {
		m_converter = new XmlToObjConverter(1);
		m_channelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
		registerConverter();
	}

	/**
	 * Rejects blank names and extensions other than xml or zip before any path is resolved. When
	 * given, the XSL path is resolved the same way and handed to the converter. Each call creates
	 * a new Reports object, so entries from an earlier call on the same importer are not carried
	 * over.
	 */
	public Reports importFromFile(String _sFile, String _sXslFile,
			BaseChannel _destSiteOrChnl) throws WCMException {
		assertNotEmptyString(_sFile);
		String sExt = CMyFile.extractFileExt(_sFile);
		assertUnSupportFile(sExt);
		String sFullFile = getFullName(_sFile);
		if (_sXslFile != null)
			_sXslFile = getFullName(_sXslFile);
		m_reports = new Reports("");
		if (FILEEXT_XML.equalsIgnoreCase(sExt))
			return importFromXml(sFullFile, _sXslFile, _destSiteOrChnl);
		else
			return importFromZip(sFullFile, _sXslFile, _destSiteOrChnl);
	}

	private Reports importFromZip(String _sZip, String _sXslFile,
			BaseChannel _destSiteOrChnl) throws WCMException {
		// Unzips into a sibling folder named "unzip" followed by the current time in milliseconds.
		// The trailing separator is needed because file names are later appended to this path by
		// plain concatenation.
		String sUnZipPath = CMyFile.extractFilePath(_sZip) + "unzip"
				+ System.currentTimeMillis();
		sUnZipPath = CMyString.setStrEndWith(sUnZipPath, File.separatorChar);
		CMyUnZipFile uzf = new CMyUnZipFile(_sZip, sUnZipPath);
		// getFilteredFiles then lists the XML entries that are converted below. The same folder is
		// also the source that importTempAppendixs copies appendix files from.
		uzf.addFileExtFilters(FILEEXT_XML);
		try {
			uzf.doUnZipAnd();
		} catch (com.calbedor.infra.util.CMyException e) 
		{
			s_logger.error("failed to unzip the file!", e);
			throw new WCMException(200, I18NMessage.get(ChannelImporter.class, "ChannelImporter.label1", "解压缩文件失败!"), e);
		}
		List xmlFiles = uzf.getFilteredFiles();
		if (xmlFiles == null)
			throw new WCMException(10, I18NMessage.get(ChannelImporter.class, "ChannelImporter.label2", "导入的zip包中没有有效的描述站点/栏目信息的xml文件!"));
		String xmlFile = null;
		// Every XML file is imported against the same destination, and the unzip path is passed
		// along so that site imports can also bring in template appendixes.
		for (int i = 0; i < xmlFiles.size(); i++) {
			xmlFile = (String) xmlFiles.get(i);
			XmlObject[] xmlObjects = convertXmlFile(xmlFile, _sXslFile);
			importSitesOrChnls(xmlObjects, _destSiteOrChnl, sUnZipPath);
		}
		// The unzip folder is removed only after all XML files have been processed, because
		// appendix copies read from it.
		CMyFile.deleteDir(sUnZipPath);
		m_reports.setTitle(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label3", "从Zip文件中导入站点/栏目"));
		return m_reports;
	}

	private void importSitesOrChnls(XmlObject[] _xmlObjects,
			BaseChannel _destSiteOrChnl, String _sUnZipPath) throws WCMException {
		String sDelayMillis = ConfigServer.getServer().getSysConfigValue(
				"CHNL_IMPORT_DELAY_MILLIS", "500");
		CHNL_IMPORT_DELAY_MILLIS = Integer.parseInt(sDelayMillis);
		// Indexes match the XML objects; an object whose import returns null leaves 0 in its slot.
		int[] resultIds = new int[_xmlObjects.length];
		for (int i = 0; i < _xmlObjects.length; i++) {
			// Reset for each top-level object so that its first conflicting data path can be
			// renamed again; see changeDataPathIfNecessary.
			m_bCheckDataPathNecessary = true;
			BaseChannel result = importSiteOrChnlInfo(_xmlObjects[i],
					_destSiteOrChnl, _sUnZipPath);
			if (result != null)
				resultIds[i] = result.getId();
		}
		m_reports.setResultIds(resultIds);
	}

	/**
	 * Imports one top-level site or channel and everything beneath it. Failures in validation, in
	 * id and name setup, or in the save are recorded as failed and return null. Failures in the
	 * later steps are only warnings, and the object is still returned. A record that is not a
	 * BaseChannel throws code 1100 instead of being reported.
	 */
	private BaseChannel importSiteOrChnlInfo(XmlObject _xmlObject,
			BaseChannel _destSiteOrChnl, String _sUnZipPath) throws WCMException {
		BaseObj currObj = _xmlObject.getCurrentObj();
		if (currObj != null && (currObj instanceof BaseChannel)) {
			int nSiteOrChnlId = currObj.getId();
			BaseChannel siteOrChnl = (BaseChannel) currObj;
			boolean bSite = siteOrChnl.isSite();
			// A site may only be imported with no destination, and a channel only under one;
			// either mismatch is recorded as a failure instead of being thrown.
			if (isUnSupportImportMode(bSite, _destSiteOrChnl)) {
				String exMsg = bSite ? I18NMessage.get(ChannelImporter.class, "ChannelImporter.label5", "无法将站点导入到站点或者栏目底下!")
						: I18NMessage.get(ChannelImporter.class, "ChannelImporter.label6", "无法将栏目导入成站点,必须指定父节点(栏目/站点)!");
				WCMException exception = new WCMException(10, exMsg);
				addFailedReports(siteOrChnl, exception);
				return null;
			} else if (!bSite) {
				// When the destination site has type 1 or 2, only channels of type 0 are accepted,
				// and any other channel is reported as failed.
				WebSite parentSite = _destSiteOrChnl.getSite();
				int nDestSiteType = parentSite.getPropertyAsInt("SiteType", 0);
				if (isExcludeSiteType(nDestSiteType) && !isNormChannel((Channel)siteOrChnl)) {
					String msg = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label7", "非文字库站点[");
					msg += parentSite.getName() + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label8", "]不支持[");
					msg += ((Channel)siteOrChnl).getTypeDesc();
					msg += I18NMessage.get(ChannelImporter.class, "ChannelImporter.label9", "]类型的栏目！");
					addFailedReports(siteOrChnl, new WCMDatainvalidException(msg));
					return null;
				}
			}
			try {
				// The new id is assigned before renaming because changeSiteName and changeChnlName
				// use it as the first numeric suffix.
				siteOrChnl.setNextId();
				changeNameIfNescessary(bSite, siteOrChnl, _destSiteOrChnl);
			} catch (Throwable t) {
				addFailedReports(siteOrChnl, t);
				return null;
			}
			if (!bSite) {
				// Channels are attached to the destination node and to that node's site, and are
				// placed at order 1.
				try {
					((Channel) siteOrChnl).setParent(_destSiteOrChnl);
					((Channel) siteOrChnl).setSite(_destSiteOrChnl.getSite());
					((Channel) siteOrChnl).setOrder(1);
				} catch (Throwable t) {
					addFailedReports(siteOrChnl, t);
					return null;
				}
			} else {
				((WebSite) siteOrChnl).setOrder(1);
			} // end if
			try {
				// The exported id is read from the SITEID or CHANNELID property and, after the
				// save, stored against the new id under a key such as "101:12", so later steps can
				// translate references to it.
				String sIdFieldName = bSite ? "SITEID" : "CHANNELID";
				String sOldSiteOrChnlId = siteOrChnl
						.getPropertyAsString(sIdFieldName);
				siteOrChnl.removeProperty(PROPERTY_CRTIME);
				siteOrChnl.removeProperty(PROPERTY_CRUSER);
				m_channelMgr.save(siteOrChnl);
				m_siteOrChnlIds
						.put(makeSiteOrChnlIdMapKey(sOldSiteOrChnlId, siteOrChnl.getWCMType()),
								new Integer(siteOrChnl.getId()));
				// Pause after the main save, using the delay read in importSitesOrChnls.
				Thread.sleep(CHNL_IMPORT_DELAY_MILLIS);

				// Receives the exported id string together with the saved object, so related
				// records can be linked from old to new.
				ChannelServiceProviderHelper.createRelatedEmployes(
						sOldSiteOrChnlId, siteOrChnl);
			} catch (Throwable t) {
				// An Error whose message contains the localized label10 text is reported as a new
				// Error that carries only the message, without the original stack; every other
				// failure is reported unchanged.
				boolean bIgnore = t instanceof Error
						&& t.getMessage().indexOf(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label10", "注册码"))>=0;
				addFailedReports(siteOrChnl, bIgnore ? new Error(t.getMessage())
						: t);
				return null;
			}
			// 导入发布属性
			importFolderPubConfs(_xmlObject.getChild(TAG_FOLDERPUBCONFS),
					(IPublishFolder) PublishElementFactory
							.makeElementFrom(siteOrChnl));

			// Publish configs have already been imported above against the saved object's publish
			// folder. PorterUtil.doImports then runs with the saved object and its XML record.
			PorterUtil.doImports(siteOrChnl, _xmlObject, null);
			// Template appendixes and templates are imported only for a site that comes from a
			// zip, because the appendix files live in the unzip folder. For any other import,
			// m_templateIds keeps whatever an earlier site import left, which is null on a fresh
			// importer.
			if (bSite && _sUnZipPath != null) {
				// 导入模板附件
				Map tempApdIds = importTempAppendixs(
						_xmlObject.getChild(TAG_TEMPAPDS), _sUnZipPath,
						siteOrChnl.getSiteId());
				// 导入模板
				m_templateIds = importTemplates(tempApdIds, _xmlObject
						.getChild(TAG_TEMPLATES), siteOrChnl.getId());
			}
			// Arguments are imported before the child channels, so they use m_templateIds as it
			// stands at this point.
			importTemplateArgs(siteOrChnl,_xmlObject.getChild(TAG_TEMPLATEARGS));
			// 导入子栏目
			try {
				// Children receive a site in both branches as their naming and site scope, while
				// their real parent is passed separately.
				BaseChannel forChildren = bSite ? siteOrChnl : siteOrChnl
						.getSite();
				importChildChannels(_xmlObject.getChild(TAG_CHILDCHANNELS),
						siteOrChnl, forChildren);
			} catch (Throwable t) {
				s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label11", "导入子栏目失败"), t);
				// A failure anywhere in the child subtree is only a warning; the top-level object
				// stays imported.
				m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label12", "导入") + siteOrChnl + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label13", "的子栏目失败!"),
						t);
			}
			// 导入模板关系
			importTempEmploys(_xmlObject.getChild(TAG_TEMPEMPLOYS),
					siteOrChnl.getId(), m_templateIds);
			// 导入子栏目的模板关系
			importChildChannelsTempEmploys(_xmlObject
					.getChild(TAG_CHILDCHANNELS), m_templateIds);
			// 导入发布状态设置
			importPubStatusConfs(_xmlObject.getChild(TAG_WCMPUBSTATUSCONFS),
					siteOrChnl.getWCMType(), siteOrChnl.getId());
			// 导入扩展字段关联
			importContExtFields(_xmlObject.getChild(TAG_CONTEXTFIELDS),
					siteOrChnl);
			// The steps just above run after the children exist: template links for this object
			// and then for every descendant, publish-status settings, and extended-field links.
			// The object is reported as a success even if some of those steps only warned.
			m_reports.addSucessedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label14", "成功导入[")
					+ siteOrChnl + "].");
			return siteOrChnl;
		} else
			throw new WCMException(1100, I18NMessage.get(ChannelImporter.class, "ChannelImporter.label4", "导入的数据不正确,xml文件不是一个有效的站点/栏目描述文件!"));
	}

	/**
	 * Site types 1 and 2 limit imports to channels of type 0; the list is rebuilt on each call.
	 */
	private boolean isExcludeSiteType(int _nSiteType) {
		int[] excludeSiteType = {1, 2};
		for (int i = 0; i < excludeSiteType.length; i++) {
			if (_nSiteType==excludeSiteType[i]) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isNormChannel(Channel channel) {
		return channel.getType() == 0;
	}

	/**
	 * Builds the key for m_siteOrChnlIds from type and exported id. For example, type 101 and id
	 * "12" give "101:12", so a site and a channel that share an exported id do not collide.
	 */
	private String makeSiteOrChnlIdMapKey(String _sSiteOrChnlOldId,int _nObjType) {
		return _nObjType + ":" + _sSiteOrChnlOldId;
	}

	/**
	 * Returns true for a combination that cannot be imported: a site with a destination, or a
	 * channel without one.
	 */
	private boolean isUnSupportImportMode(boolean _bSite,
			BaseChannel _destSiteOrChnl) {
		if (_bSite)
			return _destSiteOrChnl != null;
		else
			return _destSiteOrChnl == null;
	}

	/**
	 * Saves every appendix under the new site and returns a map from each old appendix id (String)
	 * to its new id (Integer), which the template-appendix links use. If the appendix folder
	 * cannot be resolved, a warning is added and an empty map is returned, so no appendix is
	 * imported and those links find no new id.
	 */
	private Map importTempAppendixs(XmlObject[] _tempApds, String _sUnZipPath,
			int _nSiteId) {
		Map tempApdIds = new HashMap(_tempApds.length);
		String sDestPath = "";
		try {
			sDestPath = FilesMan.getFilesMan().getTemplateAppendixPath(103,
					_nSiteId, 0, true);
		} catch (Throwable t) {
			s_logger.debug("failed to get the template appendix directory!", t);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label15", "获取模板附件的文件目录失败！"), t);
			return tempApdIds;
		}
		for (int i = 0; i < _tempApds.length; i++) {
			importTempApdInfo(tempApdIds, _tempApds[i], _sUnZipPath,
					sDestPath, _nSiteId);
		}
		return tempApdIds;
	}

	/**
	 * Each appendix is re-rooted at type 103 with the new site id, has its flag reset to 0, and is
	 * saved. Its file is copied only after the record is saved and its old-to-new id is mapped.
	 * Any failure, including a rejected path, becomes a warning for this appendix alone.
	 */
	private void importTempApdInfo(Map _tempApdIds, XmlObject _tempApd,
			String _sUnZipPath, String _sDestPath, int _nSiteId) {
		TempAppendix appendix = null;
		try {
			appendix = (TempAppendix) _tempApd.getCurrentObj();
			String sOldId = appendix.getPropertyAsString("TEMPAPPENDIXID");
			appendix.setRoot(103, _nSiteId);
			appendix.removeProperty(PROPERTY_CRTIME);
			appendix.setFlag(0);
			// Both paths are checked before the save, so an appendix whose file name points
			// outside its folder is never saved.
			String sSrcFile = resolveFileInPath(_sUnZipPath, appendix.getFile());
			String sDestFile = resolveFileInPath(_sDestPath, appendix.getFile());
			appendix.save(getLoginUser());
			_tempApdIds.put(sOldId, new Integer(appendix.getId()));
			// copy the appendix file
			processApdFile(sSrcFile, sDestFile);
		} catch (Throwable t) {
			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label16", "导入模板附件失败"), t);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label17", "导入模板附件失败:")
					+ appendix, t);
		}
	}

	/**
	 * Joins base and file by plain concatenation, then compares canonical forms. For example, base
	 * "/u/" with "../x.css" canonicalizes to "/x.css", which does not start with "/u/", so code 10
	 * is thrown. The returned path is the concatenation, not the canonical form.
	 */
	private String resolveFileInPath(String _sBasePath, String _sFile)
			throws Exception {
		String sFullFile = _sBasePath + _sFile;
		String sBase = new File(_sBasePath).getCanonicalPath();
		// The separator is appended so that a sibling folder such as "/u2" cannot pass a prefix
		// test against "/u".
		if (!sBase.endsWith(File.separator))
			sBase += File.separator;
		String sTarget = new File(sFullFile).getCanonicalPath();
		if (!sTarget.startsWith(sBase))
			throw new WCMException(10, "Invalid template appendix file name["
					+ _sFile + "]!");
		return sFullFile;
	}

	/**
	 * Copies one appendix file into the site folder; problems only add warnings and never stop the
	 * template import.
	 */
	private void processApdFile(String _sSrcFile, String _sDestFile) {
		try {
			// An existing file at the destination is kept and never overwritten, so importing into
			// the same site again reuses the files already there.
			if (CMyFile.fileExists(_sDestFile)) // 存在与目的文件同名的文件
				return;
			if (CMyFile.fileExists(_sSrcFile))// 拷贝相关文件
				CMyFile.copyFile(_sSrcFile, _sDestFile);
			else {
				String sSrcFile = CMyFile.extractFileName(_sSrcFile);
				s_logger.warn("missing template appendix file[" + sSrcFile
						+ "]!");
				m_reports.addWarnedReport(CMyString.format(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label18", "缺少模板附件[{0}]"),
						new String[] { sSrcFile }), null);
			}
		} catch (Throwable t) {
			s_logger.debug("failed to copy a template appendix file", t);
			m_reports.addWarnedReport(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label19", "拷贝模板附件对应的文件[")
							+ _sSrcFile + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label20", "]失败"), t);
		}
	}

	/**
	 * Saves every template in the list before triggering any parse. Returns a map from each old
	 * TEMPID string to its new Integer id, which template links, arguments and the folder queue
	 * use.
	 */
	private Map importTemplates(Map _tempApdIds, XmlObject[] _templates,
			int _nRootId) {
		Map templateIds = new HashMap(_templates.length);
		for (int i = 0; i < _templates.length; i++) {
			importTemplateInfo(templateIds, _templates[i], _tempApdIds, _nRootId);
		}
		parseImportedTemplates(templateIds.values());
		return templateIds;
	}

	/**
	 * Copies the ids into an array first, then loads each one; ids that throw on lookup or return
	 * null are skipped without a report.
	 */
	private void parseImportedTemplates(Collection _ids) {
		TemplateParseMgr manager = (TemplateParseMgr) DreamFactory
				.createObjectById("TemplateParseMgr");
		Integer[] idArray = new Integer[_ids.size()];
		_ids.toArray(idArray);
		Template template = null;
		for (int i = 0; i < idArray.length; i++) {
			int nId = idArray[i].intValue();
			try {
				template = Template.findById(nId);
			} catch (WCMException e) {
				continue;
			}
			if (template == null)
				continue;
			manager.notifyTemplateAdded(template);
		}
	}

	/**
	 * Moves one template to its new home. If its folder (type and old id) was already imported,
	 * the template follows the new id. Otherwise it goes to the root site (type 103, _nRootId),
	 * and when the old folder was a channel (type 101) the old template id is queued under that
	 * old channel id so processTemplateFolderIfNeed can move it later. For example, a template in
	 * unmapped old channel 12 is saved at the root and queued under "12".
	 */
	private void importTemplateInfo(Map _tempalteIds, XmlObject _template,
			Map _temApdIds, int _nRootId) {
		Template template = null;
		try {
			template = (Template) _template.getCurrentObj();
			int nFolderType = template.getFolderType();
			int nFolderId = template.getFolderId();
			// 更新模板所在文件夹（栏目）
			String sFolderId = String.valueOf(nFolderId);
			Integer iNewFolderId = (Integer) m_siteOrChnlIds.get(makeSiteOrChnlIdMapKey(
					sFolderId, nFolderType));
			String sOldTempId = template.getPropertyAsString("TEMPID");
			if (iNewFolderId != null)
				nFolderId = iNewFolderId.intValue();
			else {
				if (nFolderType == 101) {
					List oldTempIdList = (List)m_hTemplateInChannelMap.get(sFolderId);
					if (oldTempIdList == null) {
						oldTempIdList = new ArrayList();
						m_hTemplateInChannelMap.put(sFolderId, oldTempIdList);
					}
					oldTempIdList.add(sOldTempId);
				}
				nFolderId = _nRootId; 
				nFolderType = 103;
			}
			template.setFolder(nFolderType, nFolderId, 103, _nRootId);
			template.removeProperty(PROPERTY_CRTIME);
			template.removeProperty(PROPERTY_CRUSER);
			// Cleared so that the template is not treated as already parsed when
			// parseImportedTemplates notifies the parse manager.
			template.setParsed(false);
			template.setApdModified(true); // 设置使得本模板的内嵌表达式也进行相应的解析
			// Content is rewritten before the save, so the stored text already holds the shortened
			// src values.
			processContent(template);
			template.save(getLoginUser());
			int nTemplateId = template.getId();
			// The id mapping is recorded before the appendix links are imported, so a failed link
			// does not lose the template's mapping.
			_tempalteIds.put(sOldTempId, new Integer(nTemplateId));
			// 导入模板跟附件的关联关系
			importTempApdRels(_template.getChild(TAG_TEMPAPDRELS), nTemplateId,
					_temApdIds);
		} catch (Throwable t) {
			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label21", "导入模板失败"), t);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label22", "导入模板失败:") + template,
					t);
		}
	}

	/**
	 * 处理_template的内容，将站点资源标签中的src属性值处理成不带相对路径的文件名
	 */
	private void processContent(Template _template) throws WCMException {
		// Tag names and attribute names are paired by index, and only as many pairs as the shorter
		// list holds are used: 3 tags with 2 attribute names process only the first 2 pairs.
		String sContent = _template.getText();
		String[] sWithSrcTags = PublishServerConfigMapper
				.getTemplateTagsHavingSrc();
		String[] sSrcAttributeNames = PublishServerConfigMapper
				.getTemplateTagSrcAttributeNames();
		int nTagCount = sWithSrcTags.length > sSrcAttributeNames.length ? sSrcAttributeNames.length
				: sWithSrcTags.length;
		HtmlElementFinder finder = null;

		for (int i = 0; i < nTagCount; i++) {
			HtmlElement element = null;
			String sTagName = sWithSrcTags[i];
			String sSrcAttributeName = sSrcAttributeNames[i];
			String sSrcAttributeValue = null;
			// A new finder runs over the text produced by the previous tag, so the edits for each
			// tag build on one another.
			finder = new HtmlElementFinder(sContent);
			while ((element = finder.findNextElement(sTagName, true)) != null) {
				sSrcAttributeValue = element.getAttributeValue(sSrcAttributeName);
				// OLDID is dropped from every element with a non-empty source attribute. The
				// source is shortened to its file name only when a RELATED attribute was present
				// and removed, for example "images/top/logo.gif" becomes "logo.gif".
				if (!CMyString.isEmpty(sSrcAttributeValue) ) {
					//清除oldID
					element.removeAttribute("OLDID");
					
					if(element.removeAttribute("RELATED"))
					{
						element.setAttribute(sSrcAttributeName, CMyFile.extractFileName(sSrcAttributeValue, "/"));
					}
				}
				// Each found element is written back, whether or not it changed.
				finder.putElement(element);
			}// end while
			sContent = finder.getContent();
		}// end for
		_template.setText(sContent);
	}

	private void importTempApdRels(XmlObject[] _tempApdRels, int _nTemplateId,
			Map _tempApdIds) {
		for (int i = 0; i < _tempApdRels.length; i++) {
			importTempApdRelInfo(_tempApdRels[i], _nTemplateId, _tempApdIds);
		}
	}

	/**
	 * Points one template-appendix link at the new template and swaps its appendix id from old to
	 * new through _temApdIds. An old id with no entry gives a null new id, which is passed on as
	 * is. Failures warn, naming the template id.
	 */
	private void importTempApdRelInfo(XmlObject _tempApdRel, int _nTemplateId,
			Map _temApdIds) {
		TempApdRel tempApdRel = null;
		try {
			tempApdRel = (TempApdRel) _tempApdRel.getCurrentObj();
			tempApdRel.setTemplateId(_nTemplateId);
			int nOldApdId = tempApdRel.getTempAppendixId();
			Integer iNewApdId = (Integer) _temApdIds
					.get(String.valueOf(nOldApdId));
			tempApdRel.setTempAppendixId(iNewApdId);
			tempApdRel.removeProperty(PROPERTY_CRTIME);
			tempApdRel.save();
		} catch (Throwable t) {
			s_logger.debug(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label23", "导入模板与附件的关联关系失败"), t);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label24", "导入模板[")
					+ _nTemplateId
					+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label25", "]与附件的关联关系失败!"), t);
		}
	}

	private void importTempEmploys(XmlObject[] _tempEmploys, int _nEmployId,
			Map _templateIds) {
		for (int i = 0; i < _tempEmploys.length; i++) {
			importTempEmployInfo(_tempEmploys[i], _nEmployId, _templateIds);
		}
	}

	/**
	 * Rebinds one template link to the new employer. With a template id map from a site import,
	 * the old template id is swapped for its new one, and an id with no entry throws inside the
	 * try and becomes a warning. Without a map, the existing template is kept only if it exists,
	 * is reachable from the employer folder, and has the same type as the link; otherwise the link
	 * is dropped without any report.
	 */
	private void importTempEmployInfo(XmlObject _tempEmploy, int _nEmployId,
			Map _templateIds) {
		TemplateEmploy tempEmploy = null;
		try {
			tempEmploy = (TemplateEmploy) _tempEmploy.getCurrentObj();
			int nEmployerType = tempEmploy.getEmployerType();
			tempEmploy.setEmployer(nEmployerType, _nEmployId);
			int nOldTempId = tempEmploy.getTemplateId();
			int nTempType = tempEmploy.getTemplateType();
			if (_templateIds != null) {
				Integer iNewTempId = (Integer) _templateIds.get(String
						.valueOf(nOldTempId));
				tempEmploy.setTemplate(nTempType, iNewTempId.intValue());
			} else {
				Template template = tempEmploy.getTemplate();
				if (template == null)
					return;
				if (!template.isAccessibleFrom((IPublishFolder)PublishElementFactory.lookupElement(nEmployerType,_nEmployId))) {
					return;
				} else if (template.getType() != tempEmploy.getTemplateType())
					return;
			} // end if
			tempEmploy.save(getLoginUser());
			Thread.sleep(CHNL_IMPORT_DELAY_MILLIS);
		} catch (Throwable t) {
			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label26", "导入模板关系失败"), t);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label27", "导入模板关系失败!"), t);
		} // end try catch
	}

	private void importFolderPubConfs(XmlObject[] _folderPubConfs,
			IPublishFolder _folder) {
		for (int i = 0; i < _folderPubConfs.length; i++) {
			importFolderPubConfInfo(_folderPubConfs[i], _folder);
		}
	}

	/**
	 * Moves one publish config to the new folder and may rename its data path before saving; any
	 * failure is only a warning.
	 */
	private void importFolderPubConfInfo(XmlObject _folderPubConf,
			IPublishFolder _folder) {
		FolderPublishConfig folderPubConf = null;
		try {
			folderPubConf = (FolderPublishConfig) _folderPubConf
					.getCurrentObj();
			folderPubConf.setFolder(_folder.getType(), _folder.getId());
			folderPubConf.removeProperty(PROPERTY_CRTIME);
			changeDataPathIfNecessary(folderPubConf, _folder);
			folderPubConf.save(getLoginUser());
			Thread.sleep(CHNL_IMPORT_DELAY_MILLIS);
		} catch (Throwable t) {
			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label28", "导入发布属性失败"), t);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label29", "导入[") + folderPubConf
					+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label20", "]失败"), t);
		}
	}

	// 如果内存中的站点/栏目指定的资料路径在数据库中已经存在，那么改变它在原来的路径后面加上_XXX(id)直到没有冲突为止
	private void changeDataPathIfNecessary(FolderPublishConfig _folderPubConf, IPublishFolder _folder) throws Throwable {
		// Only the first conflicting data path in each top-level import is renamed. After a rename
		// the flag stays false until importSitesOrChnls resets it for the next object, so later
		// configs keep their exported paths.
		if (!m_bCheckDataPathNecessary)
			return;
		String sDataPath = _folderPubConf.getDataPath();
		boolean isUnique = !existsDataPath(_folder,sDataPath);
		if (isUnique)
			return;
		//假如已经存在数据路径了，
		//则去除后面的所有数字（比如_d1_243_567）
		//注意，去除后如果还是重复的就继续增加
		String sNewDataPath =  sDataPath;
		// Removes every run of underscore-and-digits: "news_d1_243_567" becomes "news_d1", because
		// "_d1" has a letter after the underscore and does not match.
		sNewDataPath = sNewDataPath.replaceAll("(_\\d+)+", "");
		sDataPath = sNewDataPath;
		// The stripped path is tried first. If it is taken, suffixes start at the folder's id and
		// rise by one: folder 57 tries "news_d1", then "news_d1_57", then "news_d1_58", until a
		// free path is found.
		int k = _folder.getId();
		while(existsDataPath(_folder,sNewDataPath)){
			sNewDataPath = sDataPath + "_"+k;
			k++;
		}
		_folderPubConf.setDataPath(sNewDataPath);
		m_bCheckDataPathNecessary = false;
	}

	/**
	 * Limits the check by scope. A site's path is compared with all site-level (type 103) configs,
	 * and a channel's path only with channels that share its parent, where a parent of type 103 is
	 * matched as ParentId 0. The path is filtered for SQL and one row is fetched, since only
	 * existence matters.
	 */
	private boolean existsDataPath(IPublishFolder _folder, String _sDataPath) throws WCMException {
		String sWhere = "DataPath='" + CMyString.filterForSQL(_sDataPath) + "' AND ";
		if (103 == _folder.getType()) {
			sWhere += " FolderType=103";
		} else {
			IPublishFolder parent = _folder.getParent();
			int nParentId = 0;
			if (103 != parent.getType()) {
				nParentId = parent.getId();
			}
			sWhere += " EXISTS(SELECT WCMChannel.ChannelId from WCMChannel where ParentId="
					+ nParentId
					+ " AND WCMChannel.ChannelId=WCMFolderPublishConfig.FolderId)";
		}
		WCMFilter aFilter = new WCMFilter(
				"WCMFOLDERPUBLISHCONFIG",
				sWhere, "");
		aFilter.setMaxRowNumber(1);
		FolderPublishConfigs configs = new FolderPublishConfigs(getLoginUser());
		configs.open(aFilter);
		return !configs.isEmpty();
	}

	private void importPubStatusConfs(XmlObject[] _pubStatusConfs,
			int _nFolderType, int _nFolderId) {
		for (int i = 0; i < _pubStatusConfs.length; i++) {
			importPubStatusConfInfo(_pubStatusConfs[i], _nFolderType,
					_nFolderId);
		}
	}

	/**
	 * Moves one publish-status setting to the new folder type and id and saves it; any failure is
	 * only a warning.
	 */
	private void importPubStatusConfInfo(XmlObject _pubStatusConf,
			int _nFolderType, int _nFolderId) {
		WCMPubStatusConfig pubStatusConf = null;
		try {
			pubStatusConf = (WCMPubStatusConfig) _pubStatusConf
					.getCurrentObj();
			pubStatusConf.setFolderType(_nFolderType, _nFolderId);
			pubStatusConf.removeProperty(PROPERTY_CRTIME);
			pubStatusConf.save(getLoginUser());
			Thread.sleep(CHNL_IMPORT_DELAY_MILLIS);
		} catch (Throwable t) {
			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label30", "导入发布状态设置失败"), t);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label31", "导入发布状态设置[")
					+ pubStatusConf + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label20", "]失败"), t);
		}
	}

	private void importChildChannels(XmlObject[] _childChannels,
			BaseChannel _parent, BaseChannel _destSiteOrChnl) {
		for (int i = 0; i < _childChannels.length; i++) {
			importChildChnlInfo(_childChannels[i], _parent, _destSiteOrChnl);
		}
	}

	/**
	 * Imports one child channel and then recurses through its own children. Channel types that a
	 * site of type 1 or 2 does not allow are skipped with a warning. Any other failure warns and
	 * skips the rest of this child's subtree, while its siblings are still imported.
	 */
	private void importChildChnlInfo(XmlObject _childChnl, BaseChannel _parent,BaseChannel _destSiteOrChnl) {
		Channel childChnl = null;
		try {
			childChnl = (Channel) _childChnl.getCurrentObj();
			String sOldChannelId = childChnl.getPropertyAsString("CHANNELID");
			childChnl.setParent(_parent);
			WebSite parentSite = _parent.getSite();
			int nDestSiteType = parentSite.getPropertyAsInt("SiteType", 0);
			if (isExcludeSiteType(nDestSiteType) && !isNormChannel(childChnl)) {
				String msg = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label7", "非文字库站点[");
				msg += parentSite.getName() + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label8", "]不支持[");
				msg += childChnl.getTypeDesc();
				msg += I18NMessage.get(ChannelImporter.class, "ChannelImporter.label9", "]类型的栏目！");
				m_reports.addWarnedReport(CMyString.format(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label42", "导入子对象[{0}]失败！"), new String[]{childChnl.toString()}), new WCMDatainvalidException(msg));
				return ;
			}
			if(_destSiteOrChnl!=null&&_destSiteOrChnl.isSite())//直接的子,不存在已 有父节点的情况，所以子 只需对照着祖父的属性关联一下祖父节点
				childChnl.setSite(_destSiteOrChnl.getId());	
			// The id is assigned before renaming, as for top-level objects, and the name is
			// checked against the site passed in.
			childChnl.setNextId();
			changeNameIfNescessary(false, childChnl, _destSiteOrChnl);
			childChnl.removeProperty(PROPERTY_CRTIME);
			childChnl.removeProperty(PROPERTY_CRUSER);
			m_channelMgr.save(childChnl);
			// The channel is saved before its queued templates are moved, because the move needs
			// its new id.
			Thread.sleep(CHNL_IMPORT_DELAY_MILLIS);
			// 导入栏目后,看看它有没有涉及到新的文件夹，导入后移动到子文件夹下
			processTemplateFolderIfNeed(sOldChannelId, childChnl.getId());
			// Children are always keyed with type 101, the same channel type that
			// importTemplateInfo uses when it looks up template folders.
			m_siteOrChnlIds.put(makeSiteOrChnlIdMapKey(sOldChannelId,101), new Integer(childChnl.getId()));
			// 递归发布属性导入
			importFolderPubConfs(_childChnl.getChild(TAG_FOLDERPUBCONFS),
					(IPublishFolder) PublishElementFactory
							.makeElementFrom(childChnl));
			// 递归导入发布状态
			importPubStatusConfs(_childChnl.getChild(TAG_WCMPUBSTATUSCONFS),
					childChnl.getWCMType(), childChnl.getId());
			// 递归导入扩展字段关联
			importContExtFields(_childChnl.getChild(TAG_CONTEXTFIELDS),
					childChnl);
			// 递归导入模板参数关联
			importTemplateArgs(childChnl,_childChnl.getChild(TAG_TEMPLATEARGS));
			// 递归导入子子栏目
			importChildChannels(_childChnl.getChild(TAG_CHILDCHANNELS),
					childChnl, _destSiteOrChnl);
			// Employ links and porter imports run only after the whole subtree, passing the
			// child's exported id.
			ChannelServiceProviderHelper.createRelatedEmployes(sOldChannelId,
					childChnl);
			
			PorterUtil.doImports(childChnl, _childChnl, null);
		} catch (Throwable t) {
			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label33", "导入子对象失败"), t);
			m_reports.addWarnedReport(CMyString.format(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label42", "导入子对象[{0}]失败！"), new String[]{childChnl.toString()}), t);
		}
	}

	/**
	 * Moves templates that importTemplateInfo parked at the site root because their channel had
	 * not been imported yet. The queue entry is removed, so each list is handled once. Templates
	 * that were not imported, or that fail to load or save, are skipped.
	 */
	private void processTemplateFolderIfNeed(String sOldChannelId, int id) {
		if (this.m_templateIds == null || m_templateIds.isEmpty())
			return;//不属于导入站点模版的情况
		
		List oldTempList = (List)m_hTemplateInChannelMap.remove(sOldChannelId);
		if (oldTempList == null || oldTempList.isEmpty())
			return;
		User user = this.getLoginUser();
		for(int i=0,size=oldTempList.size();i<size;i++) {
			String oldId = (String)oldTempList.get(i);
			Integer newId = (Integer) m_templateIds.get(oldId);
			if (newId == null)
				continue;
			try{
				Template temp = Template.findByKey(newId);
				temp.setFolder(101, id);
				temp.save(user);
			} catch (WCMException e) {
				continue;
			}
		}
	}

	/**
	 * Binds each exported argument to the current site or channel. When m_templateIds is filled,
	 * only arguments whose template was imported are saved, with the new template id. Otherwise
	 * the exported template must still exist and be accessible from this folder, whose lookup may
	 * leave it null. Failures are logged at error level only when debug logging is on, and never
	 * reach the report.
	 */
	private void importTemplateArgs(BaseChannel siteOrChnl, XmlObject[] templateArgs) {
		if (templateArgs==null || templateArgs.length==0)
        {
            // 没有需要导入的内容
            return;
        }
        TemplateArgument arg = null;
        boolean bWithTemplate = m_templateIds != null && !m_templateIds.isEmpty();
        IPublishFolder folder = null;
        int nTyype = siteOrChnl.getWCMType();
        int nId = siteOrChnl.getId();
        if (!bWithTemplate) {
            try {
                folder = (IPublishFolder) PublishElementFactory.makeElementFrom(siteOrChnl);
            } catch (Exception e) {
                //忽略
            }
        }
        int len = templateArgs.length;
        for (int i = 0; i < len; i++) {
            try {
                arg = (TemplateArgument) templateArgs[i].getCurrentObj();
                arg.setEmployer(nTyype, nId);
                int nOldTempId = arg.getTemplateId();
                if (bWithTemplate)
                {
                    //非独立导入
                    Integer iNewTempId = (Integer) m_templateIds.get(String.valueOf(nOldTempId));
                    if (iNewTempId != null) {
                        arg.setTemplateId(iNewTempId);
                        arg.save();
                    }
                }
                else 
                {
                    //独立导入
                    Template template = Template.findById(nOldTempId);
                    if (template != null && template.isAccessibleFrom(folder))
                    {
                        arg.save();
                    }
                }
                Thread.sleep(CHNL_IMPORT_DELAY_MILLIS);
            } catch (Throwable t) {
                if (s_logger.isDebugEnabled())
                    s_logger.error("Failed to import template arguments.", t);
            }
        }
        
	}
	
	/**
	 * For a site, a set new name replaces both name and description, then a set new description
	 * overrides the description, and the resulting name is made unique across all sites. A channel
	 * name is made unique within the destination's site.
	 */
	private void changeNameIfNescessary(boolean _bSite,
			BaseChannel _siteOrChnl, BaseChannel _destSiteOrChnl)
			throws Throwable {
		if (_bSite) {
			// 直接更改新建的网站名称&描述
			if (!CMyString.isEmpty(m_sNewSiteName)){
				((WebSite) _siteOrChnl).setName(m_sNewSiteName);
				((WebSite) _siteOrChnl).setDesc(m_sNewSiteName);
			}
			if (!CMyString.isEmpty(m_sNewSiteDesc))
				((WebSite) _siteOrChnl).setDesc(m_sNewSiteDesc);
			changeSiteName(_siteOrChnl);
		} else {
			changeChnlName(_siteOrChnl, _destSiteOrChnl);
		}
	}

	/**
	 * Uses the same scheme as data paths. "Portal_3" is stripped to "Portal", which is kept if
	 * free; otherwise, with new id 42, the names "Portal_42", "Portal_43" and so on are tried.
	 */
	private void changeSiteName(BaseChannel _site) throws Throwable {
		String sSiteName = _site.getName();
		boolean isUnique = !existsSiteName(sSiteName);
		if (isUnique)
			return;
		String sNewSiteName = sSiteName;
		sNewSiteName = sNewSiteName.replaceAll("(_\\d+)+", "");
		sSiteName = sNewSiteName;
		int nCount = _site.getId();
		while(existsSiteName(sNewSiteName)){
			//while循环用来循环判断，以保证每次生成的名称都是不同的
			sNewSiteName = sSiteName + "_" + nCount;
			nCount++;
		}
		_site.setName(sNewSiteName);
	}

	/**
	 * Searches all sites as the system user and fetches at most one row.
	 */
	private boolean existsSiteName(String _sSiteName) throws Throwable {
		WCMFilter aFilter = new WCMFilter("", "SiteName='"
				+ CMyString.filterForSQL(_sSiteName) + "'", "");
		aFilter.setMaxRowNumber(1);
		WebSites sites = WebSites.openWCMObjs(User.getSystem(), aFilter);
		return !sites.isEmpty();
	}

	/**
	 * Uses the destination's site id, so a channel name must be unique across the whole site, not
	 * only among its siblings; suffixes start at the channel's new id.
	 */
	private void changeChnlName(BaseChannel _channel, BaseChannel _destSiteOrChnl)
			throws Throwable {
		String sChnlName = _channel.getName();
		boolean isUnique = !existsChnlName(sChnlName, _destSiteOrChnl);
		if (isUnique)
			return;
		String sNewChnlName = sChnlName;
		sNewChnlName = sNewChnlName.replaceAll("(_\\d+)+", "");
		sChnlName = sNewChnlName;
		int nCount = _channel.getId();
		//生成的名称仍可能重名，所以一直判断和生成，直到名称不重名为止
		while(existsChnlName(sNewChnlName,_destSiteOrChnl)){
			sNewChnlName = sChnlName + "_" + nCount;
			nCount++;
		}
		_channel.setName(sNewChnlName);
	}

	private boolean existsChnlName(String _sChnlName, BaseChannel _destSiteOrChnl) {
		return Channel.findByName(_destSiteOrChnl.getSiteId(), _sChnlName)!=null;
	}

	private void importContExtFields(XmlObject[] _contExtFields,
			BaseChannel _siteOrChnl) {
		for (int i = 0; i < _contExtFields.length; i++) {
			importContExtFieldInfo(_contExtFields[i], _siteOrChnl);
		}
	}

	/**
	 * Links one extended field to the imported object. The first WCMEXTFIELDS child is resolved to
	 * a stored field, reused or newly saved, and its id replaces EXTFIELDID before the link is
	 * saved under the new object's id and type.
	 */
	private void importContExtFieldInfo(XmlObject _contExtField,
			BaseChannel _siteOrChannel) {
		ContentExtField contExtField = null;
		try {
			ExtendedField physical = importExtFieldInfo(_contExtField.getChild(TAG_EXTFIELDS)[0]);//关联的扩展字段可能已经在数据库中存在
			contExtField = (ContentExtField) _contExtField.getCurrentObj();
			if(physical!=null)
				contExtField.setProperty("EXTFIELDID", physical.getId());
			contExtField.setObjId(_siteOrChannel.getId());
			contExtField.setObjType(_siteOrChannel.getWCMType());
			contExtField.save(getLoginUser());
			Thread.sleep(CHNL_IMPORT_DELAY_MILLIS);
		} catch (Throwable t) {
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label29", "导入[") + _siteOrChannel + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label35", "]的") + "["
					+ contExtField + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label34", "]失败!"), t);
		} // end try catch
	}

	/**
	 * A same-named field in the same table that is equal to the imported one is reused as is. A
	 * same-named field that differs forces a rename, and then the imported field is saved as a new
	 * record.
	 */
	private ExtendedField importExtFieldInfo(XmlObject _extField)
			throws WCMException {
		ExtendedField field = (ExtendedField) _extField.getCurrentObj();
		String sFiledName = field.getName();
		ExtendedField existsField = findExtFieldByName(sFiledName, field
				.getTableName());
		if (existsField != null) // 已经存在同名同类型的字段，因此需要再做一次判断
		{
			if (existsField.equals(field))//完全一样的字段导入进来，直接用数据库里已有的字段
				return existsField;
			changeExtFieldNameIfNecessary(field);//资料库中已经存在字段名称相同，但类型等不同的字段，需要改字段名称
		}
		field.save(getLoginUser());
		return field;
	}

	/**
	 * Appends "0" on each pass until the name is free in that table: "Title" becomes "Title0",
	 * then "Title00".
	 */
	private void changeExtFieldNameIfNecessary(ExtendedField _extField)
			throws WCMException {
		String sTempName = _extField.getName();
		int suffix = 0;
		while (findExtFieldByName(sTempName, _extField.getTableName()) != null) {
			sTempName += suffix;
		}
		_extField.setName(sTempName);
	}

	/**
	 * 查找指定模型（对应各个表名）中是否存在与指定名称一样的扩展字段<br>
	 * 注意：判断是否有相同名字的字段并不是整个扩展字段表中找，而是分各个表进行
	 * 
	 * @param _sFieldName
	 *            字段名称
	 * @param _sTableName
	 *            对应的表名
	 * @return 与指定名称一样的扩展字段
	 */
	private ExtendedField findExtFieldByName(String _sFieldName,
			String _sTableName) throws WCMException {
		// The name check is per table, so a field without a table name is rejected with code 1100.
		if (CMyString.isEmpty(_sTableName)) {
			throw new WCMException(1100, I18NMessage.get(ChannelImporter.class, "ChannelImporter.label36", "扩展字段判重失败,扩展字段[") + _sFieldName + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label37", "]没有指定所属表名!"));
		}

		// The field name is bound as a search value, while the table name is upper-cased and
		// filtered into the text.
		WCMFilter aFilter = new WCMFilter("WCMEXTFIELD",
				"FIELDNAME=? AND TableName='" + CMyString.filterForSQL(_sTableName.toUpperCase()) + "'", "");
		aFilter.setMaxRowNumber(1);
		aFilter.addSearchValues(0, _sFieldName);
		ExtendedFields fields = ExtendedFields.openWCMObjs(getLoginUser(),
				aFilter);
		if (fields.isEmpty())
			return null;
		return (ExtendedField) fields.getAt(0);
	}

	/**
	 * XML imports pass no unzip path, so sites imported this way bring in no appendixes or
	 * templates of their own.
	 */
	private Reports importFromXml(String _sXmlFile, String _sXslFile,
			BaseChannel _destSiteOrChnl) throws WCMException {
		XmlObject[] xmlObjects = convertXmlFile(_sXmlFile, _sXslFile);
		importSitesOrChnls(xmlObjects, _destSiteOrChnl, null);
		m_reports.setTitle(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label38", "从XML文件中导入站点/栏目信息!"));
		return m_reports;
	}

	/**
	 * Works depth first: grandchildren's links are imported before the child's own. The employer
	 * id is parsed from the CHANNELID property of each child object, and a non-numeric value
	 * throws NumberFormatException out of importSiteOrChnlInfo.
	 */
	private void importChildChannelsTempEmploys(XmlObject[] _childChnls,
			Map _templateIds) {
		for (int i = 0; i < _childChnls.length; i++) {
			importChildChannelsTempEmploys(_childChnls[i].getChild(TAG_CHILDCHANNELS), _templateIds);
			String oldId = _childChnls[i].getCurrentObj().getPropertyAsString("CHANNELID");
			int nId = Integer.parseInt(oldId);
			importTempEmploys(_childChnls[i].getChild(TAG_TEMPEMPLOYS), nId,
					_templateIds);
		}
	}

	/**
	 * Any conversion failure is rethrown as code 150 with the cause attached.
	 */
	private XmlObject[] convertXmlFile(String _sXmlFile, String _sXslFile)
			throws WCMException {
		try {
			XmlObject[] xmlObjects = m_converter.convertXml(_sXmlFile,
					_sXslFile, null);
			return xmlObjects;
		} catch (Throwable t) {
			s_logger.debug("failed to convert xml to object!", t);
			throw new WCMException(150, I18NMessage.get(ChannelImporter.class, "ChannelImporter.label39", "转换XML文件失败!不是一个有效的站点/栏目描述xml文件"), t);
		}
	}
	private void assertNotEmptyString(String _str) throws WCMException {
		if (_str == null || _str.trim().length() == 0)
			throw new WCMException(10,I18NMessage.get(ChannelImporter.class, "ChannelImporter.label40", "无效的文件名!"));
	}

	private void assertUnSupportFile(String _sExt) throws WCMException {
		if (!(FILEEXT_XML.equalsIgnoreCase(_sExt) || FILEEXT_ZIP
				.equalsIgnoreCase(_sExt)))
			throw new WCMException(1200, I18NMessage.get(ChannelImporter.class, "ChannelImporter.label41", "只支持从XML/ZIP文件中导入!"));
	}

	/**
	 * A path that exists is used as given. Otherwise the name is prefixed with the folder that
	 * FilesMan maps it to, without checking that the result exists.
	 */
	private String getFullName(String _sFile) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		if (!CMyFile.fileExists(_sFile)) {
			String sPath = filesMan.mapFilePath(_sFile, 0);
			_sFile = sPath + _sFile;
		}
		return _sFile;
	}

	/**
	 * Converter plug-ins shared by all importers; filled on the first getImplementors call and
	 * reused afterwards.
	 */
	private static List implementors = null;

	/**
	 * 获取导入接口中所有的实现
	 * 
	 * @return 接口实现List
	 */
	public static List getImplementors() throws Exception {
		// Discovery may return null, which gives an empty list. Each named class is loaded and
		// created through its no-argument constructor.
		String iterfaceName = IChannelImporterConverter.class.getName();
		if (implementors == null) {
			// 动态注册
			Iterator itrImplementors = WCMDiscoveryFactory.getDiscovery()
					.getImplementors(iterfaceName);
			implementors = new ArrayList();
			while (itrImplementors != null && itrImplementors.hasNext()) {
				String sImplementor = (String) itrImplementors.next();
				implementors.add(Class.forName(sImplementor).newInstance());
			}
		}
		return implementors;
	}

	/**
	 * Built-in tags are mapped to their persistent classes first, and plug-ins then register their
	 * own on the same converter. A plug-in failure only prints a stack trace, so the built-in
	 * mappings still apply.
	 */
	private void registerConverter() {
		m_converter.registPersistentObj("WCMWEBSITE", WebSite.class);
		m_converter.registPersistentObj("WCMCHANNEL", Channel.class);
		m_converter.registPersistentObj("WCMTEMPLATEEMPLOY",
				TemplateEmploy.class);
		m_converter.registPersistentObj("WCMFOLDERPUBLISHCONFIG",
				FolderPublishConfig.class);
		m_converter.registPersistentObj("WCMPUBSTATUSCONFIG",
				WCMPubStatusConfig.class);
		m_converter.registPersistentObj("WCMTEMPLATE", Template.class);
		m_converter.registPersistentObj("WCMTEMPAPDREL", TempApdRel.class);
		m_converter.registPersistentObj("WCMTEMPAPPENDIX", TempAppendix.class);
		m_converter
				.registPersistentObj("WCMCONTENTEXTFIELD", ContentExtField.class);
		m_converter.registPersistentObj("WCMEXTFIELD", ExtendedField.class);
		m_converter.registPersistentObj("WCMTEMPLATEARGUMENT", TemplateArgument.class);
		
		try {
			List aimplementors = getImplementors();
			Iterator iter = aimplementors.iterator();
			while(iter.hasNext())
			{
				IChannelImporterConverter implementor = (IChannelImporterConverter) iter.next();
				implementor.registerConverter(m_converter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Records a failure for one site or channel, using the object's string form inside the
	 * localized message.
	 */
	private void addFailedReports(BaseChannel _siteOrChnl, Throwable _throwable) {
		m_reports.addFailedReport(CMyString.format(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label43", "导入[{0}]失败!"),
				new Object[] { _siteOrChnl }), _throwable);
	}

	/**
	 * Saves run as the user in the current context; only the site-name check uses the system user.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	public String getNewSiteName() {
		return m_sNewSiteName;
	}

	public void setNewSiteName(String newSiteName) {
		m_sNewSiteName = newSiteName;
	} 
}
