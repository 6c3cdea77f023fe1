/*
 * Manages widgets: it deletes them with their parameters, saves them with a fixed set of built-in
 * parameters, checks for name clashes, and moves them in and out as zip packages. Export writes
 * the widgets to an XML file, then zips that file with each widget's thumbnail and its matching
 * ".js" file. Import unzips a package and turns each XML file into widgets and their parameters.
 * An import mode decides what happens on a name clash: 1 overwrites, 2 skips and 3 renames.
 * Outcomes go into a Reports object that the current import owns.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.List;

public class WidgetMgr implements IWidgetMgr {
	/**
	 * Results of the running import, replaced at the start of each zip import; the private import
	 * helpers add their success, failure and warning entries here, so they must run only after
	 * importWidgets(String, int) has reset it.
	 */
	private Reports m_importReports; 
	/**
	 * Static but reassigned by every constructor, so all instances share whichever converter was
	 * created last.
	 */
	private static WidgetXmlConverter m_WidgetXmlConverter = null;
	/**
	 * Turns package XML into persistent objects; it only recognises the three tags registered in
	 * registerConverter.
	 */
	private XmlToObjConverter m_converter = null;
	private IWidgetParameterMgr m_oIWidgetParameterMgr = null;
	private static final String Tag_WidgetParameters = "XWCMWIDGETPARAMETERS";
	/**
	 * Per-thread flag set by importWidgetInfo to say whether the widget being imported clashed
	 * with an existing name; importWidgetParameterInfo reads it later in the same thread to decide
	 * how to treat the fixed parameter at index 2.
	 */
	private ThreadLocal m_oThreadLocal4ExistSimilarWidget = new ThreadLocal();
	public WidgetMgr() {
		m_WidgetXmlConverter = new WidgetXmlConverter();
		m_converter = new XmlToObjConverter(1);
		this.m_oIWidgetParameterMgr = (IWidgetParameterMgr) DreamFactory.createObjectById("IWidgetParameterMgr");
		registerConverter();
	}
	
	/**
	 * Maps the widget, parameter and parameter-list XML tags to their classes so the converter can
	 * build typed objects; XML using any other tag is not mapped to these classes.
	 */
	private void registerConverter() {
		m_converter.registPersistentObj("XWCMWIDGET", Widget.class);
		m_converter.registPersistentObj("XWCMWIDGETPARAMETER", WidgetParameter.class);
		m_converter.registPersistentObj("XWCMWIDGETPARAMETERS", WidgetParameters.class);
	}
	
	@Override
	public boolean delete(User _oCurrUser, Widget _oCurrWidget)
			throws Exception {
		// Parameters are removed one by one before the widget row itself; the result is true only
		// when the widget delete reports exactly one affected row.
		WidgetParameters oWidgetParameters = m_oIWidgetParameterMgr.query(_oCurrWidget);
		int nSize = oWidgetParameters.size();
		for (int i = 0; i < nSize; i++) {
			WidgetParameter oWidgetParameter = (WidgetParameter)oWidgetParameters.getAt(i);
			if (oWidgetParameter != null) {
				m_oIWidgetParameterMgr.delete(_oCurrUser, oWidgetParameter);
			}
		}
		return _oCurrWidget.delete(_oCurrUser) == 1;
	}

	@Override
	public Widgets query(User _oCurrUser, WCMFilter _oFilter) throws Exception {
		Widgets oWidgets = Widgets.openWCMObjs(_oCurrUser, _oFilter);
		return oWidgets;
	}

	@Override
	public Widget saveWidget(User _oCurrUser, Widget _oCurrWidget) throws Exception {
		 if (_oCurrWidget == null)
		      throw new WCMException(200006, "无效的Widget对象，无法保存.");
		 boolean bAddMode = _oCurrWidget.isAddMode();

		 // A new widget still has its name in the ordinary property, while an edited one holds the
		 // pending name among its new properties.
		 String sWidgetName = (_oCurrWidget.isAddMode()) ? _oCurrWidget.getPropertyAsString("WNAME") : _oCurrWidget.getNewPropertyAsString("WNAME");
		 
		 if (existSimilarWidget(_oCurrWidget)) {
		      throw new WCMException(1008, "已经存在名称为[" + sWidgetName + "]的资源.");
		    }
		 
		 // The thumbnail is copied into the "W0" file area only when it is new or has changed, so
		 // saving an edit that leaves the picture alone copies nothing.
		 if (bAddMode) {
		      String sPicFileName = _oCurrWidget.getWidgetpic();

		      if (!(CMyString.isEmpty(sPicFileName)))
		        _oCurrWidget.setWidgetpic(copyFileToWebpic(sPicFileName));
		    } else {
		      if (_oCurrWidget.isChangeProperty("WIDGETPIC")) {
		        String sNewPic = _oCurrWidget.getNewPropertyAsString("WIDGETPIC");

		        if (!(CMyString.isEmpty(sNewPic))) {
		          _oCurrWidget.setWidgetpic(copyFileToWebpic(sNewPic));
		        }
		      }
		    }
		 
		 _oCurrWidget.save(_oCurrUser);
		 
		 // Runs after save so that the widget has its id, which each built-in parameter uses as
		 // its widget id.
		 saveInherentParam(_oCurrUser, _oCurrWidget, bAddMode);
		 
		 return _oCurrWidget;
	}

	private void saveInherentParam(User _oCurrUser, Widget _oCurrWidget, boolean isAddMode) throws WCMException {
		 if (_oCurrWidget == null) {
	      throw new WCMException(200006, "无效的Widget对象，无法保存.");
	    }

	    // Each row of FIEXED_PARAMETERS is read by position: 0 name, 1 description, 2 type and 3
	    // not-null flag (both parsed as int), 4 default value, and 5 the widget property that
	    // supplies the default when column 4 is empty.
	    for (int i = 0; i < WidgetConstants.FIEXED_PARAMETERS.length; ++i) {
	      WidgetParameter oWidgetParameter = null;

	      String sParamName = WidgetConstants.FIEXED_PARAMETERS[i][0];

	      if (isAddMode) {
	        oWidgetParameter = new WidgetParameter();
	        oWidgetParameter.setWidgetId(_oCurrWidget.getId());
	        oWidgetParameter.setWidgetParamName(sParamName);
	        oWidgetParameter.setWidgetParamDesc(WidgetConstants.FIEXED_PARAMETERS[i][1]);
	        oWidgetParameter.setWidgetParamType(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][2]));
	        oWidgetParameter.setNotnull(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][3]));
	      } else {
	        // In edit mode the existing parameter is reused by name; if it is missing, the block
	        // below creates it, so older widgets gain any built-in parameter they lack.
	        oWidgetParameter = this.m_oIWidgetParameterMgr.findParameterByName(_oCurrWidget, sParamName);
	      }

	      if (oWidgetParameter == null) {
	        oWidgetParameter = new WidgetParameter();
	        oWidgetParameter.setWidgetId(_oCurrWidget.getId());
	        oWidgetParameter.setWidgetParamName(sParamName);
	        oWidgetParameter.setWidgetParamDesc(WidgetConstants.FIEXED_PARAMETERS[i][1]);
	        oWidgetParameter.setWidgetParamType(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][2]));
	        oWidgetParameter.setNotnull(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][3]));

	      }
	      String sDefaultValue = WidgetConstants.FIEXED_PARAMETERS[i][4];
	      // Example: a row with an empty column 4 and "WNAME" in column 5 gets the widget's own
	      // name as its default.
	      if (CMyString.isEmpty(sDefaultValue)) {
	        String sDBParamName = WidgetConstants.FIEXED_PARAMETERS[i][5];
	        if (!CMyString.isEmpty(sDBParamName)) {
	          sDefaultValue = _oCurrWidget.getPropertyAsString(sDBParamName);
	        }
	      }

	      oWidgetParameter.setDefaultValue(CMyString.showNull(sDefaultValue));

	      this.m_oIWidgetParameterMgr.saveWidgetParameter(_oCurrUser, oWidgetParameter);
	    }
	}
	
	/**
	 * Returns false when the name is empty, so a nameless widget never counts as a duplicate.
	 */
	public boolean existSimilarWidget(Widget _oCurrWidget) throws WCMException {
		boolean bAddMode = _oCurrWidget.isAddMode();
		String sWidgetName = null;
		if (bAddMode)
			sWidgetName = _oCurrWidget.getPropertyAsString("WNAME");
		else {
			sWidgetName = _oCurrWidget.getNewPropertyAsString("WNAME");
		}

		if (CMyString.isEmpty(sWidgetName)) {
			return false;
		}
		String sWhere = "WNAME=?";
		// When editing, the widget's own row is excluded by id, so keeping an unchanged name is
		// not treated as a clash.
		if (bAddMode == false) {
			sWhere = sWhere + " AND WIDGETID<>?";
		}
		WCMFilter oFilter = new WCMFilter("XWCMWIDGET", sWhere, "", "WIDGETID");
		int nWidgetId = _oCurrWidget.getId();
		oFilter.addSearchValues(sWidgetName);
		if (bAddMode == false) {
			oFilter.addSearchValues(nWidgetId);
		}
		// The lookup runs as the logged-in user from ContextHelper, not as the user passed to
		// saveWidget.
		Widgets oWidgets = Widgets.openWCMObjs(ContextHelper.getLoginUser(),oFilter);
		
		return oWidgets.size() > 0;
	}

	/**
	 * Returns the file name unchanged when FilesMan already tags it "W0"; otherwise it returns the
	 * name of a copy made in that area.
	 */
	private String copyFileToWebpic(String _sFileName) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		String sFileFlag = filesMan.getFileFlag(_sFileName);
		String sNewFileName = _sFileName;
		if (!"W0".equals(sFileFlag)) {
			sNewFileName = filesMan.copyWCMFile(_sFileName, "W0");
		}
		return sNewFileName;
	}

	@Override
	public String export(Widgets _oWidgets) throws WCMException {
		FilesMan aFilesMan = FilesMan.getFilesMan();
		// The zip is named under the "ST" flag; only its file name is returned, so callers must
		// map it back to a path themselves.
		String sPathName = aFilesMan.getNextFilePathName("ST", "zip");
		CMyZip oCMyZip = new CMyZip();
		String sXmlFile = null;
		try {
			oCMyZip.setEncoding("utf-8");
			oCMyZip.setZipFileName(sPathName);
			// A temporary XML file holds the serialised widgets; the finally block deletes it
			// whether zipping worked or not.
			sXmlFile = aFilesMan.getNextFileName("ST", "xml", null, true);
			m_WidgetXmlConverter.toXMLFile(_oWidgets, sXmlFile);	
			//添加XML文件
			oCMyZip.addToZip(sXmlFile, false);
			int nSize = _oWidgets.size();
			for (int i = 0; i < nSize; i++ ) {
				Widget currWidget = (Widget)_oWidgets.getAt(i);
				if (currWidget != null) {
					String sWidgetThumbs = CMyString.showNull(currWidget.getWidgetpic());
					if (!CMyString.isEmpty(sWidgetThumbs)) {
						String sFullFileName = getFullName(sWidgetThumbs);
						//将缩略图加进去
						oCMyZip.addToZip(sFullFileName, false);
						// The script file shares its base name with the widget's identity flag,
						// which is the same rule the import handlers and changeWidgetName use to
						// find it again.
						String sIdentityName = currWidget.getIdentityFlag(currWidget.getWname());
						String sRelateJsPath = WidgetPathHelper.getPath();
						String sFullName = sRelateJsPath + sIdentityName + ".js";
						if (CMyFile.fileExists(sFullName)) {
							oCMyZip.addToZip(sFullName, false);
						} 
					}
				}
			}
			oCMyZip.done();
		} catch (CMyException ex) {
			// A failed zip is removed so that no partial package is left behind before the error
			// is thrown as code 1100.
			aFilesMan.deleteFile(sPathName);
			throw new WCMException(1100, "导出资源时，压缩文件失败.",
					ex);
		} finally {
			try {
				CMyFile.deleteFile(sXmlFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return CMyFile.extractFileName(sPathName);
	}

	@Override
	public Reports importWidgets(String _sFile, int _nImportMode) throws WCMException {
		m_importReports = new Reports("");
		if (CMyString.isEmpty(_sFile)) {
			throw new WCMException(10, "文件为空.");
		}
		String sFullFile = getFullName(_sFile);
		// Example: for /data/ST/pkg.zip this unzips into something like
		// /data/ST/unzip1700000000000/; the trailing separator matters because later paths are
		// built by plain concatenation with file names.
		String sUnZipPath = CMyFile.extractFilePath(sFullFile) + "unzip"+ System.currentTimeMillis();
		sUnZipPath = CMyString.setStrEndWith(sUnZipPath, File.separatorChar);
		CMyUnZipFile uzf = new CMyUnZipFile(sFullFile, sUnZipPath);

		// Only XML entries are put in the filtered list that drives the import; thumbnails and
		// scripts are still unpacked and are read from disk by the handlers.
		uzf.addFileExtFilters("xml");
		try {
			uzf.doUnZipAnd();
		} catch (CMyException e) {
			throw new WCMException(200, "解压缩文件失败.", e);
		}

		List xmlFiles = uzf.getFilteredFiles();

		if (xmlFiles == null) {
			throw new WCMException(10,	"导入的zip包中没有有效的描述资源信息的xml文件.");
		}
		String xmlFile = null;
		for (int i = 0; i < xmlFiles.size(); i++) {
			xmlFile = (String) xmlFiles.get(i);
			XmlObject[] xmlObjects = convertXmlFile(xmlFile);
			importWidgets(xmlObjects, sUnZipPath, _nImportMode);
		}
		//导入报表的标题
		m_importReports.setTitle("从Zip文件中导入资源");
		// The unzip directory is deleted only after every XML file has been handled, because the
		// thumbnail and script handlers copy from it.
		CMyFile.deleteDir(sUnZipPath);
		return m_importReports;
	}
	
	private void importWidgets(XmlObject[] _xmlObjects, String sUnZipPath, int _nImportMode) throws WCMException {
		// Positions whose import failed or was skipped keep the default id 0.
		int[] resultIds = new int[_xmlObjects.length];
		for (int i = 0; i < _xmlObjects.length; i++) {
			Widget result = importWidgetInfo(_xmlObjects[i], sUnZipPath, _nImportMode);
			if (result != null) {
				resultIds[i] = result.getId();
			}
		}
		m_importReports.setResultIds(resultIds);
	}
	
	
	private Widget importWidgetInfo(XmlObject _xmlObject, String sUnZipPath, int _nImportMode) throws WCMException {
		if (_xmlObject == null) {
			throw new WCMException(20, "无效的资源描述xml文件.");
		}
		BaseObj currObj = _xmlObject.getCurrentObj();
		Widget oWidget = null;
		
		try {
			oWidget = (Widget) currObj;
			String sWidgetName = oWidget.getWname();
			// The imported widget is given a fresh id so that it never reuses the id that was
			// stored in the package.
			oWidget.setNextId();
					
			//检查是否存在同名的资源
			m_oThreadLocal4ExistSimilarWidget.set(Boolean.FALSE);
			// Any mode other than 1, 2 or 3 falls through to the plain save, where saveWidget's
			// own duplicate check throws 1008; the catch below then records that as a failure.
			if (existSimilarWidget(oWidget)) {
				//存在同名的资源
				m_oThreadLocal4ExistSimilarWidget.set(Boolean.TRUE);
				if (_nImportMode == 1) {
					// 1:覆盖同名的资源
					WidgetThumbsHandler(oWidget, sUnZipPath);
					WidgetOwnerJsHandler(oWidget, sUnZipPath);
					
					// In overwrite mode the existing row takes every imported property, but its
					// own id is restored and the creator and time are reset to the current user
					// and now.
					Widget oldWidget = findWidgetByName(ContextHelper.getLoginUser(), sWidgetName);
					int nOldWidgetId = oldWidget.getId();
					oldWidget.setNewProperties(oWidget.getAllProperty());
					oldWidget.setProperty("WIDGETID", nOldWidgetId);
					oldWidget.setProperty("CrUser", ContextHelper.getLoginUser().getName());
					oldWidget.setProperty("CrTime", CMyDateTime.now());
					oldWidget.save(ContextHelper.getLoginUser());
					importWidgetParameters(oldWidget,_xmlObject,_nImportMode);
					m_importReports.addSucessedReport("导入资源[" + oldWidget.getWname() + "]成功.");
					return oldWidget;
					
				} else if (_nImportMode == 3) {
					// 3:重命名导入
					changeWidgetName(oWidget, sUnZipPath);
				} else if (_nImportMode == 2) {
					// 2:忽略导入
					WCMException e = new WCMException("已存在名称为[" + sWidgetName + "]的资源,忽略该导入");
					m_importReports.addFailedReport("已经存在同名的资源，您选择了忽略处理，所以忽略该资源[" + sWidgetName + "]的导入", e);
					return null;
				}		
			} 
			// Reached for a new name, or after mode 3 has renamed the widget and its script in the
			// unzip folder, so the handlers copy files under the final name.
			WidgetThumbsHandler(oWidget, sUnZipPath);
			WidgetOwnerJsHandler(oWidget, sUnZipPath);
						
		} catch (Exception ex) {
			m_importReports.addFailedReport("导入资源失败.", ex);
			return null;
		}
		try {
			oWidget.setCrUser(ContextHelper.getLoginUser());
			oWidget.setProperty("CrTime", CMyDateTime.now());
			// saveWidget runs the duplicate check again and creates the built-in parameters before
			// the parameters from the package are imported.
			saveWidget(ContextHelper.getLoginUser(), oWidget);
		} catch (Exception ex) {
			m_importReports.addFailedReport("导入资源[" + oWidget.getWname() + "]失败.", ex);
			return null;
		}
		try {
			importWidgetParameters(oWidget,_xmlObject,_nImportMode);
		} catch (Exception ex) {
			m_importReports.addFailedReport("导入资源[" + oWidget.getWname() + "]失败.", ex);
			return null;
		}
		m_importReports.addSucessedReport("导入资源[" + oWidget.getWname() + "]成功.");
		return oWidget;
	}
	
	/**
	 * Problems here are recorded in the report and never thrown, so a bad or missing script does
	 * not stop the widget import.
	 */
	private void WidgetOwnerJsHandler(Widget widget, String unZipPath)  throws WCMException {
		try {
			String sIdentityName = widget.getIdentityFlag(widget.getWname());
			//找到解压缩后的附加文件信息
			String sRelateJsPath = WidgetPathHelper.getPath();
			// The check rejects names that contain a path separator or are "." or "..", so the
			// copy stays inside the script directory.
			if (!isPlainFileName(sIdentityName + ".js")) {
				throw new WCMException("资源的附加处理Js文件名[" + sIdentityName + ".js]无效.");
			}
			String sUnZipFileName = unZipPath + sIdentityName + ".js";
			String sRealFullName = sRelateJsPath + sIdentityName + ".js";
			if (CMyFile.fileExists(sUnZipFileName)) {
				CMyFile.copyFile(sUnZipFileName, sRealFullName);
			}
		} catch (Exception ex) {
			m_importReports.addFailedReport("拷贝资源的附加处理Js时失败.", ex);
		}
	}
	
	/**
	 * If a file with the thumbnail's name already exists on the server, the picture is copied
	 * under a new "W0" name and the widget is pointed at it, so the existing file is kept;
	 * otherwise the file is copied to the mapped full path under its original name.
	 */
	private void WidgetThumbsHandler(Widget oWidget, String sUnZipPath)  throws WCMException {
		String sWidgetThumbs = CMyString.showNull(oWidget.getWidgetpic());
		FilesMan aFilesMan = FilesMan.getFilesMan();
		if (!CMyString.isEmpty(sWidgetThumbs)) {
			if (!isPlainFileName(sWidgetThumbs)) {
				m_importReports.addFailedReport("拷贝资源的缩略图失败.",
						new WCMException("资源的缩略图文件名[" + sWidgetThumbs + "]无效."));
				return;
			}
			String sUnzipFullName = sUnZipPath + sWidgetThumbs;
			String sFullFileName = getFullName(sWidgetThumbs);
			String sExt = CMyFile.extractFileExt(sFullFileName);
			try {
				if (CMyFile.fileExists(sFullFileName)) {
					String sNewFileName = aFilesMan.getNextFilePathName("W0", sExt);
					CMyFile.copyFile(sUnzipFullName, sNewFileName);
					oWidget.setWidgetpic(CMyFile.extractFileName(sNewFileName));
				} else {
					CMyFile.copyFile(sUnzipFullName, sFullFileName);
				}
			} catch (Exception ex) {
				m_importReports.addFailedReport("拷贝资源的缩略图失败.", ex);
			}
		}
	}
	
	private void importWidgetParameters(Widget _oWidget, XmlObject _xmlObject, int _nImportMode)  throws WCMException {
		// Only the children under the XWCMWIDGETPARAMETERS tag are imported; each is tied to the
		// widget, which by now has been saved.
		XmlObject[] widgetParameterObjs = _xmlObject.getChild(Tag_WidgetParameters);
		for (int i = 0; i < widgetParameterObjs.length; i++) {
			// 将该变量和相应的资源捆绑在一起
			importWidgetParameterInfo(_oWidget, widgetParameterObjs[i],	_nImportMode);
		}
	}
	
	private void importWidgetParameterInfo(Widget _oWidget, XmlObject _xmlObject,
			int _nImportMode)  throws WCMException {
		BaseObj currObj = _xmlObject.getCurrentObj();
		int nWidgetId = _oWidget.getId();
				
		WidgetParameter currWidgetParameter = (WidgetParameter)currObj;
		if (currWidgetParameter==null)
			throw new WCMException(20, "无效的资源变量对象.");

		String sDefalutValue = currWidgetParameter.getDefaultValue();
		String sParameterName = currWidgetParameter.getWidgetParamName();
		
		// The parameter named in FIEXED_PARAMETERS[2][0] was already created by saveWidget, so its
		// server row is updated instead of a new one being inserted.
		boolean bIsHeadDisplay = WidgetConstants.FIEXED_PARAMETERS[2][0].equalsIgnoreCase(sParameterName);
		if (bIsHeadDisplay) {
			//标题显示的缺省值以服务器为准
			currWidgetParameter = findWidgetParamByName(nWidgetId, sParameterName);
			if (currWidgetParameter != null) {
				boolean bExistSimilar = m_oThreadLocal4ExistSimilarWidget.get() ==Boolean.TRUE;
				// The imported default is applied except when an existing widget was overwritten
				// (mode 1 with a name clash); in that case the server's value is kept.
				if (!(_nImportMode ==1 && bExistSimilar)) {
					currWidgetParameter.setDefaultValue(sDefalutValue);
				}				
			}
		} else {
			currWidgetParameter.setNextId();
			//导入非特殊的资源变量
			if (m_oIWidgetParameterMgr.existWidgetParameter(_oWidget,currWidgetParameter)) {
				//存在同名的资源变量
				if (_nImportMode == 1) {
					// 1:覆盖同名的资源变量
					WidgetParameter oldWidgetParameter = findWidgetParamByName(nWidgetId,sParameterName);
					if (oldWidgetParameter !=null) {
						String sOldDefaultValue = oldWidgetParameter.getDefaultValue();
						int nOldWidgetParamType = oldWidgetParameter.getWidgetParamType();
						// When overwriting, the old default survives only if the parameter type is
						// unchanged, because a value stored for another type may not fit the new
						// one; the old id and the widget id are restored after the properties are
						// copied over.
						boolean bSameType = (nOldWidgetParamType == currWidgetParameter.getWidgetParamType());
						int nOldWidgetParameterId = oldWidgetParameter.getId();
						oldWidgetParameter.setNewProperties(currWidgetParameter.getAllProperty());
						if (bSameType)
							oldWidgetParameter.setPropertyWithString("DEFAULTVALUE",sOldDefaultValue);
						
						oldWidgetParameter.setProperty("WIDGETPARAMETERID", nOldWidgetParameterId);
						oldWidgetParameter.setWidgetId(nWidgetId);
						oldWidgetParameter.save();
					}
					return;
				} else if (_nImportMode == 3) {
					// 3:重命名导入
					changeNameIfNescessary(_oWidget,currWidgetParameter);
				} else if (_nImportMode == 2) {
					// 2:忽略导入
					WCMException e = new WCMException("已存在名称为["+ sParameterName+ "]的资源变量,忽略该导入");
					m_importReports.addFailedReport("已经存在同名的资源变量，您选择了忽略处理，所以忽略该资源变量[" + sParameterName+ "]的导入", e);
					return;
				}
			}
			//和资源关联起来
			currWidgetParameter.setWidgetId(nWidgetId);	
		}
			
		try {
			// A failed parameter save is logged as a warning rather than a failure, so the widget
			// itself still counts as imported.
			m_oIWidgetParameterMgr.saveWidgetParameter(ContextHelper.getLoginUser(), currWidgetParameter);
		} catch (Exception ex) {
			m_importReports.addWarnedReport( "导入资源变量[" + currWidgetParameter.getWidgetParamName() + "]失败.", ex);
		}
	}
	
	private WidgetParameter findWidgetParamByName(int _nWidgetId, String _sParamName) throws WCMException {
		String sWhere = "WIDGETID =? and WIDGETPARAMNAME=?";
		WCMFilter filter = new WCMFilter("XWCMWIDGETPARAMETER", sWhere, "", "");
		filter.addSearchValues(_nWidgetId);
		filter.addSearchValues(_sParamName);
		// The lookup is made with a null user; the first matching row is returned, or null if none
		// matches.
		WidgetParameters currWidgetParameters = WidgetParameters.openWCMObjs(null,filter);
		return(WidgetParameter)((currWidgetParameters.size() > 0) ? 
				currWidgetParameters.getAt(0) : null);
	}
	
	private void changeNameIfNescessary(Widget _oCurrWidget, WidgetParameter _oCurrWidgetParameter)  throws WCMException {
		boolean bSimName = m_oIWidgetParameterMgr.existWidgetParameter(_oCurrWidget, _oCurrWidgetParameter);
		if (!bSimName)
			return;
		
		int nCount = 0;
		// Suffixes pile up because each pass appends to the name already changed: "size" becomes
		// "size0", then "size01", then "size012", until no parameter of that widget has the name.
		while (bSimName)		{
			String sNewWidgetParameterName = _oCurrWidgetParameter.getWidgetParamName();
			sNewWidgetParameterName = sNewWidgetParameterName + nCount;
			 _oCurrWidgetParameter.setWidgetParamName(sNewWidgetParameterName);
			 bSimName = m_oIWidgetParameterMgr.existWidgetParameter(_oCurrWidget,_oCurrWidgetParameter);
			 nCount++;
		}
	}
	
	private void changeWidgetName(Widget _oCurrWidget, String _sUnZipPath) throws WCMException  {
		int nCount = 1;
	
		boolean bSimName = existSimilarWidget(_oCurrWidget);
		String sNewWidgetName = _oCurrWidget.getWname();
		while (bSimName) {
			//转换附加文件的名字
			String sIdentityName = _oCurrWidget.getIdentityFlag(_oCurrWidget.getWname());
			String sOldFullName = _sUnZipPath + sIdentityName + ".js";
			// Example: a clashing "Clock" with new id 57 becomes "Clock_57", and if that is also
			// taken the recursive call makes it "Clock_57_57".
			sNewWidgetName = sNewWidgetName + "_" + _oCurrWidget.getId();
			_oCurrWidget.setPropertyWithString("Wname", sNewWidgetName);
			
			String sNewIdentityName = _oCurrWidget.getIdentityFlag(sNewWidgetName);
			String sNewFullName = _sUnZipPath + sNewIdentityName + ".js";
			// The unpacked script is renamed to match the new identity flag so that
			// WidgetOwnerJsHandler finds it later; both names must pass isPlainFileName before the
			// rename happens.
			FileStore oldFile = new FileService(sOldFullName);
			if (isPlainFileName(sIdentityName + ".js") && isPlainFileName(sNewIdentityName + ".js")
					&& oldFile.exists()) {
				FileStore newFile = new FileService(sNewFullName);
				oldFile.renameTo(newFile);
			}
			nCount++;
			bSimName = existSimilarWidget(_oCurrWidget);
			if (bSimName) {
				changeWidgetName(_oCurrWidget, _sUnZipPath);
			}
		}
	}
	
	private XmlObject[] convertXmlFile(String _sXmlFile) throws WCMException {
		try {
		     
			XmlObject[] xmlObjects = m_converter.convertXml(_sXmlFile, null, null);
			
		     return xmlObjects;
		 }
		 catch (Throwable t) {
		     // Any problem while parsing, including errors that are not exceptions, is reported as
		     // code 150, meaning an invalid widget description file.
		     throw new WCMException(150, "转换XML文件失败!不是一个有效的资源描述xml文件", t);
		 }
	}
	
	private static boolean isPlainFileName(String _sName) {
		// Example: "thumb.png" passes, while "../x.png", "a\\b.png", ".." and the empty string are
		// rejected.
		return !CMyString.isEmpty(_sName) && _sName.indexOf('/') < 0
				&& _sName.indexOf('\\') < 0 && !".".equals(_sName)
				&& !"..".equals(_sName);
	}
	
	private String getFullName(String _sFile) throws WCMException {
		FilesMan filesMan = FilesMan.getFilesMan();
		// A name that does not exist as given is treated as a bare file name and prefixed with the
		// directory that FilesMan maps it to; an existing path is returned unchanged.
		if (!CMyFile.fileExists(_sFile)) {
			String sPath = filesMan.mapFilePath(_sFile, 0);
			_sFile = sPath + _sFile;
		}
		return _sFile;
	}
	
	@Override
	public Widget findWidgetByName(User _oCurrUser,String sWidgetName) throws WCMException {
		// Ordering by WIDGETID descending means that, when several widgets share a name, the one
		// with the highest id is returned; null is returned when there is none.
		WCMFilter filter = new WCMFilter((String)null,"WNAME=?","WIDGETID desc");
		filter.addSearchValues(sWidgetName);
		Widgets oWidgets =Widgets.openWCMObjs(_oCurrUser,filter);
		return (oWidgets.size()>0) ? (Widget)oWidgets.getAt(0) : null; 
	}

}
