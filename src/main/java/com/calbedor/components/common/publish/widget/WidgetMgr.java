/*
 * Manages widgets: saving with a duplicate-name check and upkeep of fixed parameters, deleting
 * together with their parameters, and zip export and import. saveWidget copies the preview picture
 * into the W0 file area, saves the widget, and then creates or updates one parameter for each
 * WidgetConstants.FIEXED_PARAMETERS row. Export writes an XML description of the widgets into a
 * zip, along with their pictures and JS files. Import unzips the package, turns each XML file into
 * XmlObjects through the registered converter, and puts each widget through a conflict policy (1
 * overwrite, 2 ignore, 3 rename) before saving it and its parameters. Results collect in
 * m_importReports, and a per-thread flag tells parameter import whether the current widget's name
 * already existed.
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
import com.calbedor.infra.util.CMyZip;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.util.List;

public class WidgetMgr implements IWidgetMgr {

	/**
	 * Report shared by every import helper; importWidgets(String) creates a new one at the start
	 * of each zip import.
	 */
	private Reports m_importReports;

	private static WidgetXmlConverter m_WidgetXmlConverter = null;

	// 导入资源时的 objectbuilder
	private XmlToObjConverter m_converter = null;
	private IWidgetParameterMgr m_oIWidgetParameterMgr = null;
	/**
	 * Child tag under each widget XmlObject that holds its parameter list; it is the same tag that
	 * registerConverter maps to WidgetParameters.
	 */
	private static final String Tag_WidgetParameters = "XWCMWIDGETPARAMETERS";

	// 已经存在同名的资源
	private ThreadLocal m_oThreadLocal4ExistSimilarWidget = new ThreadLocal();

	public WidgetMgr() {
		// 导出资源时候的构造xml的对象
		m_WidgetXmlConverter = new WidgetXmlConverter();

		// 导入资源时的 objectbuilder
		m_converter = new XmlToObjConverter(1);
		// Resolved by id through DreamFactory; if the registered object is not an
		// IWidgetParameterMgr, the cast throws during construction.
		m_oIWidgetParameterMgr = (IWidgetParameterMgr) DreamFactory
				.createObjectById("IWidgetParameterMgr");

		// 初始化构造函数
		registerConverter();
	}

	/**
	 * 导入资源的时候解析xml来用的，注册构造器的。
	 */
	private void registerConverter() {
		// Maps each XML tag to its persistent class, so that parsing an import file yields Widget,
		// WidgetParameter and WidgetParameters objects.
		m_converter.registPersistentObj("XWCMWIDGET", Widget.class);
		m_converter.registPersistentObj("XWCMWIDGETPARAMETER",
				WidgetParameter.class);
		m_converter.registPersistentObj("XWCMWIDGETPARAMETERS",
				WidgetParameters.class);
	}

	/**
	 * 删除资源，并且删除基于该资源的资源变量.
	 */
	public boolean delete(User loginUser, Widget oWidget) throws Exception {

		// 先删除对应的资源变量
		WidgetParameters widgetParams = m_oIWidgetParameterMgr.query(oWidget);
		// Parameters are removed before the widget, and null entries are skipped.
		final int nSize = widgetParams.size();
		for (int i = 0; i < nSize; i++) {
			WidgetParameter oWidgetParam = (WidgetParameter) widgetParams
					.getAt(i);
			if (oWidgetParam != null)
				m_oIWidgetParameterMgr.delete(loginUser, oWidgetParam);
		}

		// True only when the widget delete reports 1; the parameters stay deleted even when this
		// returns false.
		return (oWidget.delete(loginUser) == 1);
	}

	public Widgets query(User loginUser, WCMFilter filter)
			throws Exception {
		return Widgets.openWCMObjs(loginUser, filter);
	}

	/**
	 * 新建或者保存资源，并保存相应的固定的资源变量.
	 */
	public Widget saveWidget(User loginUser, Widget oWidget)
			throws Exception {

		if (oWidget == null)
			throw new WCMException(200006,
					"无效的Widget对象，无法保存.");

		// Read before save(), so saveInherentParam gets the mode the widget had on entry.
		boolean bNewWidget = oWidget.isAddMode();

		String sFullName = "";
		// In edit mode the value from getNewPropertyAsString is used, the same value
		// existSimilarWidget checks, so the error message names the name that clashed.
		if (oWidget.isAddMode()) {
			sFullName = oWidget.getPropertyAsString("WNAME");
		} else {
			sFullName = oWidget.getNewPropertyAsString("WNAME");
		}
		if (existSimilarWidget(oWidget)) {
			throw new WCMException(1008,
					"已经存在名称为[" + sFullName + "]的资源.");
		}

		// A new widget always has its picture copied through copyFileToWebpic; an existing one
		// only when WIDGETPIC was changed.
		if (bNewWidget) {
			String strWpic = oWidget.getWidgetpic();

			if (!CMyString.isEmpty(strWpic)) {
				strWpic = copyFileToWebpic(strWpic);
				oWidget.setWidgetpic(strWpic);
			}
		} else {
			// 如果通过properties已经设置了预览图片,则对于该预览图片也需要进行复制处理
			if (oWidget.isChangeProperty("WIDGETPIC")) {
				String sOldValue = oWidget
						.getNewPropertyAsString("WIDGETPIC");

				if (!CMyString.isEmpty(sOldValue)) {
					sOldValue = copyFileToWebpic(sOldValue);
					oWidget.setWidgetpic(sOldValue);
				}
			}
		}

		// The widget is saved first so that its id exists before the fixed parameters are linked
		// to it.
		oWidget.save(loginUser);
		saveInherentParam(loginUser, oWidget, bNewWidget);
		return oWidget;
	}

	// 保存固定参数
	private void saveInherentParam(User loginUser, Widget oWidget,
			boolean bAddMode) throws WCMException {

		// Each FIEXED_PARAMETERS row is read as name, description, type, not-null flag, default
		// value and, at index 5, a widget property to take the default from. Indexes 2 and 3 must
		// parse as integers, or NumberFormatException is thrown.
		int paramSize = WidgetConstants.FIEXED_PARAMETERS.length;
		String sParaName = "";
		int nParamType = -1;
		String sParaDesc = "";
		int nNotNull = -1;
		String sDefaultValue = "";

		if (oWidget == null)
			throw new WCMException(200006,
					"无效的Widget对象，无法保存.");

		for (int i = 0; i < paramSize; i++) {
			sParaName = WidgetConstants.FIEXED_PARAMETERS[i][0];
			sParaDesc = WidgetConstants.FIEXED_PARAMETERS[i][1];
			nParamType = Integer
					.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][2]);
			nNotNull = Integer
					.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][3]);

			WidgetParameter oParam = null;
			// In add mode a parameter is always built fresh. In edit mode the existing one is
			// looked up by name, and the null check below creates it if the widget lacks it.
			if (bAddMode) {
				oParam = new WidgetParameter();
				oParam.setWidgetId(oWidget.getId());
				oParam.setWidgetParamName(sParaName);
				oParam.setWidgetParamDesc(sParaDesc);
				oParam.setWidgetParamType(nParamType);
				oParam.setNotnull(nNotNull);
			} else {
				oParam = m_oIWidgetParameterMgr.findParameterByName(oWidget,
						sParaName);
			}

			if (oParam == null) {
				oParam = new WidgetParameter();
				oParam.setWidgetId(oWidget.getId());
				oParam.setWidgetParamName(sParaName);
				oParam.setWidgetParamDesc(sParaDesc);
				oParam.setWidgetParamType(nParamType);
				oParam.setNotnull(nNotNull);
			}

			// A non-empty literal default wins. Otherwise, if column 5 names a property, that
			// widget property becomes the default; for example, a row with an empty default and
			// WNAME in column 5 gets the widget's name.
			sDefaultValue = WidgetConstants.FIEXED_PARAMETERS[i][4];
			if (CMyString.isEmpty(sDefaultValue)
					&& !CMyString
							.isEmpty(WidgetConstants.FIEXED_PARAMETERS[i][5])) {
				sDefaultValue = oWidget
						.getPropertyAsString(WidgetConstants.FIEXED_PARAMETERS[i][5]);
			}
			oParam.setDefaultValue(CMyString.showNull(sDefaultValue));
			m_oIWidgetParameterMgr.saveWidgetParameter(loginUser, oParam);
		}// end for
	}

	/**
	 * 判断不同的Widget对象的名称是否有相同的.
	 *
	 * @param destWidget
	 *            Widget
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean existSimilarWidget(Widget destWidget) throws WCMException {
		String sWNameSearch = "";
		String sWhere = "";
		boolean bAddMode = destWidget.isAddMode();

		if (bAddMode) {
			sWNameSearch = destWidget.getPropertyAsString("WNAME");
		} else {
			sWNameSearch = destWidget
					.getNewPropertyAsString("WNAME");
		}
		// An empty name never counts as a duplicate.
		if (CMyString.isEmpty(sWNameSearch))
			return false;

		sWhere = "WNAME=?";
		// When editing, the widget's own row is excluded by id, so keeping an unchanged name is
		// not a conflict.
		if (!bAddMode) {
			sWhere += " AND WIDGETID<>?";
		}

		WCMFilter filter = new WCMFilter("XWCMWIDGET", sWhere, "",
				"WIDGETID");

		int nDestWidgetID = destWidget.getId();

		// Values are bound in placeholder order: the name first, then the id in edit mode.
		filter.addSearchValues(sWNameSearch);
		if (!bAddMode) {
			filter.addSearchValues(nDestWidgetID);
		}

		// The query runs as the context login user, not as a user supplied by the caller.
		Widgets widgets = Widgets.openWCMObjs(ContextHelper
				.getLoginUser(), filter);
		return (widgets.size() > 0) ? true : false;

	}

	/**
	 * 对Widget中的预览图片进行处理.
	 *
	 * @param sSrcPic
	 *            String
	 * @return String
	 * @throws WCMException
	 */
	private String copyFileToWebpic(String sSrcPic) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();

		String sFileFlag = filesMan.getFileFlag(sSrcPic);

		// A picture whose flag is already W0 is returned unchanged. Any other picture is copied
		// into W0 and the copy's name is returned, so the saved widget points to the copy.
		String sResultFilename = sSrcPic;

		// 如果图片不在W0目录下,则需要把它复制到W0目录下
		if (!"W0".equals(sFileFlag)) {
			sResultFilename = filesMan.copyWCMFile(sSrcPic, "W0");
		}

		return sResultFilename;
	}

	public String export(Widgets selWidgets) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		// FilesMan generates both the zip path and the temporary XML name under the ST flag; only
		// the zip's bare file name is returned.
		String zipFile = filesMan.getNextFilePathName("ST", "zip");
		CMyZip pkg = new CMyZip();
		String xmlFile = null;
		try {
			pkg.setEncoding("UTF-8");
			pkg.setZipFileName(zipFile);

			xmlFile = filesMan.getNextFileName("ST", "xml", null,
					true);

			// The XML describing all selected widgets goes into the zip first, followed by each
			// widget's picture.
			m_WidgetXmlConverter.toXMLFile(selWidgets, xmlFile);

			pkg.addToZip(xmlFile, false);

			Widget oWidget;
			for (int i = 0, nSize = selWidgets.size(); i < nSize; i++) {
				oWidget = (Widget) selWidgets.getAt(i);
				if (oWidget == null) {
					continue;
				}
				String wpic = CMyString.showNull(oWidget.getWidgetpic());
				// A JS file named by the widget's identity flag under WidgetPathHelper.getPath()
				// is added only if it exists, and only for widgets that have a picture.
				if (!CMyString.isEmpty(wpic)) {
					pkg.addToZip(getFullName(wpic), false);
					String wIdentiFlag = oWidget.getIdentityFlag(oWidget.getWname());
					String rootpath = WidgetPathHelper.getPath();
					String path= rootpath+wIdentiFlag+".js";
					if(CMyFile.fileExists(path)){
						pkg.addToZip(path, false);
					}				
				}
			}

			pkg.done();
		} catch (CMyException ex) {
			// 删除已经压缩好的包文件
			filesMan.deleteFile(zipFile);
			// On a zip failure the partial package is deleted and the error is rethrown as code
			// 1100.
			throw new WCMException(
					1100, "导出资源时，压缩文件失败.",
					ex);
		} finally {
			// The temporary XML is deleted on every path; an error while deleting it is only
			// printed.
			try {
				CMyFile.deleteFile(xmlFile);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return CMyFile.extractFileName(zipFile);
	}

	/**
	 * 从 zip 文件中导入资源信息.
	 */
	public Reports importWidgets(String packageFileName, int nConflictType)
			throws WCMException {

		// Reset for each import, so the results of earlier imports are not mixed in.
		m_importReports = new Reports("");

		if (CMyString.isEmpty(packageFileName))
			throw new WCMException(10, "文件为空.");

		packageFileName = getFullName(packageFileName);
		// Files are extracted to a sibling directory named unzip plus the current milliseconds,
		// ending with a separator so file names can be appended directly; for example,
		// /pkg/ST1.zip unpacks into /pkg/unzip<millis>/.
		String unzipDir = CMyString
				.setStrEndWith(CMyFile.extractFilePath(packageFileName) + "unzip"
						+ System.currentTimeMillis(), File.separatorChar);

		CMyUnZipFile unZipFile = new CMyUnZipFile(packageFileName, unzipDir);
		unZipFile.addFileExtFilters("xml");

		try {
			unZipFile.doUnZipAnd();
		} catch (CMyException e) {
			throw new WCMException(200,
					"解压缩文件失败.", e);
		}

		List xmlFilePaths = unZipFile.getFilteredFiles();
		// A null list of xml entries is rejected with code 10.
		if (xmlFilePaths == null)
			throw new WCMException(10,
					"导入的zip包中没有有效的描述资源信息的xml文件.");

		XmlObject[] widgets = null;
		// XML files are converted and imported one by one; a conversion error throws out of the
		// loop and leaves the remaining files unprocessed.
		for (int i = 0; i < xmlFilePaths.size(); i++) {
			widgets = convertXmlFile((String) xmlFilePaths.get(i));
			importWidgets(widgets, unzipDir, nConflictType);
		}

		m_importReports.setTitle("从Zip文件中导入资源");
		CMyFile.deleteDir(unzipDir);

		return m_importReports;
	}

	private void importWidgets(XmlObject[] widgets, String unzipDir,
			int nConflictType) throws WCMException {

		Widget oWidget = null;
		// Entries stay 0 for widgets that were ignored or failed, so each position still matches
		// its XML object.
		int[] widgetIDs = new int[widgets.length];
		for (int i = 0; i < widgets.length; i++) {
			oWidget = importWidgetInfo(widgets[i], unzipDir, nConflictType);
			if (oWidget != null)
				widgetIDs[i] = oWidget.getId();
		}

		m_importReports.setResultIds(widgetIDs);
	}

	private Widget importWidgetInfo(XmlObject widget, String unzipDir,
			int nConflictType) throws WCMException {
		if (widget == null)
			throw new WCMException(20,
					"无效的资源描述xml文件.");

		BaseObj baseObj = widget.getCurrentObj();
		Widget oWidget = null;
		String sResName = null;

		try {
			// The cast sits inside the try, so a record that is not a widget ends as a failed
			// report rather than an exception.
			oWidget = (Widget) baseObj;
			sResName = oWidget.getWname();
			// A fresh id is assigned before the name check; rename mode uses this id as the
			// suffix.
			oWidget.setNextId();

			// 判断是否已经存在同名的资源
			m_oThreadLocal4ExistSimilarWidget.set(Boolean.FALSE);
			// The flag is reset for every widget, so parameter import only ever sees this widget's
			// duplicate state.
			if (existSimilarWidget(oWidget)) {
				// 记录已存在同名资源的情况
				m_oThreadLocal4ExistSimilarWidget.set(Boolean.TRUE);

				// 1: 覆盖, 3: 改名保存, 2: 忽略
				if (nConflictType == 1) {
					// Overwrite keeps the stored row. It copies the imported properties onto it,
					// restores its old id, resets the creator and time to the login user and now,
					// saves it, and merges the parameters into it.
					WidgetThumbsHandler(oWidget, unzipDir);
					WidgetOwnerJsHandler(oWidget, unzipDir);
					Widget oWidgetDB = findWidgetByName(ContextHelper
							.getLoginUser(), sResName);
					int oldId = oWidgetDB.getId();
					oWidgetDB.setNewProperties(oWidget.getAllProperty());
					oWidgetDB.setProperty("WIDGETID", oldId);
					oWidgetDB.setProperty("CrUser", ContextHelper
							.getLoginUser().getName());
					oWidgetDB.setProperty("CrTime", CMyDateTime.now());
					oWidgetDB.save(ContextHelper
							.getLoginUser());
					importWidgetParameters(oWidgetDB, widget, nConflictType);
					m_importReports.addSucessedReport("导入资源["
							+ oWidgetDB.getWname()
							+ "]成功.");
					return oWidgetDB;
				} else if (nConflictType == 3) {
					changeWidgetName(oWidget, unzipDir);
				} else if (nConflictType == 2) {
					WCMException e = new WCMException("已存在名称为[" + sResName
							+ "]的资源,忽略该导入");
					m_importReports.addFailedReport(
							"已经存在同名的资源，您选择了忽略处理，所以忽略该资源[" + sResName + "]的导入", e);
					return null;
				}
			}
			// Reached for a new name, after a rename, or for an unknown conflict type. In the last
			// case, saveWidget's duplicate check throws and the widget is reported as failed.
			WidgetThumbsHandler(oWidget, unzipDir);
			WidgetOwnerJsHandler(oWidget, unzipDir);
		} catch (Exception e) {
			m_importReports.addFailedReport("导入资源失败.", e);
			return null;
		}

		try {
			// saveWidget repeats the duplicate check and also copies the picture into W0.
			oWidget.setCrUser(ContextHelper
					.getLoginUser());
			oWidget.setProperty("CrTime", CMyDateTime.now());
			saveWidget(ContextHelper
					.getLoginUser(), oWidget);
		} catch (Exception e) {
			m_importReports.addFailedReport("导入资源[" + oWidget.getWname()
					+ "]失败.", e);
			return null;
		}

		try {
			// A failure here marks the widget as failed in the report, even though the widget row
			// is already saved.
			importWidgetParameters(oWidget, widget, nConflictType);
		} catch (Exception e) {
			m_importReports.addFailedReport("导入资源[" + oWidget.getWname()
					+ "]失败.", e);
			return null;
		}
		m_importReports.addSucessedReport("导入资源[" + oWidget.getWname()
				+ "]成功.");
		return oWidget;
	}
	  private void WidgetOwnerJsHandler(Widget oWidget,String unzipDir) throws WCMException{
	    	try {      
	            // The JS file is found by the widget's identity flag; when the package has no such
	            // file nothing is copied, and copy errors are only reported.
	            String wIdentiFlag = oWidget.getIdentityFlag(oWidget.getWname());
	            String rootpath = WidgetPathHelper.getPath();
	    		String path_cp_js = unzipDir + wIdentiFlag+".js";
	    		String pasted_js = rootpath + wIdentiFlag+".js";
	    		if (CMyFile.fileExists(path_cp_js)){
					CMyFile.copyFile(path_cp_js, pasted_js);
	    		}
			} catch (Exception e) {
				m_importReports.addFailedReport("拷贝资源的附加处理Js时失败.", e);
			}
	    }

	private void WidgetThumbsHandler(Widget oWidget, String unzipDir) throws WCMException {
		String sThumbs = CMyString.showNull(oWidget.getWidgetpic());
		FilesMan filesMan = FilesMan.getFilesMan();

		if (!CMyString.isEmpty(sThumbs)) {
			// A name containing a path separator or colon, or equal to . or .., is refused, so the
			// copy stays inside unzipDir and the mapped target directory.
			if (!isPlainFileName(sThumbs)) {
				throw new WCMException(20, "无效的资源缩略图文件名[" + sThumbs + "].");
			}
			String path_cp = unzipDir + sThumbs;
			String pasted_dest = getFullName(sThumbs);
			String ext = CMyFile.extractFileExt(pasted_dest);
			String pasted_real = "";

			try {
				// If a file with that name already exists at the target, a new W0 name is
				// generated and set as the widget's picture, so the existing file is not
				// overwritten.
				if (CMyFile.fileExists(pasted_dest)) {
					pasted_real = filesMan.getNextFilePathName(
							"W0", ext);
					CMyFile.copyFile(path_cp, pasted_real);
					sThumbs = CMyFile.extractFileName(pasted_real);
					oWidget.setWidgetpic(sThumbs);
				} else {
					CMyFile.copyFile(path_cp, pasted_dest);
				}
			} catch (Exception e) {
				// Copy errors are reported and the import continues.
				m_importReports.addFailedReport("拷贝资源的缩略图失败.", e);
			}
		}
	}

	/**
	 * True only for a bare file name: a.png passes, while ../a.png and C:a.png fail.
	 */
	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(':') < 0 && !".".equals(name)
				&& !"..".equals(name);
	}

	/**
	 * 导入资源变量.
	 *
	 * @param oWidget
	 *            Widget
	 * @param widget
	 *            XmlObject
	 * @param nConflictType
	 *            int
	 * @throws WCMException
	 */
	private void importWidgetParameters(Widget oWidget, XmlObject widget,
			int nConflictType) throws WCMException {

		// Every child under the parameters tag is imported, in order.
		XmlObject[] widgetsParams = widget.getChild(Tag_WidgetParameters);

		for (int i = 0; i < widgetsParams.length; i++) {
			importWidgetParameterInfo(oWidget, widgetsParams[i], nConflictType);
		}
	}

	/**
	 * 导入单个資源变量.
	 *
	 * @param oWidget
	 *            Widget
	 * @param widget
	 *            XmlObject
	 * @param nConflictType
	 *            int
	 * @throws WCMException
	 */
	private void importWidgetParameterInfo(Widget oWidget, XmlObject widget,
			int nConflictType) throws WCMException {
		final BaseObj baseObj = widget.getCurrentObj();

		int nResID = oWidget.getId();
		WidgetParameter oWidgetParam = (WidgetParameter) baseObj;

		// A null converted object is rejected with code 20.
		if (oWidgetParam == null)
			throw new WCMException(20,
					"无效的资源变量对象.");

		String sParamValue = oWidgetParam.getDefaultValue();
		String sParamName = oWidgetParam.getWidgetParamName();

		// The third fixed parameter is looked up on the target widget and updated rather than
		// added. Its imported default is applied unless an existing widget is being overwritten,
		// in which case the stored value is kept.
		if (WidgetConstants.FIEXED_PARAMETERS[2][0].equalsIgnoreCase(sParamName)) {
			oWidgetParam = findWidgetParamByName(nResID, sParamName);
			// Comparing by identity works because only the Boolean.TRUE and Boolean.FALSE
			// constants are ever stored.
			boolean bExistSimilarWidget = (m_oThreadLocal4ExistSimilarWidget
					.get() == Boolean.TRUE) ? true : false;
			if (nConflictType != 1
					|| (!bExistSimilarWidget)) {
				oWidgetParam.setDefaultValue(sParamValue);
			}
		} else {
			// Every other parameter gets a fresh id and is checked for a name clash on this
			// widget.
			oWidgetParam.setNextId();
			if (m_oIWidgetParameterMgr.existWidgetParameter(oWidget,
					oWidgetParam)) {

				if (nConflictType == 1) {

					WidgetParameter oWidgetParamDB = findWidgetParamByName(
							nResID, sParamName);

					if (oWidgetParamDB != null) {
						String sParamValueDB = oWidgetParamDB
								.getDefaultValue();
						// Overwrite copies the imported properties onto the stored row but keeps
						// the old default when the type is unchanged. For example, a stored type-1
						// default survives an import of type 1 but is replaced by one of type 2.
						// The id and widget id are restored afterwards.
						boolean bSameType = (oWidgetParamDB
								.getWidgetParamType() == oWidgetParam
								.getWidgetParamType()) ? true : false;
						int nParamIDDB = oWidgetParamDB.getId();
						oWidgetParamDB
								.setNewProperties(oWidgetParam.getAllProperty());
						if (bSameType) {
							oWidgetParamDB.setPropertyWithString(
									"DEFAULTVALUE",
									sParamValueDB);
						}
						oWidgetParamDB.setProperty(
								"WIDGETPARAMETERID",
								nParamIDDB);
						oWidgetParamDB.setWidgetId(nResID);
						oWidgetParamDB.save();
					}
					return;
				} else if (nConflictType == 3) {
					// Rename mode gives the parameter a free name before it is saved.
					changeNameIfNescessary(oWidget, oWidgetParam);
				} else if (nConflictType == 2) {
					WCMException e = new WCMException("已存在名称为[" + sParamName
							+ "]的资源变量,忽略该导入");
					m_importReports.addFailedReport(
							"已经存在同名的资源变量，您选择了忽略处理，所以忽略该资源变量[" + sParamName
									+ "]的导入", e);
					return;
				}
			}

			// Links the parameter to the target widget's id in this system.
			oWidgetParam.setWidgetId(oWidget.getId());
		}

		// A failed save of one parameter is reported as a warning and does not fail the widget.
		try {
			m_oIWidgetParameterMgr.saveWidgetParameter(ContextHelper
					.getLoginUser(), oWidgetParam);
		} catch (Exception e) {
			m_importReports.addWarnedReport("导入资源变量["
					+ oWidgetParam.getWidgetParamName() + "]失败.", e);
		}
	}

	private WidgetParameter findWidgetParamByName(int nResID, String sParamName)
			throws WCMException {

		// Values bind in order: the widget id, then the parameter name.
		String sCondition = "WIDGETID =? and WIDGETPARAMNAME=?";

		WCMFilter filter = new WCMFilter("XWCMWIDGETPARAMETER", sCondition, "",
				"");

		filter.addSearchValues(nResID);
		filter.addSearchValues(sParamName);

		WidgetParameters params = WidgetParameters.openWCMObjs(null, filter);
		// Returns the first matching row.
		return (WidgetParameter) params.getAt(0);
	}

	private void changeNameIfNescessary(Widget oWidget,
			WidgetParameter oWidgetParam) throws WCMException {

		boolean bSameName = m_oIWidgetParameterMgr.existWidgetParameter(
				oWidget, oWidgetParam);
		if (bSameName == false) {
			// 如果不存在同名的资源变量 则直接返回
			return;
		} else {
			// 如果存在同名的资源变量 则对该资源变量的名称修改
			int nCount = 0;
			// The suffix accumulates on the current name: title becomes title0, then title01, then
			// title012, until no clash remains.
			while (bSameName) {
				String sParamName = oWidgetParam.getWidgetParamName();
				oWidgetParam.setWidgetParamName(sParamName + nCount);
				nCount++;
				bSameName = m_oIWidgetParameterMgr.existWidgetParameter(
						oWidget, oWidgetParam);
			}

		}
	}

	private void changeWidgetName(Widget oWidget, String unzipDir) throws WCMException {
		boolean bSameName = existSimilarWidget(oWidget);
		int nCount = 1;

		String sResName = oWidget.getWname();

		// Each pass appends an underscore and the widget id; for example, News with id 57 becomes
		// News_57. The JS file in unzipDir is then renamed to the new identity flag, so that
		// WidgetOwnerJsHandler finds it later.
		while (bSameName) {
			String wIdentiFlag = oWidget.getIdentityFlag(oWidget.getWname());
			String path_cp_js = unzipDir + wIdentiFlag+".js";			
			sResName += "_" + oWidget.getId();
			oWidget.setPropertyWithString("Wname", sResName);
			String pasted_js = unzipDir + oWidget.getIdentityFlag(sResName)+".js";
			File f = new File(path_cp_js);
			if (f.exists()){
				File p = new File(pasted_js);
  			  f.renameTo(p);
			}	
			nCount++;

			// 判断修改后的资源名称是否仍然已经存在相同的资源包.
			bSameName = existSimilarWidget(oWidget);

			if (bSameName) {
				changeWidgetName(oWidget, unzipDir);
			}
		} // end while
	}

	/**
	 * 把一个xml文件中的资源描述信息转换为对象.
	 *
	 * @param xmlFile
	 *            String
	 * @return XmlObject[]
	 * @throws WCMException
	 */
	private XmlObject[] convertXmlFile(String xmlFile) throws WCMException {
		XmlObject[] xmlObjs = null;
		try {
			// Any Throwable raised while parsing, errors included, is wrapped as code 150.
			xmlObjs = m_converter.convertXml(xmlFile, null, null);
		} catch (Throwable e) {
			throw new WCMException(
					150,
					"转换XML文件失败!不是一个有效的资源描述xml文件", e);
		}

		return xmlObjs;
	}

	/**
	 * 获得文件的完整路径名
	 *
	 * @param name
	 *            String
	 * @return String
	 * @throws WCMException
	 */
	private String getFullName(String name) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		// A name that is not an existing file is prefixed with the directory FilesMan maps for it.
		if (!CMyFile.fileExists(name)) {// 文件不存在时,按文件名映射出所在目录
			String path = filesMan.mapFilePath(name, 0);
			name = path + name;
		}
		return name;
	}

	public Widget findWidgetByName(User loginUser, String widgetName)
			throws WCMException {
		// Sorted by newest id first, so the most recently created widget with that name is
		// returned, or null if there is none.
		WCMFilter filter = new WCMFilter(null,
				"WNAME=?",
				"WIDGETID desc");
		filter.addSearchValues(widgetName);

		Widgets widgets = Widgets.openWCMObjs(loginUser, filter);
		return (widgets.size() > 0) ? (Widget) widgets.getAt(0) : null;
	}
}
