/*
 * Imports sites or channels from exported XML into the content store, taken either from one XML
 * file or from a zip that holds XML files and template appendix files, and returns a Reports
 * object of successes, warnings and failures. importFromFile checks the path, resets the report
 * and converts each XML file into XmlObject trees through the converter set up in the constructor.
 * Each top-level node is saved as a new site or channel, followed by its publish settings, its
 * templates and appendices (only for sites taken from a zip), template arguments, child channels,
 * template usages, publish status settings and content extension fields. Old XML ids are mapped to
 * new ids in m_siteOrChnlIds and m_templateIds so that related records point at the new rows.
 * These maps and other fields persist across calls on the same instance.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChannelImporter {

	/**
	 * Creator and creation-time properties are removed from every imported record before it is
	 * saved, so the exported values are not carried into the new rows.
	 */
	private static final String PROPERTY_CRUSER = "CRUSER";
	private static final String PROPERTY_CRTIME = "CRTIME";

	private static final String FILEEXT_ZIP = "zip";
	private static final String FILEEXT_XML = "xml";
	private static final char CHAR_S = 'S';

	/**
	 * Child element tags read with XmlObject.getChild; they must match the element names written
	 * into the exported XML.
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

	private ChannelMgr m_channelMgr = null;

	private XmlToObjConverter m_converter = null;

	private Reports m_reports;

	/**
	 * Key is "wcmType:oldXmlId" as built by makeSiteOrChnlIdMapKey, value is the new Integer id.
	 * Entries are added as each site or channel is saved and read by importTemplateInfo; the map
	 * is never cleared, so entries from earlier imports on this instance remain.
	 */
	private final Map m_siteOrChnlIds = new HashMap();

	/**
	 * Old template id string to new Integer id. Assigned only when a site is imported from a zip
	 * and left null otherwise. A null or empty map switches importTemplateArgs and
	 * importTempEmployInfo to keeping the template ids found in the XML.
	 */
	private Map m_templateIds = null;

	/**
	 * Reset to true before each top-level object. changeDataPathIfNecessary clears it after its
	 * first rename, so later publish configs in the same top-level import keep their data paths.
	 */
	private boolean m_bCheckDataPathNecessary = true;

	/**
	 * Optional override for an imported site's name; it also becomes the description unless
	 * m_sNewSiteDesc is set. Read by changeNameIfNescessary, so it must be set before
	 * importFromFile.
	 */
	private String m_sNewSiteName = null;
	
	private String m_sNewSiteDesc = null;

	public String getNewSiteDesc() {
		return m_sNewSiteDesc;
	}

	public void setNewSiteDesc(String siteDesc) {
		m_sNewSiteDesc = siteDesc;
	}

	/**
	 * Old channel id string to a list of old template id strings, for templates whose channel had
	 * not been saved when the template was imported. processTemplateFolderIfNeed removes the entry
	 * when that channel is saved.
	 */
	private Map m_hTemplateInChannelMap = new HashMap();

	/**
	 * Builds the XML converter and registers tag-to-class mappings before any import, because
	 * convertXmlFile depends on them to create the persistent objects.
	 */
	public ChannelImporter() {
		m_converter = new XmlToObjConverter(1);
		m_channelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");

		registerConverter();
	}

	/**
	 * Public entry point. A blank path or an extension other than xml or zip throws before any
	 * work, and each call replaces m_reports. The extension check ignores case, so "site.ZIP"
	 * takes the zip branch. A null fileRootPath is passed on unchanged.
	 */
	public Reports importFromFile(String filePath, String fileRootPath,
			BaseChannel upperChn) throws WCMException {

		assertNotEmptyString(filePath);

		String sFileExt = CMyFile.extractFileExt(filePath);

		assertUnSupportFile(sFileExt);

		String sFullName = getFullName(filePath);
		if (fileRootPath != null) {
			fileRootPath = getFullName(fileRootPath);
		}

		m_reports = new Reports("");

		if (FILEEXT_XML.equalsIgnoreCase(sFileExt)) {
			return importFromXml(sFullName, fileRootPath, upperChn);
		} else {
			return importFromZip(sFullName, fileRootPath, upperChn);
		}
	}

	/**
	 * Unpacks into a new directory beside the zip, named "unzip" plus the current time in
	 * milliseconds. Every filtered XML file is converted and imported in turn, and the appendix
	 * files are looked up under the same directory. The directory is deleted after the last file.
	 */
	private Reports importFromZip(String zipPath, String rootPath,
			BaseChannel upperChn) throws WCMException {

		String sUnzipDir = CMyFile.extractFilePath(zipPath) + "unzip"
				+ System.currentTimeMillis();

		// Paths are later built by plain concatenation (unzipDir + file name), so the directory
		// name must end with a separator.
		sUnzipDir = CMyString.setStrEndWith(sUnzipDir, File.separatorChar);

		CMyUnZipFile unzipFile = new CMyUnZipFile(zipPath, sUnzipDir);

		unzipFile.addFileExtFilters(FILEEXT_XML);

		try {
			unzipFile.doUnZipAnd();
		} catch (CMyException e) {
			String msg = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label1", "解压缩文件失败!");
			s_logger.error("failed to unzip the file!", e);
			throw new WCMException(200, msg, e);
		}
		List files = unzipFile.getFilteredFiles();

		// A null list aborts the import. An empty list imports nothing and leaves no result ids in
		// the report.
		if (files == null) {
			throw new WCMException(
					10,
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label2", "导入的zip包中没有有效的描述站点/栏目信息的xml文件!"));
		}

		XmlObject[] objs = null;
		for (int i = 0; i < files.size(); i++) {

			objs = convertXmlFile((String) files.get(i), rootPath);
			importSitesOrChnls(objs, upperChn, sUnzipDir);
		}

		CMyFile.deleteDir(sUnzipDir);

		m_reports.setTitle(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label3", "从Zip文件中导入站点/栏目"));

		return m_reports;
	}

	/**
	 * ids runs parallel to objs; an object that fails keeps the default 0 in its slot.
	 */
	private void importSitesOrChnls(XmlObject[] objs, BaseChannel upperChn,
			String unzipDir) throws WCMException {

		BaseChannel resultChn = null;

		int[] ids = new int[objs.length];

		for (int i = 0; i < objs.length; i++) {

			// Reset for each top-level object so that the first clashing data path of this object
			// is renamed.
			m_bCheckDataPathNecessary = true;
			resultChn = importSiteOrChnlInfo(objs[i], upperChn, unzipDir);

			if (resultChn != null) {
				ids[i] = resultChn.getId();
			}
		}

		m_reports.setResultIds(ids);
	}

	/**
	 * Imports one top-level site or channel. Problems before or during its own save go into a
	 * failed report and return null. After the save, failures in sub-imports only add warnings and
	 * the object still counts as imported. The order matters: the object must be saved and its id
	 * mapped before templates and child channels look that id up.
	 */
	private BaseChannel importSiteOrChnlInfo(XmlObject obj,
			BaseChannel upperChn, String unzipDir) throws WCMException {

		BaseObj currObj = obj.getCurrentObj();

		if (currObj == null || !(currObj instanceof BaseChannel)) {

			throw new WCMException(
					1100,
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label4", "导入的数据不正确,xml文件不是一个有效的站点/栏目描述文件!"));
		}

		BaseChannel normChn = (BaseChannel) currObj;
		boolean bSite = normChn.isSite();

		// A site may only be imported without a parent, and a channel only with one; any other
		// combination is reported as failed.
		if (isUnSupportImportMode(bSite, upperChn)) {

			String sInfo = bSite ? I18NMessage.get(ChannelImporter.class, "ChannelImporter.label5", "无法将站点导入到站点或者栏目底下!")
					: I18NMessage.get(ChannelImporter.class, "ChannelImporter.label6", "无法将栏目导入成站点,必须指定父节点(栏目/站点)!");
			addFailedReports(normChn, new WCMException(
					10, sInfo));

			return null;
		}

		if (!bSite) {
			WebSite site = upperChn.getSite();
			// A channel whose type is not 0 is rejected when the target site's SiteType is 1 or 2.
			if (isExcludeSiteType(site.getPropertyAsInt("SiteType", 0))
					&& !isNormChannel(((Channel) normChn))) {
				String sInfo = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label7", "非文字库站点[")
						+ site.getName() + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label8", "]不支持[")
						+ ((Channel) normChn).getTypeDesc() + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label9", "]类型的栏目！");
				addFailedReports(normChn, new WCMDatainvalidException(sInfo));

				return null;
			}
		}

		try {
			// setNextId must run before renaming, because changeSiteName and changeChnlName start
			// their numeric suffix at getId().
			normChn.setNextId();

			changeNameIfNescessary(bSite, normChn, upperChn);
		} catch (Throwable e) {

			addFailedReports(normChn, e);
			return null;
		}

		if (!bSite) {
			try {
				((Channel) normChn).setParent(upperChn);
				((Channel) normChn).setSite(upperChn.getSite());
				((Channel) normChn).setOrder(1);
			} catch (Throwable e) {

				addFailedReports(normChn, e);
				return null;
			}
		} else {
			((WebSite) normChn).setOrder(1);
		}

		try {

			// The XML id, read under SITEID or CHANNELID, becomes the key in m_siteOrChnlIds and
			// is passed to createRelatedEmployes.
			String tempId = normChn
					.getPropertyAsString(bSite ? "SITEID"
							: "CHANNELID");

			normChn.removeProperty(PROPERTY_CRTIME);
			normChn.removeProperty(PROPERTY_CRUSER);

			m_channelMgr.save(normChn);

			m_siteOrChnlIds.put(makeSiteOrChnlIdMapKey(tempId,
					normChn.getWCMType()), new Integer(normChn.getId()));

			ChannelServiceProviderHelper.createRelatedEmployes(tempId, normChn);
		} catch (Throwable e) {

			// Errors whose message contains the localized label10 text are reported as a new Error
			// that carries only that message, without the original cause.
			if (e instanceof Error
					&& e.getMessage().indexOf(
							I18NMessage.get(ChannelImporter.class, "ChannelImporter.label10", "注册码")) >= 0) {
				addFailedReports(normChn, new Error(e.getMessage()));
			} else {
				addFailedReports(normChn, e);
			}

			return null;
		}

		// Imported right after the save, while m_bCheckDataPathNecessary is still true for this
		// object.
		importFolderPubConfs(obj.getChild(TAG_FOLDERPUBCONFS),
				(IPublishFolder) PublishElementFactory.makeElementFrom(normChn));

		PorterUtil.doImports(normChn, obj, null);

		Map templApdIds = null;
		// Appendices and templates are imported only for a site taken from a zip. m_templateIds is
		// not reset on the other paths, so a channel imported after a site on the same instance
		// uses that site's map.
		if (bSite && unzipDir != null) {
			templApdIds = importTempAppendixs(obj.getChild(TAG_TEMPAPDS),
					unzipDir, normChn.getSiteId());

			m_templateIds = importTemplates(templApdIds,
					obj.getChild(TAG_TEMPLATES), normChn.getId());
		}

		importTemplateArgs(normChn, obj.getChild(TAG_TEMPLATEARGS));
		try {

			// For a site, its children hang under the site itself; for a channel, under its site.
			// This value is used for renaming and for setting the site of every descendant.
			BaseChannel upperChn2 = bSite ? normChn : normChn.getSite();

			importChildChannels(obj.getChild(TAG_CHILDCHANNELS), normChn,
					upperChn2);
		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label11", "导入子栏目失败"), e);
			m_reports.addWarnedReport(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label12", "导入") + normChn + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label13", "的子栏目失败!"), e);
		}

		// Template usages run after the child channels are saved, so the descendants' usages
		// (importChildChannelsTempEmploys) can be resolved against the finished template map.
		importTempEmploys(obj.getChild(TAG_TEMPEMPLOYS), normChn.getId(),
				m_templateIds);

		importChildChannelsTempEmploys(obj.getChild(TAG_CHILDCHANNELS),
				m_templateIds);

		importPubStatusConfs(obj.getChild(TAG_WCMPUBSTATUSCONFS),
				normChn.getWCMType(), normChn.getId());

		importContExtFields(obj.getChild(TAG_CONTEXTFIELDS), normChn);

		m_reports.addSucessedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label14", "成功导入[") + normChn + "].");

		return normChn;
	}

	/**
	 * Returns true only for site types 1 and 2; the default 0 used when the property is missing
	 * returns false.
	 */
	private boolean isExcludeSiteType(int siteType) {
		int[] types = { 1, 2 };

		for (int i = 0; i < types.length; i++) {
			if (siteType == types[i]) {
				return true;
			}
		}

		return false;
	}

	private boolean isNormChannel(Channel chn) {
		return chn.getType() == 0;
	}

	/**
	 * A wcmType of 7 with id "12" gives "7:12", so a site and a channel that share an XML id get
	 * different keys.
	 */
	private String makeSiteOrChnlIdMapKey(String id, int wcmType) {
		return wcmType + ":" + id;
	}

	/**
	 * Returns true for a site with a parent or a channel without one; those are the two modes
	 * importSiteOrChnlInfo refuses.
	 */
	private boolean isUnSupportImportMode(boolean bSite, BaseChannel upperChn) {
		if (bSite) {
			return upperChn != null;
		} else {
			return upperChn == null;
		}
	}

	/**
	 * Returns a map from old appendix id to new Integer id. If the appendix directory cannot be
	 * resolved, it warns and returns an empty map; templates are still imported, but each appendix
	 * relation then fails and adds a warning.
	 */
	private Map importTempAppendixs(XmlObject[] objs, String unzipDir,
			int imprtSiteId) {

		Map ret = new HashMap(objs.length);
		String tmplAppdPath = "";

		try {

			tmplAppdPath = FilesMan.getFilesMan().getTemplateAppendixPath(
					WebSite.OBJ_TYPE, imprtSiteId, 0, true);
		} catch (Throwable e) {

			s_logger.debug("failed to get the template appendix directory!", e);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label15", "获取模板附件的文件目录失败！"), e);

			return ret;
		}

		for (int i = 0; i < objs.length; i++) {
			importTempApdInfo(ret, objs[i], unzipDir, tmplAppdPath, imprtSiteId);
		}

		return ret;
	}

	/**
	 * Rehomes one appendix to the new site and saves it, then copies its file from the unzip
	 * directory. A file name that resolves outside either directory, such as "../x", is rejected
	 * before the save, so no record or mapping is created for it. Any failure becomes a warning.
	 */
	private void importTempApdInfo(Map ret, XmlObject obj, String unzipDir,
			String tmplAppdPath, int imprtSiteId) {

		TempAppendix tmplApd = null;

		try {

			tmplApd = (TempAppendix) obj.getCurrentObj();
			String oldId = tmplApd
					.getPropertyAsString("TEMPAPPENDIXID");

			tmplApd.setRoot(WebSite.OBJ_TYPE, imprtSiteId);

			tmplApd.removeProperty(PROPERTY_CRTIME);

			tmplApd.setFlag(0);

			String sApdFile = tmplApd.getFile();
			String sSourcePath = unzipDir + sApdFile;
			String sTargetPath = tmplAppdPath + sApdFile;
			if (!isPathInDir(unzipDir, sSourcePath)
					|| !isPathInDir(tmplAppdPath, sTargetPath)) {
				throw new WCMDatainvalidException(
						"invalid template appendix file [" + sApdFile + "]");
			}

			tmplApd.save(getLoginUser());

			// The mapping is added only after a successful save, so a failed appendix leaves no
			// entry and its relations later produce warnings.
			ret.put(oldId, new Integer(tmplApd.getId()));

			processApdFile(sSourcePath, sTargetPath);

		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label16", "导入模板附件失败"), e);
			String info = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label17", "导入模板附件失败:");
			m_reports.addWarnedReport(info + tmplApd, e);
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
	 * appended so that base "/a/b" does not match "/a/bc/f"; "/a/b/f" does match.
	 */
	private static boolean isPathInDir(String baseDir, String path)
			throws IOException {
		String sBase = new File(baseDir).getCanonicalPath();
		String sTarget = new File(path).getCanonicalPath();
		if (!sBase.endsWith(File.separator)) {
			sBase += File.separator;
		}
		return sTarget.startsWith(sBase);
	}

	/**
	 * An existing target file is kept and not overwritten. A missing source only adds a warning.
	 * Copy errors are logged and reported, never thrown.
	 */
	private void processApdFile(String sourcePath, String targetPath) {

		try {
			if (CMyFile.fileExists(targetPath)) {
				return;
			}

			if (CMyFile.fileExists(sourcePath)) {
				CMyFile.copyFile(sourcePath, targetPath);

				return;
			} else {

				String fileName = CMyFile.extractFileName(sourcePath);

				s_logger.warn("missing template appendix file[" + fileName
						+ "]!");
				m_reports.addWarnedReport(CMyString.format(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label18", "缺少模板附件[{0}]"),
						new String[] { fileName }), null);
			}

		} catch (Throwable e) {
			s_logger.debug("failed to copy a template appendix file", e);
			m_reports.addWarnedReport(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label19", "拷贝模板附件对应的文件[") + sourcePath
							+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label20", "]失败"), e);

			return;
		}
	}

	/**
	 * Each template is imported into the returned local map, which shadows the field; the caller
	 * assigns it to m_templateIds. Parse notifications are sent only after every template has been
	 * saved.
	 */
	private Map importTemplates(Map m_templateApdIds, XmlObject[] objs,
			int iSiteId) {

		Map m_templateIds = new HashMap(objs.length);

		for (int i = 0; i < objs.length; i++) {
			importTemplateInfo(m_templateIds, objs[i], m_templateApdIds, iSiteId);
		}

		parseImportedTemplates(m_templateIds.values());

		return m_templateIds;
	}

	/**
	 * Looks up each new id again. Ids that fail to load or return null are skipped silently.
	 */
	private void parseImportedTemplates(Collection templateIds) {
		TemplateParseMgr parseMgr = (TemplateParseMgr) DreamFactory
				.createObjectById("TemplateParseMgr");

		Integer[] ids = new Integer[templateIds.size()];
		templateIds.toArray(ids);
		Template template = null;

		for (int i = 0; i < ids.length; i++) {
			try {
				template = Template.findById(ids[i]);
			} catch (WCMException wcme) {
				continue;
			}
			if (template != null) {
				parseMgr.notifyTemplateAdded(template);
			}
		}
	}

	/**
	 * If the template's folder (site or channel) has already been imported, the template moves to
	 * that new folder. Otherwise it is placed on the site and, for a channel folder, recorded for
	 * a later move. Example: TEMPID "30" in channel "8", which is not yet saved, goes onto the
	 * site and leaves {"8": ["30"]} in m_hTemplateInChannelMap. processTemplateFolderIfNeed moves
	 * it once channel 8 is saved.
	 */
	private void importTemplateInfo(Map m_templateIds, XmlObject obj,
			Map m_templateApdIds, int sitePubId) {

		Template tmpl = null;
		try {

			tmpl = (Template) obj.getCurrentObj();

			int fromType = tmpl
					.getFolderType();
			String folderId = String.valueOf(tmpl.getFolderId());
			Integer mapped = (Integer) m_siteOrChnlIds
					.get(makeSiteOrChnlIdMapKey(folderId, fromType));

			String tmpId = tmpl.getPropertyAsString("TEMPID");

			int newFolderId;
			if (mapped != null) {
				newFolderId = mapped.intValue();
			} else {
				// remember channel templates so they can be moved once the channel is imported
				if (fromType == Channel.OBJ_TYPE) {
					List l = (List) m_hTemplateInChannelMap.get(folderId);
					if (null == l) {
						l = new ArrayList();
						m_hTemplateInChannelMap.put(folderId, l);
					}
					l.add(tmpId);
				}
				newFolderId = sitePubId;
				fromType = WebSite.OBJ_TYPE;
			}
			tmpl.setFolder(fromType, newFolderId, WebSite.OBJ_TYPE, sitePubId);

			tmpl.removeProperty(PROPERTY_CRTIME);
			tmpl.removeProperty(PROPERTY_CRUSER);

			// The parsed flag is cleared and appendices are marked modified, so the imported
			// template is not treated as already parsed.
			tmpl.setParsed(false);

			tmpl.setApdModified(true);

			// Runs before the save so that the stored text already has its src paths rewritten.
			processContent(tmpl);

			tmpl.save(getLoginUser());

			int newId = tmpl.getId();



			// The key is the TEMPID string; lookups elsewhere use String.valueOf of an int id, so
			// both forms must match.
			m_templateIds.put(tmpId, new Integer(newId));

			importTempApdRels(obj.getChild(TAG_TEMPAPDRELS), newId,
					m_templateApdIds);

		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label21", "导入模板失败"), e);
			String info = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label22", "导入模板失败:");
			m_reports.addWarnedReport(info + tmpl, e);
		}
	}

	/**
	 * For each configured tag and attribute pair, up to the length of the shorter array, finds
	 * every element with a non-empty attribute value and drops its OLDID. If the element had a
	 * RELATED attribute, the value is cut down to its last "/" segment: src="images/a/logo.gif"
	 * becomes src="logo.gif". Each pass scans the output of the previous pass.
	 */
	private void processContent(Template tmpl) throws WCMException {

		String sContent = tmpl.getText();
		String[] specArr = PublishServerConfigMapper.getTemplateTagsHavingSrc();
		String[] propArr = PublishServerConfigMapper.getTemplateTagSrcAttributeNames();

		int nLen = specArr.length > propArr.length ? propArr.length
				: specArr.length;

		for (int i = 0; i < nLen; i++) {

			String targetName = specArr[i];
			String attributeName = propArr[i];

			HtmlElement ele = null;
			HtmlElementFinder f = new HtmlElementFinder(sContent);
			while ((ele = f.findNextElement(targetName, true)) != null) {

				String path = ele.getAttributeValue(attributeName);

				if (!CMyString.isEmpty(path)) {

					ele.removeAttribute("OLDID");

					if (ele.removeAttribute("RELATED")) {

						ele.setAttribute(attributeName, CMyFile.extractFileName(
								path, "/"));
					}
				}

				// Every element found is handed back with putElement, whether or not it was
				// edited.
				f.putElement(ele);
			}

			sContent = f.getContent();
		}

		tmpl.setText(sContent);
	}

	/**
	 * All relations under a template are bound to that template's new id.
	 */
	private void importTempApdRels(XmlObject[] objs, int tmpId, Map tmpApdMap) {

		for (int i = 0; i < objs.length; i++) {
			importTempApdRelInfo(objs[i], tmpId, tmpApdMap);
		}
	}

	private void importTempApdRelInfo(XmlObject obj, int tmpID, Map tmpApdMap) {
		TempApdRel rel = null;

		try {

			rel = (TempApdRel) obj.getCurrentObj();

			rel.setTemplateId(tmpID);

			// If an appendix id has no mapping, get returns null and unboxing throws. The
			// exception is caught below, so that relation is skipped with a warning.
			int newId = ((Integer) tmpApdMap.get(String.valueOf(rel
					.getTempAppendixId()))).intValue();
			rel.setTempAppendixId(newId);

			rel.removeProperty(PROPERTY_CRTIME);

			rel.save();
		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label23", "导入模板与附件的关联关系失败"), e);
			m_reports.addWarnedReport(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label24", "导入模板[") + tmpID
							+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label25", "]与附件的关联关系失败!"), e);
		}
	}

	private void importTempEmploys(XmlObject[] objs, int employer,
			Map templIds) {

		for (int i = 0; i < objs.length; i++) {
			importTempEmployInfo(objs[i], employer, templIds);
		}
	}

	/**
	 * Has two modes. With a template map, the template id is replaced by its mapped id, and a
	 * missing mapping throws and becomes a warning. Without a map, the XML template id is kept,
	 * and the usage is saved only if that template exists, is accessible from the employer folder
	 * and has the usage's template type; otherwise it is dropped silently.
	 */
	private void importTempEmployInfo(XmlObject obj, int employer,
			Map templIds) {

		TemplateEmploy emp = null;

		try {
			emp = (TemplateEmploy) obj.getCurrentObj();

			int employerType = emp.getEmployerType();
			emp.setEmployer(employerType, employer);

			int templateId = emp.getTemplateId();
			int templateType = emp.getTemplateType();
			if (templIds != null) {
				emp.setTemplate(templateType, ((Integer) templIds
						.get(String.valueOf(templateId))).intValue());
			} else {

				Template tmpl = emp.getTemplate();

				if (tmpl == null
						|| !tmpl.isAccessibleFrom((IPublishFolder) PublishElementFactory
								.lookupElement(employerType, employer))
						|| tmpl.getType() != emp.getTemplateType()) {
					return;
				}
			}

			emp.save(getLoginUser());
		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label26", "导入模板关系失败"), e);
			m_reports.addWarnedReport(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label27", "导入模板关系失败!"), e);
		}

	}

	private void importFolderPubConfs(XmlObject[] objs, IPublishFolder emp) {

		for (int i = 0; i < objs.length; i++) {
			importFolderPubConfInfo(objs[i], emp);
		}
	}

	/**
	 * Moves one publish config onto the new folder and may rename its data path before saving.
	 * Failures become warnings.
	 */
	private void importFolderPubConfInfo(XmlObject obj, IPublishFolder emp) {

		FolderPublishConfig pubConf = null;

		try {

			pubConf = (FolderPublishConfig) obj.getCurrentObj();

			pubConf.setFolder(emp.getType(), emp.getId());

			pubConf.removeProperty(PROPERTY_CRTIME);

			changeDataPathIfNecessary(pubConf, emp);

			pubConf.save(getLoginUser());
		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label28", "导入发布属性失败"), e);
			m_reports.addWarnedReport(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label29", "导入[") + pubConf
							+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label20", "]失败"), e);
		}
	}

	/**
	 * Renames a clashing data path. Every "_digits" run is stripped anywhere in the name, so
	 * "news_2_5" becomes "news". Then "news", "news_<id>", "news_<id+1>" and so on are tried,
	 * where id is the folder id, until one is free. Only a rename clears the flag; a path that
	 * does not clash leaves it set.
	 */
	private void changeDataPathIfNecessary(FolderPublishConfig pubConf,
			IPublishFolder emp) throws Throwable {

		if (!m_bCheckDataPathNecessary) {
			return;
		}

		String dataPath = pubConf.getDataPath();

		if (!existsDataPath(emp, dataPath)) {
			return;
		}

		String noSputName = dataPath.replaceAll("(_\\d+)+", "");

		String newName = noSputName;

		int count = emp.getId();

		while (existsDataPath(emp, newName)) {
			newName = noSputName + "_" + count++;
		}

		pubConf.setDataPath(newName);

		m_bCheckDataPathNecessary = false;
	}

	/**
	 * For a site folder, searches all configs with the same DataPath and FolderType 103. For a
	 * channel, searches configs whose folder is a channel with the same ParentId, where a parent
	 * that is a site maps to 0. The data path is escaped with filterForSQL, and one row is enough
	 * to answer.
	 */
	private boolean existsDataPath(IPublishFolder emp, String dataPath)
			throws WCMException {

		String sExp = "DataPath='" + CMyString.filterForSQL(dataPath)
				+ "' AND ";

		if (WebSite.OBJ_TYPE == emp.getType()) {

			sExp += " FolderType=103";
		} else {

			IPublishFolder parent = emp.getParent();
			int iParentId = 0;
			if (WebSite.OBJ_TYPE != parent.getType()) {
				iParentId = parent.getId();
			}

			sExp += " EXISTS(SELECT WCMChannel.ChannelId from WCMChannel where ParentId="
					+ iParentId
					+ " AND WCMChannel.ChannelId=WCMFolderPublishConfig.FolderId)";
		}

		WCMFilter filter = new WCMFilter("WCMFOLDERPUBLISHCONFIG", sExp, "");

		filter.setMaxRowNumber(1);
		FolderPublishConfigs pubConfs = new FolderPublishConfigs(
				getLoginUser());
		pubConfs.open(filter);

		return !pubConfs.isEmpty();
	}

	private void importPubStatusConfs(XmlObject[] objs, int wcmType, int id) {

		for (int i = 0; i < objs.length; i++) {
			importPubStatusConfInfo(objs[i], wcmType, id);
		}
	}

	/**
	 * Rebinds one publish status config to the new folder type and id before saving; failures
	 * become warnings.
	 */
	private void importPubStatusConfInfo(XmlObject obj, int wcmType, int id) {

		WCMPubStatusConfig pubStatusConf = null;

		try {

			pubStatusConf = (WCMPubStatusConfig) obj.getCurrentObj();

			pubStatusConf.setFolderType(wcmType, id);

			pubStatusConf.removeProperty(PROPERTY_CRTIME);

			pubStatusConf.save(getLoginUser());
		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label30", "导入发布状态设置失败"), e);
			m_reports.addWarnedReport(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label31", "导入发布状态设置[") + pubStatusConf
							+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label20", "]失败"), e);
		}
	}

	private void importChildChannels(XmlObject[] objs, BaseChannel upperChn,
			BaseChannel parentSite) {

		for (int i = 0; i < objs.length; i++) {
			importChildChnlInfo(objs[i], upperChn, parentSite);
		}
	}

	/**
	 * Imports one child channel and then its subtree. Steps: attach to the parent, check the site
	 * type, set the site, take a new id, rename on clash, save, move any parked templates, record
	 * the id mapping, import the channel's settings, then recurse. Any throw skips the rest of
	 * this channel and all its descendants with a warning.
	 */
	private void importChildChnlInfo(XmlObject obj, BaseChannel upperChn,
			BaseChannel parentSite) {

		Channel channel = null;
		try {
			channel = (Channel) obj.getCurrentObj();

			String oldId = channel
					.getPropertyAsString("CHANNELID");

			channel.setParent(upperChn);

			WebSite site = upperChn.getSite();
			if (isExcludeSiteType(site.getPropertyAsInt("SiteType", 0))
					&& !isNormChannel(channel)) {
				String sInfo = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label7", "非文字库站点[")
						+ site.getName() + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label8", "]不支持[")
						+ channel.getTypeDesc() + I18NMessage.get(ChannelImporter.class, "ChannelImporter.label9", "]类型的栏目！");
				String info = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label42", "导入子对象[{0}]失败！");
				m_reports.addWarnedReport(CMyString.format(info,
						new String[] { channel.toString() }),
						new WCMDatainvalidException(sInfo));
				return;
			}

			// parentSite is the site in both calling paths; the check keeps setSite from receiving
			// a channel id.
			if (parentSite != null && parentSite.isSite()) {
				channel.setSite(parentSite.getId());
			}

			channel.setNextId();

			changeNameIfNescessary(false, channel, parentSite);

			channel.removeProperty(PROPERTY_CRTIME);
			channel.removeProperty(PROPERTY_CRUSER);

			m_channelMgr.save(channel);
			// Must follow the save, because parked templates are moved to the new channel id.
			processTemplateFolderIfNeed(oldId, channel.getId());

			m_siteOrChnlIds.put(makeSiteOrChnlIdMapKey(oldId,
					Channel.OBJ_TYPE), new Integer(channel.getId()));

			importFolderPubConfs(obj.getChild(TAG_FOLDERPUBCONFS),
					(IPublishFolder) PublishElementFactory
							.makeElementFrom(channel));

			importPubStatusConfs(obj.getChild(TAG_WCMPUBSTATUSCONFS),
					channel.getWCMType(), channel.getId());

			importContExtFields(obj.getChild(TAG_CONTEXTFIELDS), channel);

			importTemplateArgs(channel, obj.getChild(TAG_TEMPLATEARGS));

			// Descendants receive the same parentSite, so every level is renamed and assigned
			// against the site.
			importChildChannels(obj.getChild(TAG_CHILDCHANNELS), channel,
					parentSite);

			ChannelServiceProviderHelper.createRelatedEmployes(oldId, channel);

			PorterUtil.doImports(channel, obj, null);
		} catch (Throwable e) {

			s_logger.debug(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label33", "导入子对象失败"), e);
			String info = I18NMessage.get(ChannelImporter.class, "ChannelImporter.label42", "导入子对象[{0}]失败！");
			m_reports.addWarnedReport(CMyString.format(info,
					new String[] { channel.toString() }), e);
		}
	}

	/**
	 * Removing the entry ensures a channel's parked templates are moved only once. Template ids
	 * with no new mapping are skipped, and save errors are ignored.
	 */
	private void processTemplateFolderIfNeed(String channelId,
			int newChannelId) {

		if (m_templateIds == null || m_templateIds.isEmpty()) {
			return;
		}

		List list = (List) m_hTemplateInChannelMap.remove(channelId);
		if (list == null || list.isEmpty()) {
			return;
		}
		User loginUser = getLoginUser();
		int nCount = list.size();
		String tmpId = null;
		Integer newId = null;
		for (int i = 0; i < nCount; i++) {
			tmpId = (String) list.get(i);
			newId = (Integer) m_templateIds.get(tmpId);
			if (newId == null) {
				continue;
			}
			try {
				Template template = Template.findByKey(newId);
				template.setFolder(Channel.OBJ_TYPE,
						newChannelId);
				template.save(loginUser);
			} catch (WCMException e) {
			}
		}

	}

	/**
	 * With no template map, the XML template id is kept and the argument is saved only if that
	 * template exists and is accessible from this channel's publish folder; employer stays null if
	 * it cannot be built. With a map, the argument is remapped, and arguments with no mapped
	 * template are dropped. Failures are logged only when debug is enabled.
	 */
	private void importTemplateArgs(BaseChannel channel, XmlObject[] objs) {
		if (objs == null || objs.length == 0) {
			return;
		}
		TemplateArgument arg = null;
		boolean bSiteRelation = m_templateIds == null
				|| m_templateIds.isEmpty();

		IPublishFolder employer = null;
		int employerType = channel.getWCMType();
		int employerId = channel.getId();
		if (bSiteRelation)
			try {
				employer = (IPublishFolder) PublishElementFactory
						.makeElementFrom(channel);
			} catch (Exception e) {
			}

		int length = objs.length;
		for (int i = 0; i < length; i++) {
			try {
				arg = (TemplateArgument) objs[i].getCurrentObj();
				arg.setEmployer(employerType, employerId);
				int oldTemplateId = arg.getTemplateId();
				if (bSiteRelation) {
					Template tmpl = Template.findById(oldTemplateId);
					if (tmpl == null || !tmpl.isAccessibleFrom(employer)) {
						continue;
					}
					arg.save();
					continue;
				}

				Integer templateId = (Integer) m_templateIds
						.get(String.valueOf(oldTemplateId));
				if (templateId != null) {
					arg.setTemplateId(templateId.intValue());
					arg.save();
				}
			} catch (Throwable e) {
				if (s_logger.isDebugEnabled()) {
					s_logger.error("Failed to import template arguments.", e);
				}
			}
		}

	}

	/**
	 * For sites, the override name replaces both name and description, and the override
	 * description then wins. Both are followed by the clash check. Channels are only checked for a
	 * clash within their site.
	 */
	private void changeNameIfNescessary(boolean bSite, BaseChannel normChn,
			BaseChannel upperChn) throws Throwable {
		if (bSite) {
			if (!CMyString.isEmpty(m_sNewSiteName)) {
				((WebSite) normChn).setName(m_sNewSiteName);
				((WebSite) normChn).setDesc(m_sNewSiteName);
			}
			if (!CMyString.isEmpty(m_sNewSiteDesc)) {
				((WebSite) normChn).setDesc(m_sNewSiteDesc);
			}
			changeSiteName(normChn);
		} else {
			changeChnlName(normChn, upperChn);
		}
	}

	/**
	 * Example: "Portal_2" already exists and the new id is 57. It is stripped to "Portal"; if
	 * "Portal" is taken, "Portal_57", "Portal_58" and so on are tried.
	 */
	private void changeSiteName(BaseChannel site) throws Throwable {
		String name = site.getName();

		if (!existsSiteName(name)) {
			return;
		}

		String noSputName = name.replaceAll("(_\\d+)+", "");

		String newName = noSputName;

		int count = site.getId();

		while (existsSiteName(newName)) {
			newName = noSputName + "_" + count++;
		}

		site.setName(newName);
	}

	/**
	 * Queries as User.getSystem() rather than the login user; one matching row is enough.
	 */
	private boolean existsSiteName(String name) throws Throwable {
		WCMFilter filter = new WCMFilter("", "SiteName='"
				+ CMyString.filterForSQL(name) + "'", "");
		filter.setMaxRowNumber(1);

		WebSites sites = WebSites.openWCMObjs(User.getSystem(), filter);
		return !sites.isEmpty();
	}

	/**
	 * Uses the same strip-and-suffix scheme as changeSiteName, starting at the channel's new id.
	 */
	private void changeChnlName(BaseChannel chnl, BaseChannel upperChn)
			throws Throwable {
		String name = chnl.getName();

		if (!existsChnlName(name, upperChn)) {
			return;
		}

		String noSputName = name.replaceAll("(_\\d+)+", "");

		String newName = noSputName;

		int count = chnl.getId();

		while (existsChnlName(newName, upperChn)) {
			newName = noSputName + "_" + count++;
		}

		chnl.setName(newName);
	}

	/**
	 * Looks up the name within the whole site of upperChn, not only among siblings.
	 */
	private boolean existsChnlName(String name, BaseChannel upperChn) {
		Channel chnl = Channel.findByName(upperChn.getSiteId(), name);
		return chnl != null;
	}

	private void importContExtFields(XmlObject[] objs, BaseChannel channel) {

		for (int i = 0; i < objs.length; i++) {
			importContExtFieldInfo(objs[i], channel);
		}
	}

	/**
	 * Imports or reuses the first EXTFIELDS child and links it through EXTFIELDID, then binds the
	 * record to the channel. If that child is missing, the [0] index throws, and the catch turns
	 * it into a warning.
	 */
	private void importContExtFieldInfo(XmlObject obj, BaseChannel channel) {

		ContentExtField retExtField = null;

		try {

			ExtendedField extField = importExtFieldInfo(obj
					.getChild(TAG_EXTFIELDS)[0]);
			retExtField = (ContentExtField) obj.getCurrentObj();

			if (extField != null) {
				retExtField.setProperty("EXTFIELDID", extField.getId());
			}

			retExtField.setObjId(channel.getId());
			retExtField.setObjType(channel.getWCMType());

			retExtField.save(getLoginUser());
		} catch (Throwable e) {
			m_reports.addWarnedReport(
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label29", "导入[") + channel
							+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label35", "]的") + "["
							+ retExtField
							+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label34", "]失败!"), e);
		}
	}

	/**
	 * If a field with the same name and table exists and equals the imported one, the existing
	 * field is reused without saving. If it differs, the imported field is renamed and saved as a
	 * new field.
	 */
	private ExtendedField importExtFieldInfo(XmlObject obj)
			throws WCMException {

		ExtendedField extField = (ExtendedField) obj.getCurrentObj();

		ExtendedField existedField = findExtFieldByName(extField.getName(),
				extField.getTableName());

		if (existedField != null) {

			if (existedField.equals(extField)) {
				return existedField;
			} else {

				changeExtFieldNameIfNecessary(extField);
			}
		}

		extField.save(getLoginUser());

		return extField;
	}

	/**
	 * Appends "0" on each pass while the name is taken: "price" becomes "price0", then "price00",
	 * and so on.
	 */
	private void changeExtFieldNameIfNecessary(ExtendedField extField)
			throws WCMException {

		String name = extField.getName();

		int count = 0;
		while (findExtFieldByName(name, extField.getTableName()) != null) {
			name = name + count;
		}

		extField.setName(name);
	}

	/**
	 * A missing table name throws. The field name is bound as search value 0, while the table name
	 * is upper-cased, escaped and placed in the expression. Returns the first match or null.
	 */
	private ExtendedField findExtFieldByName(String extFieldName, String tableName)
			throws WCMException {

		if (CMyString.isEmpty(tableName)) {
			throw new WCMException(
					1100,
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label36", "扩展字段判重失败,扩展字段[") + extFieldName
							+ I18NMessage.get(ChannelImporter.class, "ChannelImporter.label37", "]没有指定所属表名!"));
		}

		WCMFilter filter = new WCMFilter("WCMEXTFIELD",
				"FIELDNAME=? AND TableName='" + CMyString.filterForSQL(tableName.toUpperCase()) + "'", "");
		filter.setMaxRowNumber(1);
		filter.addSearchValues(0, extFieldName);

		ExtendedFields extFields = ExtendedFields.openWCMObjs(
				getLoginUser(), filter);

		if (extFields.isEmpty()) {
			return null;
		} else {
			return (ExtendedField) extFields.getAt(0);
		}
	}

	/**
	 * Passes a null unzip directory, so appendices and templates are never imported from a plain
	 * XML file.
	 */
	private Reports importFromXml(String filePath, String rootPath,
			BaseChannel upperChn) throws WCMException {

		importSitesOrChnls(convertXmlFile(filePath, rootPath), upperChn, null);

		m_reports.setTitle(I18NMessage.get(ChannelImporter.class, "ChannelImporter.label38", "从XML文件中导入站点/栏目信息!"));

		return m_reports;
	}

	/**
	 * Walks the child tree depth-first, handling each node's descendants before the node's own
	 * usages.
	 */
	private void importChildChannelsTempEmploys(XmlObject[] objs, Map templIds) {

		for (int i = 0; i < objs.length; i++) {

			importChildChannelsTempEmploys(objs[i].getChild(TAG_CHILDCHANNELS),
					templIds);

			BaseObj channel = objs[i].getCurrentObj();

			// A missing or non-numeric CHANNELID throws NumberFormatException here, which is not
			// caught on the way up to importSitesOrChnls.
			int oldId = Integer.parseInt(channel
					.getPropertyAsString("CHANNELID"));

			importTempEmploys(objs[i].getChild(TAG_TEMPEMPLOYS), oldId,
					templIds);
		}
	}

	/**
	 * Wraps any conversion failure in a WCMException with code 150.
	 */
	private XmlObject[] convertXmlFile(String filePath, String fileRootPath)
			throws WCMException {

		try {
			return m_converter.convertXml(filePath, fileRootPath, null);
		} catch (Throwable e) {

			s_logger.debug("failed to convert xml to object!", e);
			throw new WCMException(
					150,
					I18NMessage.get(ChannelImporter.class, "ChannelImporter.label39", "转换XML文件失败!不是一个有效的站点/栏目描述xml文件"), e);
		}
	}

	/**
	 * Null, empty or all-whitespace strings throw with code 10.
	 */
	private void assertNotEmptyString(String str) throws WCMException {

		if (str != null && str.trim().length() != 0) {
			return;
		}

		throw new WCMException(10,
				I18NMessage.get(ChannelImporter.class, "ChannelImporter.label40", "无效的文件名!"));
	}

	/**
	 * Accepts only xml or zip, ignoring case; any other extension, including an empty one, throws
	 * with code 1200.
	 */
	private void assertUnSupportFile(String sFileExt) throws WCMException {
		if (FILEEXT_XML.equalsIgnoreCase(sFileExt)
				|| FILEEXT_ZIP.equalsIgnoreCase(sFileExt)) {
			return;
		}

		throw new WCMException(1200,
				I18NMessage.get(ChannelImporter.class, "ChannelImporter.label41", "只支持从XML/ZIP文件中导入!"));
	}

	/**
	 * A path that exists is used as given. Otherwise the result is mapFilePath(name, 0) followed
	 * by the name.
	 */
	private String getFullName(String sName) throws WCMException {

		String sFullPath = sName;
		FilesMan man = FilesMan.getFilesMan();

		if (!CMyFile.fileExists(sFullPath)) {
			sFullPath = man.mapFilePath(sName, 0);
			sFullPath += sName;
		}

		return sFullPath;
	}

	/**
	 * A static cache shared by all instances; it is filled on the first call and returned
	 * unchanged afterwards.
	 */
	private static List implementors = null;

	/**
	 * Each discovered class name is loaded and instantiated through its no-argument constructor.
	 * Loading or creation errors propagate to the caller.
	 */
	public static List getImplementors() throws Exception {
		String extensionId = IChannelImporterConverter.class.getName();

		if (implementors == null) {
			Iterator classNames = WCMDiscoveryFactory.getDiscovery()
					.getImplementors(extensionId);
			implementors = new ArrayList();
			while (classNames != null && classNames.hasNext()) {
				String className = (String) classNames.next();
				Object instance = Class.forName(className).newInstance();
				implementors.add(instance);
			}
		}
		return implementors;
	}

	/**
	 * The built-in tag-to-class mappings are registered first, and then each discovered helper may
	 * add its own to the same converter. A discovery failure is only printed, and the built-in
	 * mappings stay in place.
	 */
	private void registerConverter() {
		m_converter.registPersistentObj("WCMWEBSITE",
				WebSite.class);
		m_converter.registPersistentObj("WCMCHANNEL",
				Channel.class);
		m_converter.registPersistentObj("WCMTEMPLATEEMPLOY",
				TemplateEmploy.class);
		m_converter.registPersistentObj("WCMFOLDERPUBLISHCONFIG",
				FolderPublishConfig.class);
		m_converter.registPersistentObj("WCMPUBSTATUSCONFIG",
				WCMPubStatusConfig.class);
		m_converter.registPersistentObj("WCMTEMPLATE",
				Template.class);
		m_converter.registPersistentObj("WCMTEMPAPDREL",
				TempApdRel.class);
		m_converter.registPersistentObj("WCMTEMPAPPENDIX",
				TempAppendix.class);
		m_converter.registPersistentObj("WCMCONTENTEXTFIELD",
				ContentExtField.class);
		m_converter.registPersistentObj("WCMEXTFIELD",
				ExtendedField.class);

		m_converter.registPersistentObj("WCMTEMPLATEARGUMENT",
				TemplateArgument.class);

		try {
			List instances = getImplementors();
			IChannelImporterConverter helper = null;
			for (Iterator itor = instances.iterator(); itor.hasNext();) {
				helper = (IChannelImporterConverter) itor.next();
				helper.registerConverter(m_converter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats the channel into the localized failure message and attaches the cause.
	 */
	private void addFailedReports(BaseChannel channel, Throwable e) {
		m_reports.addFailedReport(CMyString.format(
				I18NMessage.get(ChannelImporter.class, "ChannelImporter.label43", "导入[{0}]失败!"), new Object[] { channel }), e);
	}

	/**
	 * The context's login user is used for most saves and queries; existsSiteName is the
	 * exception.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	public String getNewSiteName() {
		return m_sNewSiteName;
	}

	public void setNewSiteName(String siteName) {
		m_sNewSiteName = siteName;
	}

}
