/*
 * Imports page styles, with their resource styles, content styles and style items, from a ZIP
 * archive whose XML files describe them. importFromFile checks that the name ends in zip, resolves
 * the path and resets the report and success list. importFromZip then extracts the archive into a
 * timestamped folder, converts each XML file into XmlObject trees and hands each page style to
 * importOnePageStyle. That method saves the page style, records its old-to-new id in
 * m_PageStyleIds, imports its style items, resource styles and content styles, and copies the
 * thumbnail and custom folders. checkPageStyleNameExists runs the same extraction and conversion
 * but only reports which style names already exist, while failures of single objects during an
 * import become warnings in the shared Reports rather than stopping the import.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 从ZIP文件中导入页面风格描述信息及其颜色方案,资源风格,内容风格,样式关系 的类.
 * 
 */
public class PageStyleImporter {
	private static Logger s_logger = Logger.getLogger(PageStyleImporter.class);

	/**
	 * Created and registered in the constructor; convertXmlFile relies on those tag-to-class
	 * registrations to build PageStyle, ResourceStyle, ContentStyle and StyleItem objects.
	 */
	private XmlToObjConverter m_converter = null;
	/**
	 * Maps keys built by makePageStyleIdMapKey to saved page style ids, and importOneStyleItem
	 * reads it to rewrite each item's StyleObjId. It is created once per instance and is not
	 * cleared between imports.
	 */
	private final Map m_PageStyleIds = new HashMap();
	private static final String PROPERTY_CRUSER = "CRUSER";
	private static final String PROPERTY_CRTIME = "CRTIME";

	private static final char CHAR_S = 'S';
	private static final String TAG_STYLE_ITEMS = "XWCMSTYLEITEMS";
	private static final String TAG_CONTENT_STYLES = "XWCMCONTENTSTYLES";
	private static final String TAG_RESOURCE_STYLES = "XWCMRESOURCESTYLES";

	/**
	 * This field and m_successReportList are replaced by importFromFile before each import and
	 * written by importOnePageStyle and the sub-style methods, so importFromZip needs them set
	 * first.
	 */
	private Reports m_reports;
	private ArrayList m_successReportList;
	/**
	 * Re-read from ContextHelper.getArg(5) at each progress step; when present, it receives
	 * progress text under "currentPageStyle" and error details under "ErrorInfo".
	 */
	private HttpSession hs_session; 
	public static final int PAGE_STYLE_INDEX = 5;
	/**
	 * Constructor
	 */
	public PageStyleImporter() {
		m_converter = new XmlToObjConverter(1);

		// Registration must come before any convertXml call, or the converter has no classes for
		// the style tags.
		registerConverter();
	}

	/**
	 * 根据文件名导入PageStyles，全名为文件存储在系统中的绝对路径
	 * 
	 * @param _sFile
	 *            String,待导入文件名
	 * @param _nImportMode
	 *            int,导入模式
	 * @param _nSubStyleImportMode
	 *            int, 子样式导入模式
	 * @return Reports,导入报告类
	 * @throws Exception
	 */
	public Reports importFromFile(String _sFile, int _nImportMode, int _nSubStyleImportMode) throws Exception {
		// Rejects null, empty or non-zip names before any path resolution or extraction.
		checkFile(_sFile);

		String sFullFile = getFullName(_sFile);

		// A fresh report and success list per call keep earlier imports on this instance out of
		// the returned Reports; m_PageStyleIds is not reset here.
		m_reports = new Reports("");
		m_successReportList = new ArrayList();
		return importFromZip(sFullFile, _nImportMode,_nSubStyleImportMode);
	}
	
	/**
	 * 检查是否有同名风格存在.
	 * @param _sZipFile
	 * @return
	 * @throws Exception
	 */
	public String checkPageStyleNameExists(String _sZipFile) throws Exception{
		checkFile(_sZipFile);

		String sFullFile = getFullName(_sZipFile);

		// A timestamped folder keeps each extraction apart; it is deleted once the check ends.
		String sUnZipPath = CMyFile.extractFilePath(sFullFile) + "unzip"
				+ System.currentTimeMillis();
		sUnZipPath = CMyString.setStrEndWith(sUnZipPath, File.separatorChar);

		try {
		List xmlFiles = extractXmlFiles(sFullFile, sUnZipPath);
		// The result reads like 页面风格[ 名称=desc(name) ],[ 名称=...]已经存在！, with each XML file's
		// duplicates comma-joined after the prefix.
		StringBuffer sbCheckResult = new StringBuffer("页面风格");
		
		String xmlFile = null;
		boolean bFirstAppend = true;
		for (int i = 0; i < xmlFiles.size(); i++) {
			xmlFile = (String) xmlFiles.get(i);
			XmlObject[] xmlObjects = convertXmlFile(xmlFile, null);
		    
			String sCheckResult = checkPageStyleNames(xmlObjects,sUnZipPath);
			if(sCheckResult!=null){
				if(!bFirstAppend)sbCheckResult.append(",");
				sbCheckResult.append(sCheckResult);
				bFirstAppend = false;
			}
		}
		// Null means no XML file yielded a duplicate name, so callers get text only when at least
		// one name exists.
		if(bFirstAppend)return null;
		return sbCheckResult.append("已经存在！").toString();
		} finally {
			// The extraction folder is removed whether the check returns or throws.
			CMyFile.deleteDir(sUnZipPath);
		}
	}
	
	/**
	 * Collects the duplicate names of one XML file. A non-null entry whose current object is
	 * missing or is not a PageStyle makes validateXmlObject throw, which aborts the whole check.
	 * The method returns null when no name exists; for example, if only the second of two styles
	 * exists, the result is "[ 名称=B(b) ]" with no leading comma.
	 */
	private String checkPageStyleNames(XmlObject[] _xmlObjects,String _sUnZipPath) throws Exception{
		StringBuffer sbCheckResult = new StringBuffer("");
		boolean bFirstAppendName = true;
		for (int i = 0; i < _xmlObjects.length; i++) {
			XmlObject _xmlObject = _xmlObjects[i];
			if(_xmlObject!=null){	
				validateXmlObject(_xmlObject);
				PageStyle currPageStyle = (PageStyle) _xmlObject.getCurrentObj();
				if ( null == currPageStyle ){
					continue;
				}
				boolean bExists = existStyleName(currPageStyle);
				if(bExists){
					if(!bFirstAppendName)sbCheckResult.append(",");
					sbCheckResult.append("[ 名称=" + currPageStyle.getStyleDesc()+ "("+ currPageStyle.getStyleName() + ") ]");
					bFirstAppendName = false;
				}
			}
		}
		if(bFirstAppendName)return null;
		return sbCheckResult.toString();
	}

	/**
	 * 从ZIP文件中导入PageStyle,ResourceStyle,ContentStyle,StyleItem对象
	 * 
	 * @param _sFullZipPath
	 *            String, ZIP文件全路径
	 * @param _nImportMode
	 *            int,导入模式
	 * @param _nSubStyleImportMode
	 *            int, 子样式导入模式
	 * @return Reports
	 * @throws Exception
	 */
	private Reports importFromZip(String _sFullZipPath, int _nImportMode,int _nSubStyleImportMode) 
		throws Exception {

		// Uses the same timestamped folder scheme as the name check; it is removed at the end of a
		// normal run.
		String sUnZipPath = CMyFile.extractFilePath(_sFullZipPath) + "unzip"
				+ System.currentTimeMillis();
		sUnZipPath = CMyString.setStrEndWith(sUnZipPath, File.separatorChar);

		List xmlFiles = extractXmlFiles(_sFullZipPath, sUnZipPath);

		String xmlFile = null;
		// Each XML file is converted and imported in turn, and an exception from conversion or
		// from importPageStyles propagates to the caller.
		for (int i = 0; i < xmlFiles.size(); i++) {
			xmlFile = (String) xmlFiles.get(i);
			XmlObject[] xmlObjects = convertXmlFile(xmlFile, null);

			importPageStyles(xmlObjects, sUnZipPath, _nImportMode,_nSubStyleImportMode);
		}

		CMyFile.deleteDir(sUnZipPath);
		// The success list built by importOnePageStyle becomes the report's extra data, holding
		// one "[ 名称=desc(name) ]" string per saved page style.
		m_reports.setTitle("从Zip文件中导入页面风格");
		m_reports.setExtraData(m_successReportList);
		return m_reports;
	}

	/**
	 * 从PageStyle对象Xml数组中导入PageStyles
	 * 
	 * @param _xmlObjects
	 *            XmlObject[],XML实例对象
	 * @param _sUnZipPath
	 *            String,解压路径
	 * @param _nImportMode
	 *            int,导入模式
	 * @param _nSubStyleImportMode
	 *            int, 子样式导入模式
	 * @throws Exception
	 */
	private void importPageStyles(XmlObject[] _xmlObjects, String _sUnZipPath,
			int _nImportMode,int _nSubStyleImportMode) throws Exception {
		
		// Holds one slot per XmlObject. Slots for null entries, ignored same-name styles or failed
		// imports keep 0, so positions follow the XML order.
		int[] resultIds = new int[_xmlObjects.length];
		for (int i = 0; i < _xmlObjects.length; i++) {
			BaseObj result = importOnePageStyle(_xmlObjects[i], _sUnZipPath, _nImportMode,_nSubStyleImportMode);
			if(result!=null)resultIds[i] = result.getId();
		}
		
		// The default color scheme folder from the archive root is merged into the shared style
		// directory, which is created first when missing.
		String sTargetDefaultPath = StylePathHelper.getStyleCommonDir()+"default";
		if(!CMyFile.fileExists(sTargetDefaultPath))CMyFile.makeDir(sTargetDefaultPath, true);
		// 复制默认的配色方案
		String sDefaultPath = CMyString.setStrEndWith(_sUnZipPath,File.separatorChar) + "default";
		CMyFile.copyFileDir(sDefaultPath, sTargetDefaultPath, false);

		// Each XML file's call replaces the ids set for the previous file of the same ZIP.
		m_reports.setResultIds(resultIds);
	}

	/**
	 * 将一个PageStyle从实例对象数组中导入
	 * 
	 * @param _xmlObject
	 *            XmlObject,一个pageStyle的Xml实例对象
	 * @param _sUnZipPath
	 *            String,当前解压路径
	 * @param _nImportMode
	 *            int,导入模式
	 * @param _nSubStyleImportMode
	 *            int, 子样式导入模式
	 * @return BaseObj,当前导入的对象
	 * @throws Exception
	 */
	private BaseObj importOnePageStyle(XmlObject _xmlObject, String _sUnZipPath,
			int _nImportMode,int _nSubStyleImportMode) throws Exception {
		// Returns the saved page style, or null for a null entry, an ignored duplicate or any
		// failure after validation.
		if (_xmlObject == null) {
			return null;
		}
		validateXmlObject(_xmlObject);

		PageStyle currPageStyle = (PageStyle) _xmlObject.getCurrentObj();
		if ( null == currPageStyle ){
			return null;
		}
		// 记录当前保存的页面风格名称
		String sStyleDesc = (String)currPageStyle.getProperty("STYLEDESC");
		// Progress text goes to the session when there is one, otherwise to the log.
		hs_session = (HttpSession)ContextHelper.getArg(5);
		if ( hs_session != null ){
			hs_session.setAttribute("currentPageStyle", new String("保存页面风格【" + sStyleDesc + "】，"));
		}else{
			s_logger.info("正在保存页面风格【" + sStyleDesc + "】！");
		}
		try {
			// Read before any id change so that the id map can translate references in the
			// exported data.
			String sOldPageStyleId = currPageStyle.getPropertyAsString("PAGESTYLEID");
			boolean bExistSameNamePageStyle = false;
			// The first record returned by the name query decides what mode 1 overwrites.
			PageStyle sameNamePageStyle = getSameNamePageStyle(currPageStyle);

			// Kept aside because mode 1 below strips STYLETHUMB from the copied properties.
			String sThumbName = currPageStyle.getStyleThumb();

			if (sameNamePageStyle != null) {
				bExistSameNamePageStyle = true;
				// Mode 1 deletes the existing style's items and copies the imported properties,
				// except the id and thumbnail, onto the existing object, so that object keeps its
				// id. Mode 2 skips the style and all its children. Any other mode keeps the
				// imported object as it is, without a new id.
				switch (_nImportMode) {
				case 1:
					// 覆盖同名页面风格
					deletePageStyleBasicInfos(getLoginUser(), sameNamePageStyle);
					Hashtable properties = currPageStyle.getAllProperty();
					properties.remove("PAGESTYLEID");
					properties.remove("STYLETHUMB");
					currPageStyle = sameNamePageStyle;
					currPageStyle.setNewProperties(properties);
					break;

				case 2:
					// 忽略同名页面风格
					return null;
				default:
					break;
				}
			} else {
				// A style with no name match gets a fresh id instead of the exported PAGESTYLEID.
				currPageStyle.setNextId();
			}

			// Each saved style is marked unpublished, with the current user and time as creator.
			currPageStyle.setIsPublish(0);
			currPageStyle.setProperty(PROPERTY_CRUSER, getLoginUser().getName());
			currPageStyle.setProperty(PROPERTY_CRTIME, CMyDateTime.now());

			// 新加后更改STYLETHUMB属性及StyleThumb路径等信息!
			currPageStyle.setStyleThumb(sThumbName);

			// The thumbnail is copied only when the file exists under the archive's thumb folder.
			// A name like ../x.png resolves outside that folder, so isInsideDir returns false,
			// nothing is copied and the plain name set above stays.
			if (!CMyString.isEmpty(sThumbName)) {
				String sThumbDir = _sUnZipPath + "thumb";
				String sSourceThumbPath = sThumbDir + File.separator
						+ sThumbName;
				FileStore sourceThumbFile = new FileService(sSourceThumbPath);
				if (isInsideDir(sThumbDir, sSourceThumbPath)
						&& sourceThumbFile.exists()) {
					// The copy's generated file name replaces the stored thumbnail name.
					String sNewStyleThumbName = copyFileIfNeed(
							sSourceThumbPath, true);
					currPageStyle.setStyleThumb(sNewStyleThumbName);
				}
			}

			IPageStyleMgr pageStyleMgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
			// Saved before the map entry and the children, because the children are attached by
			// currPageStyle.getId().
			pageStyleMgr.save(getLoginUser(), currPageStyle);

			// 记录旧页面风格id到新id的映射
			m_PageStyleIds.put(makePageStyleIdMapKey(368170809, sOldPageStyleId), new Integer(currPageStyle.getId()));

			// Passes the whole map, so items can refer to any page style that this instance has
			// already imported.
			importStyleItems(_xmlObject.getChild(TAG_STYLE_ITEMS), m_PageStyleIds, _nImportMode, bExistSameNamePageStyle);

			// The sub-style mode, not the page style mode, is what the resource and content style
			// importers receive.
			importPageResourceStyles(_xmlObject.getChild(TAG_RESOURCE_STYLES), currPageStyle.getId(), _nSubStyleImportMode, _sUnZipPath);
			importPageContentStyles(_xmlObject.getChild(TAG_CONTENT_STYLES), currPageStyle.getId(), _nSubStyleImportMode, _sUnZipPath);
			copyThumbCustomFiles(currPageStyle, _sUnZipPath);

			// 创建文件目录
			IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
			// The style's files are created only after all its records are saved.
			styleCenterMgr.createStyleFile(getLoginUser(), currPageStyle);

			
			m_successReportList.add("[ 名称=" + currPageStyle.getStyleDesc()+ "("+ currPageStyle.getStyleName() + ") ]");
		}catch(Exception e){
			if ( hs_session != null ){
				// The session gets the stack trace array, while the log and the report get the
				// exception itself.
				hs_session.setAttribute("ErrorInfo", e.getStackTrace());
			}
			String sErrorDesc = "导入PageStyle对象失败";
			s_logger.error(sErrorDesc, e);
			m_reports.addWarnedReport(sErrorDesc, e);
			return null;
		}
		// Any exception after validation is reported as a warning and yields null, so the
		// style's slot in the result id array stays 0.
		return currPageStyle;
	}

	/**
	 * 验证对象合法性
	 * 
	 * @param _xmlObject
	 *            XMLObject,XML对象
	 * @throws WCMException
	 */
	private void validateXmlObject(XmlObject _xmlObject) throws WCMException {
		// Throws code 20 when the XML produced no object, and a plain WCMException when it
		// produced something other than a PageStyle; callers rely on this before casting.
		BaseObj currObj = _xmlObject.getCurrentObj();
		if (currObj == null) {
			throw new WCMException(20,
					"无效的页面风格描述xml文件.");
		}
		if (!(currObj instanceof PageStyle)) {
			throw new WCMException("对象不是[currObj" + currObj.getClass().getName() + "]不是PageStyle"
					+ "对象类型！");
		}
	}

	/**
	 * 导入一个页面下的资源风格及其颜色方案，风格项
	 * 
	 * @param _resourceStyles
	 *            XmlObject[] 资源风格
	 * @param _nPageStyleId
	 *            int 对应页面风格id
	 * @param _nImportMode
	 *            int 导入模式
	 * @param _sUnZipPath
	 *            String 当前解压路径
	 * @throws WCMException
	 */
	private void importPageResourceStyles(XmlObject[] _resourceStyles,
			int _nPageStyleId, int _nImportMode, String _sUnZipPath) throws WCMException {
		// There is nothing to import when the XML had no resource styles child or the page style
		// id is 0.
		if ((_resourceStyles == null) || (_nPageStyleId == 0)) {
			return;
		}
		XmlObject aXmlObject;
		for (int i = 0; i < _resourceStyles.length; i++) {
			aXmlObject = _resourceStyles[i];
			if ( null == aXmlObject){
				continue;
			}
			ResourceStyle currResourceStyle = (ResourceStyle) aXmlObject
					.getCurrentObj();
			if ( null == currResourceStyle){
				continue;
			}
			// 记录当前保存的资源风格名称
			String sRStyleDesc = currResourceStyle.getStyleName();
			// The page style is re-read on each iteration only to show its description in the
			// progress text.
			PageStyle currPageStyle = PageStyle.findById(_nPageStyleId);
			String sPageStyleDesc = (String)currPageStyle.getProperty("STYLEDESC");
			hs_session = (HttpSession)ContextHelper.getArg(5);
			if ( hs_session != null ){
				hs_session.setAttribute("currentPageStyle", new String("保存页面风格【" + sPageStyleDesc + "】下的资源风格【"+sRStyleDesc+"】，"));
			}else{
				s_logger.info("正在保存页面风格【" + sPageStyleDesc + "】下的资源风格【"+sRStyleDesc+"】！");
			}

			// A new importer is obtained from DreamFactory for each resource style.
			ResourceStyleImporter resourceStyleImporter = 
				(ResourceStyleImporter) DreamFactory.createObjectById("ResourceStyleImporter");
			try {
				resourceStyleImporter.importResourceStyleToPageStyle(
						currResourceStyle, aXmlObject.getChild(TAG_STYLE_ITEMS),
						_nImportMode, _sUnZipPath, _nPageStyleId);
			} catch (Throwable t) {
				// Throwable is caught, so one failing resource style becomes a warning and the
				// loop moves on to the next.
				String sErrorDesc = "导入ResourceStyle对象关系失败";
				if ( hs_session != null ){
					hs_session.setAttribute("ErrorInfo", sErrorDesc);
				}
				s_logger.debug(sErrorDesc, t);
				m_reports.addWarnedReport(sErrorDesc, t);
			}
		} // for
	}

	/**
	 * 导入一个页面下的内容风格
	 * 
	 * @param _contentStyles
	 *            XmlObject[] 内容风格
	 * @param _nPageStyleId
	 *            int 对应页面风格id
	 * @param _nImportMode
	 *            int 导入模式
	 * @param _sUnZipPath
	 *            String 当前解压路径
	 * @throws WCMException
	 */
	private void importPageContentStyles(XmlObject[] _contentStyles,
			int _nPageStyleId, int _nImportMode, String _sUnZipPath) throws WCMException {
		/*
		 * 当页面风格的ContentStyles没有子项时_contentStyles可以为null
		 */
		if (_contentStyles == null)return;
		// Returns for page style id 0, just as the resource style import does.
		if (_nPageStyleId == 0) return;
		
		XmlObject aXmlObject;
		for (int i = 0; i < _contentStyles.length; i++) {
			aXmlObject = _contentStyles[i];
			if (null == aXmlObject) {
				continue;
			}
			ContentStyle currContentStyle = (ContentStyle) aXmlObject
					.getCurrentObj();

			if (null == currContentStyle) {
				continue;
			}
			
			// 记录当前保存的内容风格名称
			PageStyle currPageStyle = PageStyle.findById(_nPageStyleId);
			String sPageStyleDesc = (String)currPageStyle.getProperty("STYLEDESC");
			String sCStyleDesc = currContentStyle.getStyleName();
			hs_session = (HttpSession)ContextHelper.getArg(5);
			if ( hs_session != null ){
				hs_session.setAttribute("currentPageStyle", new String("保存页面风格【" + sPageStyleDesc + "】下的内容风格【"+sCStyleDesc+"】，"));
			}else{
				s_logger.info("正在保存页面风格【" + sPageStyleDesc + "】下的内容风格【"+sCStyleDesc+"】！");
			}
			
			ContentStyleImporter contentStyleImporter = 
				(ContentStyleImporter)DreamFactory.createObjectById("ContentStyleImporter");
			try{
				contentStyleImporter.importContentStyleToPageStyle(currContentStyle,
					aXmlObject.getChild(TAG_STYLE_ITEMS), _nImportMode,
					_sUnZipPath, _nPageStyleId);
			} catch (Throwable t) {
				// Each failing content style is warned separately, and the remaining ones are
				// still imported.
				String sErrorDesc = "导入ContentStyle对象关系失败";
				if ( hs_session != null ){
					hs_session.setAttribute("ErrorInfo", sErrorDesc);
				}
				s_logger.debug(sErrorDesc, t);
				m_reports.addWarnedReport(sErrorDesc, t);
			}
		} // for
	}

	/**
	 * 导入风格关系对象
	 * 
	 * @param _pageStyleItems
	 *            XmlObject[],风格关系对象数组
	 * @param _IdsMap
	 *            Map,id 关系映射
	 * @param _nImportMode
	 *            int,导入模式
	 * @throws WCMException
	 */
	private void importStyleItems(XmlObject[] _pageStyleItems, Map _IdsMap,
			int _nImportMode, boolean _bExistSameNameStyle) throws WCMException {
		// Nothing is imported if the XML has no style items child.
		if (_pageStyleItems == null)
			return;
		for (int i = 0; i < _pageStyleItems.length; i++) {
			importOneStyleItem(_pageStyleItems[i], _IdsMap, _nImportMode, _bExistSameNameStyle);
		}
	}

	/**
	 * 导入一个样式对象
	 * 
	 * @param _pageStyleItem
	 *            XmlObject,一个pageStyleItem的Xml实例对象
	 * @param _IdsMap
	 *            Map,id 关系对应表
	 * @param _nImportMode
	 *            int,导入模式
	 * @throws WCMException
	 */
	private void importOneStyleItem(XmlObject _pageStyleItem, Map _IdsMap,
			int _nImportMode, boolean _bExistSameNameStyle) throws WCMException {
		
		// A null entry is skipped, but a null map is an error because every item needs it to find
		// its new owner.
		if (_pageStyleItem == null)
			return;
		if (_IdsMap == null)
			throw new WCMException("传入的ids映射关系map为null！");

		// With mode 2 and an existing same-name style, the item is left out.
		if (_bExistSameNameStyle
				&& _nImportMode == 2)
			return;

		StyleItem aStyleItem = null;
		int nOldStyleItemId = 0;
		try {
			aStyleItem = (StyleItem) _pageStyleItem.getCurrentObj();
			
			// Used only in the warning text; it is 0 when the property is missing.
			nOldStyleItemId = aStyleItem.getPropertyAsInt("STYLEITEMID", 0);
			

			int nOldStyleObjType = aStyleItem.getStyleObjType();
			int nOldStyleObjId = aStyleItem.getStyleObjId();
																												
			// For example, type 3 with old owner 12 builds "3:12". A missing entry throws and
			// becomes a warning, so the item is not saved.
			String sMapKey = makePageStyleIdMapKey(nOldStyleObjType, String.valueOf(nOldStyleObjId));
			Integer iNewObjId = (Integer) _IdsMap.get(sMapKey);
			if (iNewObjId == null)
				throw new WCMException("Map中[key=" + sMapKey	+ "]对应的风格id不存在！");
			aStyleItem.setStyleObjId(iNewObjId.intValue());
			// 强制更新本项
			aStyleItem.setNextId();
			// The exported creator and time are dropped before saving.
			aStyleItem.removeProperty(PROPERTY_CRTIME);
			aStyleItem.removeProperty(PROPERTY_CRUSER);
			aStyleItem.save(getLoginUser());
		} catch (Throwable t) {
			// The source id is appended only when the item object was read, giving for example
			// "[源Id=7]！".
			String sErrorDesc = "导入StyleItem对象关系失败";
			if (aStyleItem != null) {
				sErrorDesc += "[源Id=" + nOldStyleItemId + "]！";
			}
			s_logger.debug(sErrorDesc, t);
			m_reports.addWarnedReport(sErrorDesc, t);
		}
	}

	/**
	 * 查询同名PageStyle记录
	 * 
	 * @param _pageStyle
	 *            PageStyle,页面风格
	 * @return PageStyles
	 * @throws WCMException
	 */
	private PageStyles querySameNamePageStyles(PageStyle _pageStyle)
			throws WCMException {
		if (_pageStyle == null)
			return null;

		IPageStyleMgr pageStyleMgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
		// 转义单引号，避免风格名称破坏SQL条件
		String sStyleName = _pageStyle.getStyleName();
		// Doubles single quotes so the name stays inside the SQL literal; for example, O'Hara
		// becomes StyleName='O''Hara'.
		if (sStyleName != null)
			sStyleName = sStyleName.replace("'", "''");
		WCMFilter filter = new WCMFilter("", "StyleName='" + sStyleName + "'", "",
				"PageStyleId");
		PageStyles pageStyles = pageStyleMgr.query(filter);
		// An empty result becomes null, so callers only check for null.
		if (pageStyles.isEmpty())
			return null;
		else
			return pageStyles;
	}

	/**
	 * 查询同名PageStyle
	 * 
	 * @param _pageStyle
	 *            PageStyle
	 * @return PageStyle
	 * @throws WCMException
	 */
	private PageStyle getSameNamePageStyle(PageStyle _pageStyle)
			throws WCMException {
		PageStyles sameNameStyles = querySameNamePageStyles(_pageStyle);
		if (sameNameStyles == null || sameNameStyles.size() == 0)
			return null;

		// When several records share the name, only the first is used.
		return (PageStyle) sameNameStyles.getAt(0);
	}

	/**
	 * 查询是否有同名页面风格存在.
	 * @param _pageStyle
	 * @return
	 * @throws WCMException
	 */
	private boolean existStyleName(PageStyle _pageStyle) throws WCMException {
		// True when at least one stored page style has the same StyleName; descriptions are not
		// compared.
		PageStyles sameNamePageStyles = querySameNamePageStyles(_pageStyle);
		return (sameNamePageStyles != null && sameNamePageStyles.size()>0);
	}
	
	/**
	 * 获取导入文件的全名
	 * 
	 * @param _sFile
	 *            String
	 * @return String
	 * @throws WCMException
	 */
	private String getFullName(String _sFile) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		// A name that already exists as given is used unchanged. Otherwise it is prefixed with the
		// directory that FilesMan maps it to.
		if (!CMyFile.fileExists(_sFile)) {
			String sPath = filesMan.mapFilePath(_sFile, 0);
			_sFile = sPath + _sFile;
		}
		return _sFile;
	}

	/**
	 * 将一个Xml文件转换为XMLObject数组
	 * 
	 * @param _sXmlFile
	 *            String,xml文件
	 * @param _sXslFile
	 *            String, xsl文件(可为null)
	 * @return 返回XMLObject数组
	 * @throws WCMException
	 */
	private XmlObject[] convertXmlFile(String _sXmlFile, String _sXslFile)
			throws WCMException {
		try {
			// Both callers in this class pass a null XSL. Any Throwable, including parse errors,
			// is rewrapped as a WCMException saying the file is not a valid page style
			// description.
			XmlObject[] xmlObjects = m_converter.convertXml(_sXmlFile,
					_sXslFile, null);
			return xmlObjects;
		} catch (Throwable ex) {
			s_logger.debug("failed to convert xml to object!", ex);
			throw new WCMException("转换XML文件失败!不是一个有效的页面风格描述xml文件", ex);
		}
	}

	/**
	 * 注册PageStyle中对应的持久类,仅加入导入的ZIP索引包,不包括第三层次的包对应的类
	 */
	private void registerConverter() {
		// Only these four element names are mapped to classes.
		m_converter.registPersistentObj("XWCMPAGESTYLE",
				PageStyle.class);
		m_converter.registPersistentObj("XWCMRESOURCESTYLE",
				ResourceStyle.class);
		m_converter.registPersistentObj("XWCMCONTENTSTYLE",
				ContentStyle.class);
		m_converter.registPersistentObj("XWCMSTYLEITEM",
				StyleItem.class);
	}

	/**
	 * 生成PageStyle对应的id和ObjType对应map表
	 * 
	 * @param _nObjType
	 *            int
	 * @param _sObjId
	 *            String
	 * @return String
	 */
	private String makePageStyleIdMapKey(int _nObjType, String _sObjId) {
		// For example, (3, "12") gives "3:12"; the type part keeps equal ids of different object
		// types apart.
		return _nObjType + ":" + _sObjId;
	}

	/**
	 * 复制自定义的缩略图到相应目录
	 * 
	 * @param _currPageStyle
	 *            PageStyle,页面风格
	 * @param _sUnZipPath
	 *            String,解压文件的路径
	 * @throws Exception
	 */
	private void copyThumbCustomFiles(PageStyle _currPageStyle,
			String _sUnZipPath) throws Exception {
		// Does nothing without a style or an extraction path.
		if ((_currPageStyle == null) || (_sUnZipPath == null)
				|| "".equals(_sUnZipPath))
			return;
		_sUnZipPath = CMyString.setStrEndWith(_sUnZipPath, File.separatorChar);

		// The custom folder is named after the style and sits in the archive root. A style name
		// such as ../x resolves outside that root, so isInsideDir rejects it and nothing is
		// copied.
		String sSourceCustomFolder = _sUnZipPath
				+ _currPageStyle.getStyleName();
		sSourceCustomFolder = CMyString.setStrEndWith(sSourceCustomFolder,
				File.separatorChar);
		if (!isInsideDir(_sUnZipPath, sSourceCustomFolder))
			return;
		String sDestCustomFoler = StylePathHelper.getStyleCommonDir();
		sDestCustomFoler = CMyString.setStrEndWith(sDestCustomFoler,
				File.separatorChar);

		// The folder's contents are merged into the shared style directory.
		CMyFile.copyFileDir(sSourceCustomFolder, sDestCustomFoler, true);
	}

	/**
	 * 检验当前待导入文件是否合法
	 * 
	 * @param _sFile
	 *            String
	 * @throws WCMException
	 */
	private void checkFile(String _sFile) throws WCMException {
		if (_sFile == null || _sFile.length() == 0) {
			throw new WCMException("传入的文件名无效！");
		}

		// Only the extension is checked, case-insensitively, so a file such as STYLES.ZIP passes;
		// the content is not inspected here.
		String sExt = CMyFile.extractFileExt(_sFile);
		if (!"zip".equalsIgnoreCase(sExt)) {
			throw new WCMException("只支持从ZIP文件中导入!");
		}
	}

	/**
	 * 解压ZIP包文件,并返回解压文件列表中的含filter过滤的文件对象
	 * 
	 * @param _sFullZipPath
	 *            String,zip包路径
	 * @param sUnZipPath
	 *            String,当前解压路径
	 * @return List,zip包中过滤后的xml文件列表
	 * @throws WCMException
	 */
	private List extractXmlFiles(String _sFullZipPath, String sUnZipPath)
			throws WCMException {
		CMyUnZipFile uzf = new CMyUnZipFile(_sFullZipPath, sUnZipPath);
		// The filter decides which extracted files getFilteredFiles returns. Thumbnails and the
		// default folder are later read from the same extraction path.
		uzf.addFileExtFilters("xml");

		try {
			uzf.doUnZipAnd();
		} catch (CMyException e) {
			s_logger.error("failed to unzip the file!", e);
			throw new WCMException(200, "解压缩文件[" + _sFullZipPath
					+ "]失败!", e);
		}

		List xmlFiles = uzf.getFilteredFiles();
		// Only a null list is rejected here; an empty list simply leads to no imports.
		if (xmlFiles == null){
			throw new WCMException(10,
					"导入的zip包中没有有效的描述页面风格信息的xml文件!");
		}
		return xmlFiles;
	}

	/**
	 * 删除页面风格中的样式项、配色方案
	 * 
	 * @param _loginUser
	 *            User,当前操作用户
	 * @param _pageStyle
	 *            PageStyle,当前页面风格
	 * @throws WCMException
	 */
	private void deletePageStyleBasicInfos(User _loginUser, PageStyle _pageStyle)
			throws WCMException {
		if (_pageStyle == null)
			return;

		// Removes the existing style's style items before overwrite mode copies the new properties
		// onto it.
		IStyleItemMgr m_oStyleItemMgr = (StyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
		m_oStyleItemMgr.delete(_loginUser, _pageStyle);
	}

	/**
	 * 如果必须要复制文件则先复制文件后返回新文件名,否则直接返回原文件名
	 * 
	 * @param _sFile
	 *            String
	 * @param _isPath
	 *            boolean 是否为路径
	 * @return String
	 * @throws WCMException
	 */
	private String copyFileIfNeed(String _sFile, boolean _isPath)
			throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();

		// A plain WCM file name is copied only when its flag differs from "W0". When a path is
		// given, the file is always copied and only the new file's name is returned.
		if (!_isPath) {
			String sFileFlag = filesMan.getFileFlag(_sFile);
			String sNewFileName = _sFile;
			if (!"W0".equals(sFileFlag)) {
				sNewFileName = filesMan.copyWCMFile(_sFile,
						"W0");
			}
			return sNewFileName;
		} else {
			return CMyFile.extractFileName(filesMan.copyFile(_sFile,
					"W0", true));
		}
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Compares canonical paths, which resolves .. and symbolic links. Appending the separator
	 * before startsWith means /tmp/u/thumbx does not count as inside /tmp/u/thumb, while the base
	 * directory itself does count.
	 */
	private static boolean isInsideDir(String _sBaseDir, String _sPath)
			throws IOException {
		String sBase = new File(_sBaseDir).getCanonicalPath();
		String sTarget = new File(_sPath).getCanonicalPath();
		return sTarget.equals(sBase)
				|| sTarget.startsWith(CMyString.setStrEndWith(sBase,
						File.separatorChar));
	}
	
}
