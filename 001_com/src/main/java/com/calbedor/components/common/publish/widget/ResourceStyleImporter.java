/*
 * Imports resource styles from a ZIP archive into the page styles that already exist in the
 * system. importFromFile checks and resolves the file name, resets the report and the success
 * list, and then importFromZip unpacks the archive. Each top-level folder, named after a page
 * style, has its first XML file converted into style objects, which importResourceStyleToPageStyle
 * saves together with their style items under the chosen import mode. The folder's resource files
 * are then copied into the style's common directory. The shared Reports object gathers every
 * outcome, and its result ids are replaced at the end by the ids of the styles that were saved.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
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
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 资源风格导入
 */
public class ResourceStyleImporter {
	private static Logger s_logger = Logger.getLogger(ResourceStyleImporter.class);

	/**
	 * Built with argument 1 and filled with tag-to-class registrations by registerConverter in the
	 * constructor; convertXml relies on those registrations being present.
	 */
	private XmlToObjConverter m_converter = null;

	/**
	 * Maps "type:oldId" keys to new ids so imported style items can be pointed at the saved
	 * resource styles. It is never cleared, so entries from earlier imports on the same instance
	 * stay available.
	 */
	private final Map m_ResourceStyleIds = new HashMap();

	private static final String PROPERTY_CRUSER = "CRUSER";

	private static final String PROPERTY_CRTIME = "CRTIME";

	private static final char CHAR_S = 'S'; //$NON-NLS-1$

	private static final String TAG_STYLE_ITEMS = "XWCMSTYLEITEMS"; //$NON-NLS-1$

	private IStyleItemMgr m_oStyleItemMgr = null;
	private IResourceStyleMgr m_oResourceStyleMgr = null;

	private Reports m_reports; //导入结果

	/**
	 * Ids of the saved resource styles, kept as strings and parsed back to int at the end of
	 * importFromZip.
	 */
	private ArrayList m_successIdList;

	public ResourceStyleImporter() {
		m_converter = new XmlToObjConverter(1);

		this.registerConverter();
		m_oStyleItemMgr = (IStyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");//$NON-NLS-1$
		m_oResourceStyleMgr = (IResourceStyleMgr) DreamFactory.createObjectById("IResourceStyleMgr");//$NON-NLS-1$
	}

	/**
	 * _nImportMode: 1 overwrites a style that has the same css flag, 2 skips it and 3 saves a
	 * renamed copy. _nImportToPageStyleId of 0 or less imports for every page style found in the
	 * archive.
	 */
	public Reports importFromFile(String _sFile, int _nImportMode, int _nImportToPageStyleId) throws Exception {
		this.checkFile(_sFile);

		String sFullFile = this.getFullName(_sFile);

		// The report and the success list are rebuilt on each call, so results from one import do
		// not leak into the next.
		m_reports = new Reports(""); //$NON-NLS-1$
		m_successIdList = new java.util.ArrayList();

		return this.importFromZip(sFullFile, _nImportMode, _nImportToPageStyleId);
	}

	private Reports importFromZip(String _sFullZipPath, int _nImportMode, int _nImportToPageStyleId) throws Exception {
		//解压文件,获得xml和images的路径
		String sUnZipPath = CMyFile.extractFilePath(_sFullZipPath) + "unzip" + System.currentTimeMillis(); //$NON-NLS-1$
		sUnZipPath = CMyString.setStrEndWith(sUnZipPath, File.separatorChar);

		CMyUnZipFile uzf = new CMyUnZipFile(_sFullZipPath, sUnZipPath);
		try {
			uzf.doUnZipAnd();
		} catch (CMyException e) {
			m_reports.setTitle("解压文件出现异常！");
			m_reports.addFailedReport("解压文件出现异常", e);
			return m_reports;
		}

		//分别获得页面风格目录
		FileStore[] listFile = CMyFile.listSubDirectories(sUnZipPath);
		if (listFile == null || listFile.length == 0) {
			m_reports.setTitle("待导入的zip文件中没有包含任何页面风格下的资源风格！"); //$NON-NLS-1$
			return m_reports;
		}

		for (int i = 0; i < listFile.length; i++) {
			FileStore oFile = listFile[i];
			if (!oFile.exists()) { //解压文件目录中不存xml和images文件目录
				continue;
			}
			String sFilePath = oFile.getAbsolutePath();//获取页面风格目录

			String sPageStyleName = CMyFile.extractFileName(sFilePath);

			//查询系统是否存在该页面风格,考虑是否导入(按页面Name进行比较)
			PageStyle currPageStyle = PageStyle.findByName(sPageStyleName);
			// A folder with no matching page style still has its resource files copied into that
			// name's common directory, but none of its styles are saved.
			if (currPageStyle == null) {
				this.copyImportResourceStylesImgs(sPageStyleName, sFilePath);
				continue;
			}
			//获得页面风格Id
			int nPageStyleId = currPageStyle.getId();

			//入口传入了ImportToPageStyleId,有目标页面风格,那么只导入与目标页面风格相同的。
			if (_nImportToPageStyleId > 0 && nPageStyleId != _nImportToPageStyleId) {
				continue;
			}

			// Only the first XML file in a page-style folder is read; any others are ignored.
			FileStore[] xmlFiles = CMyFile.listFiles(sFilePath, ".xml"); //$NON-NLS-1$
			if (xmlFiles == null || xmlFiles.length == 0) {
				continue;
			}
			FileStore oXMLFile = xmlFiles[0];
			String sXMLFile = oXMLFile.getAbsolutePath();//指向xml文件
			XmlObject[] xmlObjects = this.convertXmlFile(sXMLFile, null);

			// Style paths are built by plain concatenation such as path + "thumb", so the folder
			// path must end with a separator.
			sFilePath = CMyString.setStrEndWith(sFilePath, File.separatorChar);

			//导入风格
			importResourceStyles(xmlObjects, sFilePath, _nImportMode, nPageStyleId);

			//拷贝资源文件到风格公共目录
			this.copyImportResourceStylesImgs(sPageStyleName, sFilePath);

			//生成风格文件
			IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");//$NON-NLS-1$
			// Regenerates the style file only after the styles and resources of this page style
			// are in place.
			styleCenterMgr.createStyleFile(this.getLoginUser(), currPageStyle);
		}
		CMyFile.deleteDir(sUnZipPath);//删除临时目录

		m_reports.setTitle("从Zip文件中导入资源风格"); //$NON-NLS-1$

		Object[] successIds = m_successIdList.toArray();
		// When a target page style was given but nothing was saved, the report keeps this title
		// and its result ids are left as set during the import.
		if (successIds.length == 0 && _nImportToPageStyleId > 0) {//传入了目标页面风格，但是没有找到该风格的资源风格
			m_reports.setTitle("没有找到当前页面风格对应的资源风格！");//No resource style corresponding to the current page style!
			return m_reports;
		}

		// For example, the list ["15", "22"] becomes {15, 22}, which replaces the per-page result
		// ids set in importResourceStyles.
		int[] nSuccessIds = new int[successIds.length];
		for (int i = 0; i < successIds.length; i++) {
			nSuccessIds[i] = Integer.parseInt(successIds[i].toString());
		}

		m_reports.setResultIds(nSuccessIds);

		return m_reports;
	}

	//拷贝图片
	private void copyImportResourceStylesImgs(String sFileName, String sResourceFilePath) throws CMyException {
		// The target directory depends only on the page style name, so every resource file from
		// the folder lands in that single common directory.
		String sStylePath = StylePathHelper.getStyleCommonDir(sFileName);//依据页面样式名称,来获得目标路径
		if (!CMyFile.fileExists(sStylePath)) { //路径不存在,则创建
			CMyFile.makeDir(sStylePath, true);
		}
		sStylePath = CMyString.setStrEndWith(sStylePath, File.separatorChar);

		//拷贝风格到目标路径
		sResourceFilePath = CMyString.setStrEndWith(sResourceFilePath, File.separatorChar) + "resource";
		FileStore oResourceFilePath = new FileService(sResourceFilePath);
		if (!oResourceFilePath.exists()) { //路径不存在,则不需拷贝
			return;
		}
		FileStore[] oImgFiles = oResourceFilePath.listFiles();
		if (oImgFiles == null) {
			return;
		}
		for (int j = 0; j < oImgFiles.length; j++) {
			FileStore oImgFile = oImgFiles[j];
			if (oImgFile.exists()) {
				CMyFile.copyFile(oImgFile.getAbsolutePath(), sStylePath + oImgFile.getName());
			}
		}
	}

	private void importResourceStyles(XmlObject[] _xmlObjects, String _sUnZipPageStylePath, int _nImportMode, int _nPageStyleId) throws Exception {
		// A slot stays 0 when its object is null or is skipped. The array overwrites the report's
		// result ids for each page style folder.
		int[] resultIds = new int[_xmlObjects.length];
		for (int i = 0; i < _xmlObjects.length; i++) {
			BaseObj result = this.importOneResourceStyle(_xmlObjects[i], _sUnZipPageStylePath, _nImportMode, _nPageStyleId);
			if (result != null) {
				resultIds[i] = result.getId();
			}
		}

		m_reports.setResultIds(resultIds);
	}

	private ResourceStyle importOneResourceStyle(XmlObject _xmlObject, String _sUnZipPageStylePath, int _nImportMode, int _PageStyleId) throws Exception {
		if (_xmlObject == null) { //空对象
			return null;
		}

		this.validateXmlObject(_xmlObject);
		ResourceStyle currResourceStyle = (ResourceStyle) _xmlObject.getCurrentObj();
		if (currResourceStyle == null) {
			return null;
		}
		String sResourceStyleName = currResourceStyle.getStyleName();

		currResourceStyle = this.importResourceStyleToPageStyle(currResourceStyle, _xmlObject.getChild(ResourceStyleImporter.TAG_STYLE_ITEMS), _nImportMode, _sUnZipPageStylePath,
				_PageStyleId);//导入样式风格
		// The description is looked up before the failure check because both the warning text and
		// the success text use it.
		String sPageStyleName = PageStyle.findById(_PageStyleId).getStyleDesc();//页面风格名称,根据页面风格Id获取它的描述
		if (currResourceStyle == null) //导入失败
		{
			// A null result in mode 2 counts as a skip and is reported as a warning. In any other
			// mode it is a failure that aborts the whole import with an exception.
			if (_nImportMode == 2) { //导入方式为放弃本次导入
				m_reports.addWarnedReport("导入页面风格(" + sPageStyleName + ")下的资源风格【" + sResourceStyleName + "】失败，因为已经存在了同名的风格", null);
				return null;
			} else {
				m_reports.addFailedReport("导入【" + sResourceStyleName + "】失败", new WCMException("导入风格对象失败！")); //$NON-NLS-1$
				throw new WCMException("导入风格对象失败！");
			}
		}
		m_reports.addSucessedReport("导入页面风格(" + sPageStyleName + ")下的资源风格" + "【" + currResourceStyle.getStyleName() + "】成功！"); //页面风格样式导入成功！

		// The id is stored as a string and parsed back to an int in importFromZip.
		m_successIdList.add(currResourceStyle.getId() + "");

		return currResourceStyle;
	}

	private void validateXmlObject(XmlObject _xmlObject) throws WCMException {
		BaseObj currObj = _xmlObject.getCurrentObj();
		if (currObj == null) {
			throw new WCMException(20, "无效的资源风格描述xml文件."); //$NON-NLS-1$
		}
		if (!(currObj instanceof ResourceStyle)) {
			throw new WCMException("对象不是[currObj" + currObj.getClass().getName() + "]不是ResourceStyle对象类型！"); //$NON-NLS-1$
		}
	}

	/**
	 * 资源风格导入
	 * @param currResourceStyle 当前正在导入的风格
	 * @param _oStyleItems 风格关系
	 * @param _nImportMode 导入模式
	 * @param _sImportFilePath 导入路径
	 * @param _nImportPageStyleId 导入目标页面风格Id
	 * @return ResourceStyle
	 * @throws WCMException
	 */
	public ResourceStyle importResourceStyleToPageStyle(ResourceStyle currResourceStyle, XmlObject[] _oStyleItems, int _nImportMode, String _sImportFilePath, int _nImportPageStyleId) throws WCMException {
		// A null return here is treated by importOneResourceStyle as a failure, or as a skip in
		// mode 2.
		if (currResourceStyle == null || _oStyleItems == null) {
			return null;
		}

		// 保存原有的id
		int nOldResourceStyleId = currResourceStyle.getPropertyAsInt("RESOURCESTYLEID", 0);

		//查询系统中资源风格
		ResourceStyle oSysResourceStyle = ResourceStyles.findByCssFlagAndPageStyle(this.getLoginUser(), currResourceStyle.getCssFlag(), 0);
		int nSysResourceStyleId = -1;
		if (oSysResourceStyle != null) {//查找到则找到ID
			nSysResourceStyleId = oSysResourceStyle.getId();
		}
		//查询目标页面风格下的资源风格
		ResourceStyle oSameNameResourceStyle = ResourceStyles.findByCssFlagAndPageStyle(this.getLoginUser(), currResourceStyle.getCssFlag(), _nImportPageStyleId);
		boolean bExistSameNameResourceStyle = false; //风格是否存在

		// Read before the switch because mode 1 swaps in the existing object, and the imported
		// thumbnail name must then be restored onto it.
		String sThumbName = currResourceStyle.getStyleThumb();

		if (oSameNameResourceStyle != null) {
			//存在同名(同cssflag)并且是模板风格
			bExistSameNameResourceStyle = true;

			switch (_nImportMode) {
			case 1:
				//覆盖:覆盖原有模板风格
				m_oStyleItemMgr.delete(this.getLoginUser(), oSameNameResourceStyle);//删除原有资源的风格,根据风格关联表

				Hashtable properties = currResourceStyle.getAllProperty();//获取导入风格所有属性
				properties.remove("RESOURCESTYLEID");
				properties.remove("SrcResourceStyleId");
				properties.remove("STYLETHUMB");

				currResourceStyle = oSameNameResourceStyle;
				currResourceStyle.setNewProperties(properties);//设置新的风格属性
				break;
			case 2:
				return null;//直接返回NULL
			case 3:
				//重建:生成新的资源风格.
				String sCssFlag = StyleRepeatNameHelper.getNewCssFlag(currResourceStyle.getCssFlag(), 2, _nImportPageStyleId);
				String sStyleName = StyleRepeatNameHelper.getNewName(currResourceStyle.getStyleName(), 2, _nImportPageStyleId);
				currResourceStyle.setCssFlag(sCssFlag);
				currResourceStyle.setStyleName(sStyleName);
				currResourceStyle.setStyleDesc(sStyleName);
				currResourceStyle.setNextId();
				break;
			}
		} else {
			// No clash was found, so the imported style gets a fresh id and is linked to the
			// system-level style found above.
			currResourceStyle.setNextId();
			currResourceStyle.setSrcResourceStyleId(nSysResourceStyleId);
		}
		//设置缩略图文件名
		currResourceStyle.setStyleThumb(sThumbName);
		//拷贝图片
		if (!CMyString.isEmpty(sThumbName)) {
			//从导入目录的thumb子目录下获取缩略图
			String sThumbDir = _sImportFilePath + "thumb";
			String sSourceThumbPath = sThumbDir + File.separator + sThumbName;
			FileStore sourceThumbFile = new FileService(sSourceThumbPath);
			// Both paths are compared in canonical form, so a thumbnail name such as "../x.png"
			// that resolves outside the thumb folder is not copied. In that case the style keeps
			// the name exactly as it was given.
			if (isPathInsideDir(sThumbDir, sSourceThumbPath) && sourceThumbFile.exists()) {
				String sNewStyleThumbName = this.copyFileIfNeed(sSourceThumbPath, true);
				// 拷贝临时风格图片到正常目录
				currResourceStyle.setStyleThumb(sNewStyleThumbName);
			}
		}
		//设置页面风格
		currResourceStyle.setPageStyleId(_nImportPageStyleId);
		//设置创建用户与时间
		User loginUser = this.getLoginUser();
		currResourceStyle.setProperty(ResourceStyleImporter.PROPERTY_CRUSER, loginUser.getName());
		currResourceStyle.setProperty(ResourceStyleImporter.PROPERTY_CRTIME, CMyDateTime.now());
		//保存
		currResourceStyle.save(loginUser);
		// Registers new id under the fixed type key with the old id, e.g. old id 7 saved as 31 is
		// stored as "<type>:7" → 31. It must happen before importStyleItems, which looks this key
		// up.
		m_ResourceStyleIds.put(this.makeResourceStyleIdMapKey(1004807208, String.valueOf(nOldResourceStyleId)), new Integer(currResourceStyle.getId()));

		//导入风格关系表数据
		importStyleItems(_oStyleItems, m_ResourceStyleIds, _nImportMode, bExistSameNameResourceStyle, _nImportPageStyleId);
		//判断当前的风格是否有系统默认风格,没有则一次性导入系统默认风格
		oSysResourceStyle = ResourceStyles.findByCssFlagAndPageStyle(this.getLoginUser(), currResourceStyle.getCssFlag(), 0);
		if (oSysResourceStyle == null) { //系统模板风格名称不存在，则导入此风格

			m_oResourceStyleMgr.copy(ContextHelper.getLoginUser(), null, currResourceStyle);
		} else {//如果存在，则更新缩略图
			String sStyleThumb = currResourceStyle.getStyleThumb();
			if (!CMyString.isEmpty(sStyleThumb)) {
				oSysResourceStyle.setStyleThumb(sStyleThumb);//设置缩略图
				oSysResourceStyle.save(loginUser);
			}
		}
		return currResourceStyle;
	}

	private void importStyleItems(XmlObject[] _styleItems, Map _IdsMap, int _nImportMode, boolean _bExistSameNameStyle, int _nPageStyleId) throws WCMException {
		for (int i = 0; i < _styleItems.length; i++) {
			this.importOneStyleItem(_styleItems[i], _IdsMap, _nImportMode, _bExistSameNameStyle, _nPageStyleId);
		}
	}

	/**
	 * Failures in a single item are caught, logged at debug level and reported as warnings, so the
	 * remaining items and the style itself still import.
	 */
	private void importOneStyleItem(XmlObject _pageStyleItem, Map _IdsMap, int _nImportMode, boolean _bExistSameNameStyle, int _nPageStyleId) throws WCMException {
		if (_pageStyleItem == null) { //空对象
			return;
		}
		if (_IdsMap == null) {
			throw new WCMException("传入的ids映射关系map为null！"); //$NON-NLS-1$
		}

		if (_bExistSameNameStyle && _nImportMode == 2) { //存在同名
			return;
		}

		StyleItem aStyleItem = null;
		int nOldStyleItemId = 0;//原始的 关系表ID(还原用)
		try {
			aStyleItem = (StyleItem) (_pageStyleItem.getCurrentObj());

			//映射关系id
			nOldStyleItemId = aStyleItem.getPropertyAsInt("STYLEITEMID", 0);
			//映射的风格类型
			int nOldStyleObjType = aStyleItem.getStyleObjType();
			//映射风格的id
			int nOldStyleObjId = aStyleItem.getStyleObjId();

			// An item resolves only if its object type and old object id match a key recorded in
			// _IdsMap. Otherwise the WCMException below is thrown and caught here, and the item is
			// reported as a warning.
			String sMapKey = this.makeResourceStyleIdMapKey(nOldStyleObjType, String.valueOf(nOldStyleObjId));
			Integer iNewObjId = (Integer) _IdsMap.get(sMapKey);
			if (iNewObjId == null) {
				throw new WCMException("Map中[key=" + sMapKey + "]对应的风格id不存在！");
			}
			//设定新的目标风格
			aStyleItem.setStyleObjId(iNewObjId.intValue());
			// Gets a new id and drops the exported creation user and time, so the item is saved as
			// a new record rather than a copy of the exported one.
			aStyleItem.setNextId();

			aStyleItem.removeProperty(ResourceStyleImporter.PROPERTY_CRTIME);
			aStyleItem.removeProperty(ResourceStyleImporter.PROPERTY_CRUSER);
			aStyleItem.save(getLoginUser());
		} catch (Throwable t) {
			String sErrorDesc = "导入StyleItem对象关系失败"; //$NON-NLS-1$
			if (aStyleItem != null) {
				sErrorDesc += "[源Id=" + nOldStyleItemId + "]！"; //$NON-NLS-1$
			}
			s_logger.debug(sErrorDesc, t);
			m_reports.addWarnedReport(sErrorDesc, t);
		}
	}

	private String getFullName(String _sFile) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();

		// A name that is not an existing path is taken as a stored upload name and prefixed with
		// the directory FilesMan maps it to.
		if (!CMyFile.fileExists(_sFile)) {
			String sPath = filesMan.mapFilePath(_sFile, 0);
			_sFile = sPath + _sFile;
		}
		return _sFile;
	}

	private XmlObject[] convertXmlFile(String _sXmlFile, String _sXslFile) throws WCMException {
		try {
			// No XSL transform is applied. Any error, including a runtime one, is wrapped in a
			// WCMException that says the file is not a valid style description.
			XmlObject[] xmlObjects = m_converter.convertXml(_sXmlFile, _sXslFile, null);
			return xmlObjects;
		} catch (Throwable ex) {
			s_logger.debug("failed to convert xml to object!", ex); //$NON-NLS-1$
			throw new WCMException("转换XML文件失败!不是一个有效的页面风格描述xml文件", ex); //$NON-NLS-1$
		}
	}

	private void registerConverter() {
		// Each XML tag is bound to the persistent class that the converter builds for that
		// element.
		m_converter.registPersistentObj("XWCMPAGESTYLE", PageStyle.class);
		m_converter.registPersistentObj("XWCMRESOURCESTYLE", ResourceStyle.class);
		m_converter.registPersistentObj("XWCMCONTENTSTYLE", ContentStyle.class);
		m_converter.registPersistentObj("XWCMSTYLEITEM", StyleItem.class);
	}

	private String makeResourceStyleIdMapKey(int _nObjType, String _sObjId) {
		// For example, type 5 and id "12" give the key "5:12".
		return _nObjType + ":" + (_sObjId);
	}

	private boolean isPathInsideDir(String _sDir, String _sFile) {
		try {
			// A separator is appended to the directory so that a sibling folder such as "thumb2"
			// does not pass the startsWith check. Any IOException while resolving a path counts as
			// outside.
			String sDir = CMyString.setStrEndWith(new File(_sDir).getCanonicalPath(), File.separatorChar);
			String sFile = new File(_sFile).getCanonicalPath();
			return sFile.startsWith(sDir);
		} catch (IOException e) {
			return false;
		}
	}

	private void checkFile(String _sFile) throws WCMException {
		if (_sFile == null || _sFile.length() == 0) {
			throw new WCMException("传入的文件名无效！"); //$NON-NLS-1$
		}
		String sExt = CMyFile.extractFileExt(_sFile);
		// The extension check ignores case, so "styles.ZIP" is accepted.
		if (!"zip".equalsIgnoreCase(sExt)) {
			throw new WCMException("只支持从ZIP文件中导入!"); //$NON-NLS-1$
		}

	}

	private String copyFileIfNeed(String _sFile, boolean _isPath) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		if (_isPath == false) {
			String sFileFlag = filesMan.getFileFlag(_sFile);
			String sNewFileName = _sFile;
			if (sFileFlag != "W0") {//$NON-NLS-1$
				sNewFileName = filesMan.copyWCMFile(_sFile, "W0");//$NON-NLS-1$
			}
			return sNewFileName;
		} else {
			// With a path, the file is copied into the "W0" storage area and only the new file
			// name is returned, which is stored as the style's thumbnail.
			return CMyFile.extractFileName(filesMan.copyFile(_sFile, "W0", true));
		}
	}

	//获取当前登录用户
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	//测试入口
	public static void main(String[] args) throws Exception {
		// Sets up a login context for the "admin" user before importing, because the import reads
		// the current user from ContextHelper.
		ContextHelper.initContext(User.findByName("admin"));//登录客户

		String sPath = "D:\\TRS\\TRSWCMV61\\WCMData\\upload\\U0201103\\U020110318\\U020110318473705563421.zip"; //$NON-NLS-1$

		ResourceStyleImporter importer = new ResourceStyleImporter();
		// Runs a mode 3 (rebuild) import into every matching page style, since the target id is 0.
		importer.importFromFile("U020110322488147345883.zip", 3, 0); //$NON-NLS-1$
	}
}
