/*
 * Imports content styles and their style items from a zip into matching page styles.
 * importFromFile checks and resolves the path and resets the per-run report and success list, then
 * importFromZip unzips beside the zip and treats each top-level folder as one page style named by
 * the folder. The first XML file of each matched folder becomes content style objects, each saved
 * by importContentStyleToPageStyle, which records old-to-new ids in a shared map that
 * importOneStyleItem uses to re-point items. Resource images are then copied into the style's
 * common directory and the page style file regenerated.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class ContentStyleImporter {

	private static Logger s_logger = Logger.getLogger(ContentStyleImporter.class);

	/**
	 * Created with argument 1 in the constructor and given its tag-to-class mappings by
	 * registerConverter before any XML is converted.
	 */
	private XmlToObjConverter m_converter = null;

	/**
	 * Map
	 * <key>oldContentStyleId(ContextLogicObjType:contentStyleId)</key>
	 * <value>newContentStyleId</value>
	 */
	private final Map m_ContentStyleIds = new HashMap();
	private static final String PROPERTY_CRUSER = "CRUSER";
	private static final String PROPERTY_CRTIME = "CRTIME";
	private static final char CHAR_S = 'S';
	private static final String TAG_STYLE_ITEMS = "XWCMSTYLEITEMS";
	/**
	 * Report for the current run; importFromFile recreates it and every later step appends to it,
	 * so the private steps need importFromFile to run first.
	 */
	private Reports m_reports;
	/**
	 * Ids of content styles saved in this run, kept as strings and parsed back to ints at the end
	 * of importFromZip.
	 */
	private ArrayList m_successIdList;

	private IStyleItemMgr m_oStyleItemMgr = null;
	private IContentStyleMgr m_oContentStyleMgr = null;

	public ContentStyleImporter() {
		m_converter = new XmlToObjConverter(1);
		registerConverter();
		m_oStyleItemMgr = (IStyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
		m_oContentStyleMgr = (IContentStyleMgr) DreamFactory.createObjectById("IContentStyleMgr");
	}

	/**
	 * repeatType decides what happens when a style with the same css flag already exists under the
	 * target page style: 1 replaces it, 2 skips it with a warning, 3 saves a renamed copy, and any
	 * other value saves the incoming object as read. A styleId above zero limits the import to
	 * that one page style.
	 */
	public Reports importFromFile(String fileName, int repeatType, int styleId) throws Exception {
		checkFile(fileName);
		String fullName = getFullName(fileName);
		m_reports = new Reports("");
		m_successIdList = new ArrayList();
		return importFromZip(fullName, repeatType, styleId);
	}

	private Reports importFromZip(String fileName, int repeatType, int styleId) throws Exception {
		// The millisecond suffix gives each run its own folder, e.g. a zip at /data/a.zip extracts
		// to /data/unzip<millis>/.
		String unzipDirName = CMyFile.extractFilePath(fileName) + "unzip" + System.currentTimeMillis();
		unzipDirName = CMyString.setStrEndWith(unzipDirName, File.separatorChar);
		CMyUnZipFile unzipFile = new CMyUnZipFile(fileName, unzipDirName);
		try {
			unzipFile.doUnZipAnd();
		} catch (CMyException e) {
			// An unzip failure ends the import at once with only this failed entry in the report.
			m_reports.setTitle("解压文件出现异常！");
			m_reports.addFailedReport("解压文件出现异常", e);
			return m_reports;
		}

		// Only subdirectories are considered; loose files at the zip root are ignored.
		File[] files = CMyFile.listSubDirectories(unzipDirName);
		if (files == null || files.length == 0) {
			m_reports.setTitle("待导入的zip文件中没有包含任何页面风格下的内容风格！");
			return m_reports;
		}
		for (int i = 0; i < files.length; i++) {
			File contentStyleRoot = files[i];
			if (!contentStyleRoot.exists()) {
				continue;
			}
			String contentStyleRootPath = contentStyleRoot.getAbsolutePath();
			String styleName = CMyFile.extractFileName(contentStyleRootPath);

			PageStyle pageStyle = PageStyle.findByName(styleName);
			// A folder with no matching page style still has its resource images copied to the
			// common directory for that name, but none of its content styles are imported.
			if (pageStyle == null) {
				copyImportContentStylesImgs(styleName, contentStyleRootPath);
				continue;
			}
			int targetStyleId = pageStyle.getId();
			// With styleId 0 or below every matched folder is imported; with styleId 5, a folder
			// whose page style has id 7 is skipped.
			if (styleId > 0) {
				if (styleId != targetStyleId) {
					continue;
				}
			}

			// Only the first .xml file found is read; any others in the folder are ignored.
			File[] configFiles = CMyFile.listFiles(contentStyleRootPath, ".xml");
			if (configFiles == null || configFiles.length == 0) {
				continue;
			}
			String configFileName = configFiles[0].getAbsolutePath();
			XmlObject[] contentStyles = convertXmlFile(configFileName, null);
			// The trailing separator is needed because later steps append "thumb" and "resource"
			// directly to this path.
			contentStyleRootPath = CMyString.setStrEndWith(contentStyleRootPath, File.separatorChar);
			importContentStyles(contentStyles, contentStyleRootPath, repeatType, targetStyleId);
			copyImportContentStylesImgs(styleName, contentStyleRootPath);

			// Regenerates the page style's style file after its content styles have been saved.
			IStyleCenterMgr service = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
			service.createStyleFile(getLoginUser(), pageStyle);
		}

		CMyFile.deleteDir(unzipDirName);
		m_reports.setTitle("从Zip文件中导入资源风格");

		// These ids, gathered over all folders, replace the per-folder ids that
		// importContentStyles set on the report.
		Object[] results = m_successIdList.toArray();
		// An empty result gets its own title only when a single page style was targeted; otherwise
		// the report keeps an empty id array.
		if (results.length == 0 && styleId > 0) {
			m_reports.setTitle("没有找到当前页面风格对应的内容风格！");
			return m_reports;
		}

		int[] resultIDs = new int[results.length];
		for (int j = 0; j < results.length; j++) {
			resultIDs[j] = Integer.parseInt(results[j].toString());
		}
		m_reports.setResultIds(resultIDs);
		return m_reports;
	}

	/**
	 * Creates the common directory first, even when there is no resource folder to copy from.
	 */
	private void copyImportContentStylesImgs(String styleName, String importContentStylePath) throws CMyException {
		importContentStylePath = CMyString.setStrEndWith(importContentStylePath, File.separatorChar);
		String commonStylePath = StylePathHelper.getStyleCommonDir(styleName);
		// 1.check的common目录是否存在
		if (!CMyFile.fileExists(commonStylePath)) {
			CMyFile.makeDir(commonStylePath, true);
		}
		commonStylePath = CMyString.setStrEndWith(commonStylePath, File.separatorChar);

		// 2.将pagestyle的resource下的内容copy进度
		String resourcePath = importContentStylePath + "resource";
		File resourceDir = new File(resourcePath);
		if (!resourceDir.exists()) {
			return;
		}
		// listFiles returns null when the path cannot be listed, which ends the copy quietly.
		File[] files = resourceDir.listFiles();
		if (files == null) {
			return;
		} else {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.exists()) {
					CMyFile.copyFile(file.getAbsolutePath(), commonStylePath + file.getName());
				}
			}
		}
	}

	/**
	 * Result slots follow input order; a style that returns null leaves 0 in its slot.
	 */
	private void importContentStyles(XmlObject[] contentStyles, String importContentStylePath, int repeatType, int styleId) throws Exception {
		int[] resultIDs = new int[contentStyles.length];
		for (int i = 0; i < contentStyles.length; i++) {
			ContentStyle newContentStyle = importOneContentStyle(contentStyles[i], importContentStylePath, repeatType, styleId);
			if (newContentStyle != null) {
				resultIDs[i] = newContentStyle.getId();
			}
		}
		m_reports.setResultIds(resultIDs);
	}

	/**
	 * Returns null for an empty entry or a style skipped under repeatType 2; any other null from
	 * the save step is reported and thrown, which stops the remaining styles and folders.
	 */
	private ContentStyle importOneContentStyle(XmlObject importObj, String importContentStylePath, int repeatType, int styleId) throws Exception {
		if (importObj == null) {
			return null;
		}
		validateXmlObject(importObj);

		ContentStyle newContentStyle = (ContentStyle) importObj.getCurrentObj();
		if (newContentStyle == null) {
			return null;
		}

		String styleName = newContentStyle.getStyleName();// 风格名称
		// styleId comes from a page style importFromZip has already found, so the lookup returns a
		// page style there.
		String pageStyleName = PageStyle.findById(styleId).getStyleDesc();// 页面风格名称
		newContentStyle = importContentStyleToPageStyle(newContentStyle, importObj.getChild(TAG_STYLE_ITEMS), repeatType, importContentStylePath, styleId);
		if (newContentStyle == null) {
			if (repeatType == 2) {
				m_reports.addWarnedReport("导入页面风格(" + pageStyleName + ")下的内容风格【" + styleName + "】失败，因为已经存在了同名的风格", null);
				return null;
			}
			m_reports.addFailedReport("导入【" + styleName + "】失败", new WCMException("导入风格对象失败！"));
			throw new WCMException("导入风格对象失败！");
		}
		m_reports.addSucessedReport("导入页面风格(" + pageStyleName + ")下的资源风格【" + newContentStyle.getStyleName() + "】成功！");
		m_successIdList.add(newContentStyle.getId() + "");
		return newContentStyle;
	}

	/**
	 * 导入contentStyle对象与其子对象关系
	 */
	public ContentStyle importContentStyleToPageStyle(ContentStyle contentStyle, XmlObject[] styleItems, int repeatType, String importContentStylePath, int styleId) throws WCMException {
		if (contentStyle == null || styleItems == null) {
			return null;
		}
		// The id from the exported XML, used as the map key so style items that pointed at it can
		// find the new id.
		int oldStyleId = contentStyle.getPropertyAsInt("CONTENTSTYLEID", 0);
		int realOldStyleId = -1;
		// A style with the same css flag under page style 0 supplies realOldStyleId, stored as the
		// source id of newly created styles; it stays -1 when none exists.
		ContentStyle tempStyle = ContentStyles.findByCssFlagAndPageStyle(getLoginUser(), contentStyle.getCssFlag(), 0);
		if (tempStyle != null) {
			realOldStyleId = tempStyle.getId();
		}

		ContentStyle existContentStyle = ContentStyles.findByCssFlagAndPageStyle(getLoginUser(), contentStyle.getCssFlag(), styleId);
		boolean isExistContentStyle = false;
		String webPath = contentStyle.getStyleThumb();
		if (existContentStyle != null) {
			isExistContentStyle = true;
			switch (repeatType) {
			case 1:
				// Replace: deletes the existing style's items, then reuses the existing object
				// with the incoming properties minus id, source id and thumb, so the saved record
				// keeps its current id.
				m_oStyleItemMgr.delete(getLoginUser(), existContentStyle);
				Hashtable prop = contentStyle.getAllProperty();
				prop.remove("CONTENTSTYLEID");
				prop.remove("SRCCONTENTSTYLEID");
				prop.remove("STYLETHUMB");
				contentStyle = existContentStyle;
				contentStyle.setNewProperties(prop);
				break;
			case 2:
				return null;
			case 3:
				// Rename: StyleRepeatNameHelper derives a new css flag and name, and a fresh id
				// makes the copy a separate record next to the existing one.
				String cssFlag = StyleRepeatNameHelper.getNewCssFlag(contentStyle.getCssFlag(), repeatType, styleId);
				String styleName = StyleRepeatNameHelper.getNewName(contentStyle.getStyleName(), repeatType, styleId);
				contentStyle.setCssFlag(cssFlag);
				contentStyle.setStyleName(styleName);
				contentStyle.setStyleDesc(styleName);
				contentStyle.setNextId();
				break;
			default:
				break;
			}
		} else {
			contentStyle.setNextId();
			contentStyle.setSrcContentStyleId(realOldStyleId);
		}

		// webPath was read before the switch because under repeatType 1 contentStyle is now the
		// existing object, whose own thumb would otherwise be kept.
		contentStyle.setStyleThumb(webPath);
		if (!CMyString.isEmpty(webPath)) {
			String thumbDir = importContentStylePath + "thumb";
			String path = thumbDir + File.separator + webPath;
			File file = new File(path);
			// The canonical path must stay under thumb/, so a name such as ../x is not copied and
			// the original value stays.
			if (file.exists() && isInsideDir(new File(thumbDir), file)) {
				// Copies into the W0 area and stores only the returned file name as the thumb.
				String newThumbName = this.copyFileIfNeed(path, true);
				contentStyle.setStyleThumb(newThumbName);
			}
		}

		contentStyle.setPageStyleId(styleId);
		User loginUser = getLoginUser();
		// Creator and creation time are set to the current user and time, replacing any values
		// from the XML.
		contentStyle.setProperty(PROPERTY_CRUSER, loginUser.getName());
		contentStyle.setProperty(PROPERTY_CRTIME, CMyDateTime.now());
		contentStyle.save(loginUser);

		// 1791765043 is the object type used for content style keys
		String contentStyleIdMapKey = makeContentStyleIdMapKey(ContentStyle.OBJ_TYPE, String.valueOf(oldStyleId));
		// The key joins object type and old id with a colon, e.g. old id 12 gives "<type>:12";
		// style items whose object type and old object id form the same key are moved to the saved
		// id.
		m_ContentStyleIds.put(contentStyleIdMapKey, new Integer(contentStyle.getId()));

		// 导入styleitem对象
		importStyleItems(styleItems, m_ContentStyleIds, repeatType, isExistContentStyle);

		// If no style with this css flag exists under page style 0, the manager copies one there;
		// otherwise only that style's thumb is updated.
		tempStyle = ContentStyles.findByCssFlagAndPageStyle(getLoginUser(), contentStyle.getCssFlag(), 0);
		if (tempStyle == null) {
			m_oContentStyleMgr.copy(ContextHelper.getLoginUser(), null, contentStyle);
		} else {
			String newWebPath = contentStyle.getStyleThumb();
			if (!CMyString.isEmpty(newWebPath)) {
				tempStyle.setStyleThumb(newWebPath);
				tempStyle.save(loginUser);
			}
		}
		return contentStyle;
	}

	/**
	 * Rejects an entry that holds no object or an object that is not a ContentStyle.
	 */
	private void validateXmlObject(XmlObject importObj) throws WCMException {
		Object currObj = importObj.getCurrentObj();
		if (currObj == null) {
			throw new WCMException(20, "无效的内容风格描述xml文件.");
		}
		if (!(currObj instanceof ContentStyle)) {
			throw new WCMException("对象不是[currObj" + currObj.getClass().getName() + "]不是ContentStyle对象类型！");
		}
	}

	/**
	 * Each item is imported on its own; a failing item is only warned and does not stop the rest.
	 */
	private void importStyleItems(XmlObject[] styleItems, Map idsMap, int repeatType, boolean isExistContentStyle) throws WCMException {
		for (int i = 0; i < styleItems.length; i++) {
			importOneStyleItem(styleItems[i], idsMap, repeatType, isExistContentStyle);
		}
	}

	/**
	 * 导入StyleItem对象关系
	 * 
	 * @param xmlObj
	 *            传入的XmlObject对象
	 * @param idsMap
	 *            映射关系map
	 * @throws WCMException
	 */
	private void importOneStyleItem(XmlObject xmlObj, Map idsMap, int repeatType, boolean isExistContentStyle) throws WCMException {
		if (xmlObj == null) {
			return;
		}
		if (idsMap == null) {
			throw new WCMException("传入的ids映射关系map为null！");
		}
		StyleItem newStyleItem = null;
		int oldStyleItemId = 0;
		try {
			Object currObj = xmlObj.getCurrentObj();
			// An entry that is not a StyleItem throws ClassCastException here, which the catch
			// below turns into a warning.
			newStyleItem = (StyleItem) currObj;
			oldStyleItemId = newStyleItem.getPropertyAsInt("STYLEITEMID", 0);
			int objType = newStyleItem.getStyleObjType();
			int oldObjId = newStyleItem.getStyleObjId();
			String contentStyleIdMapKey = makeContentStyleIdMapKey(objType, String.valueOf(oldObjId));
			// Items whose object type or old id was not saved in this run have no entry in the
			// map, so they are only warned and not saved.
			Integer contentStyleId = (Integer) idsMap.get(contentStyleIdMapKey);
			if (contentStyleId == null) {
				throw new WCMException("Map中[key=" + contentStyleIdMapKey + "]对应的内容风格id不存在！");
			}
			newStyleItem.setStyleObjId(contentStyleId.intValue());
			// A fresh id makes each item a new record, and removing creator and time leaves them
			// to be filled when it is saved.
			newStyleItem.setNextId();
			newStyleItem.removeProperty(PROPERTY_CRTIME);
			newStyleItem.removeProperty(PROPERTY_CRUSER);
			newStyleItem.save(getLoginUser());
		} catch (Throwable t) {
			String message = "导入StyleItem对象关系失败";
			if (newStyleItem != null) {
				message += "[源Id=" + oldStyleItemId + "]！";
			}
			s_logger.debug(message, t);
			m_reports.addWarnedReport(message, t);
		}
	}

	/**
	 * 获取得到的当前用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * A name that is not an existing file is joined to the directory FilesMan maps for it; an
	 * existing path is returned unchanged.
	 */
	private String getFullName(String fileName) throws WCMException {
		FilesMan man = FilesMan.getFilesMan();
		if (!CMyFile.fileExists(fileName)) {
			String filePath = man.mapFilePath(fileName, 0);
			fileName = filePath + fileName;
		}
		return fileName;
	}

	private XmlObject[] convertXmlFile(String xmlFile, String xmlRoot) throws WCMException {
		try {
			// Any error, not only exceptions, is logged and rethrown as WCMException with the
			// cause attached.
			return m_converter.convertXml(xmlFile, xmlRoot, null);
		} catch (Throwable t) {
			s_logger.debug("failed to convert xml to object!", t);
			throw new WCMException("转换XML文件失败!不是一个有效的页面风格描述xml文件", t);
		}
	}

	private void registerConverter() {
		m_converter.registPersistentObj("XWCMPAGESTYLE", PageStyle.class);
		m_converter.registPersistentObj("XWCMRESOURCESTYLE", ResourceStyle.class);
		m_converter.registPersistentObj("XWCMCONTENTSTYLE", ContentStyle.class);
		m_converter.registPersistentObj("XWCMSTYLEITEM", StyleItem.class);
	}

	private String makeContentStyleIdMapKey(int objType, String oldObjId) {
		return objType + ":" + oldObjId;
	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator stops a sibling such as
	 * "thumb2" from matching "thumb".
	 */
	private boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = CMyString.setStrEndWith(baseDir.getCanonicalPath(), File.separatorChar);
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void checkFile(String fileName) throws WCMException {
		if (fileName == null || fileName.length() == 0) {
			throw new WCMException("传入的文件名无效！");
		}
		// 只支持从.zip格式的文件中导入
		String ext = CMyFile.extractFileExt(fileName);
		if (!"zip".equalsIgnoreCase(ext)) {
			throw new WCMException("只支持从ZIP文件中导入!");
		}
	}

	/**
	 * With isCopyToTempDir false, a file already flagged W0 is left alone and otherwise copied,
	 * returning the full path; with true it is always copied to W0 and only the file name is
	 * returned.
	 */
	private String copyFileIfNeed(String src, boolean isCopyToTempDir) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		String newSrc = src;
		if (!isCopyToTempDir) {
			String sDir = filesMan.getFileFlag(src);
			if (!"W0".equals(sDir)) {
				newSrc = filesMan.copyWCMFile(src, "W0");
			}
		} else {
			newSrc = filesMan.copyFile(src, "W0", true);
			newSrc = CMyFile.extractFileName(newSrc);
		}
		return newSrc;
	}
}
