/*
 * Manages widget records and their parameters: saving with a duplicate-name check, thumbnail
 * relocation and creation of the fixed parameters; deleting; exporting to a zip; and importing
 * such a zip. Export writes one XML description plus each widget's thumbnail and matching js file
 * into the zip. Import unzips to a temporary directory, turns every XML file into objects and
 * stores each widget, then its parameters, settling name clashes by handle mode 1 (overwrite), 2
 * (skip) or 3 (rename). Import results go into the instance's report, and a thread-local flag
 * carries "this widget already existed" from the widget step to its parameter step.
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
	 * Static but reassigned by every constructor, so all instances share whichever converter was
	 * built last; export uses it to write the XML description.
	 */
	private static WidgetXmlConverter m_WidgetXmlConverter = null;
	
	/**
	 * Import reader; it only recognises the tags added in registerConverter, so that call must
	 * follow its creation.
	 */
	private XmlToObjConverter m_converter = null;
	
	private IWidgetParameterMgr m_oIWidgetParameterMgr = null;
	
	//报表对象
	private Reports m_importReports;
	
	public WidgetMgr(){
		m_WidgetXmlConverter = new WidgetXmlConverter();
		m_converter = new XmlToObjConverter(1);
		m_oIWidgetParameterMgr = (IWidgetParameterMgr) DreamFactory.createObjectById("IWidgetParameterMgr");
		registerConverter();
	}
	
	private static final String Tag_WidgetParameters = "XWCMWIDGETPARAMETERS";
	
	/*
	 * 注册XML转换器
	 */
	private void registerConverter(){
		// Tag-to-class mapping used by convertXmlFile; an element whose tag is not registered here
		// is not turned into a widget or parameter object.
		m_converter.registPersistentObj("XWCMWIDGET",Widget.class);
		m_converter.registPersistentObj("XWCMWIDGETPARAMETER",WidgetParameter.class);
		m_converter.registPersistentObj(Tag_WidgetParameters,WidgetParameters.class);
	}
	
	/**
	 * Deletes each parameter of the widget before the widget itself, skipping null entries;
	 * returns true only when the widget delete reports exactly one row.
	 */
	public boolean delete(User user, Widget oWidgetToDelete) throws Exception {
		WidgetParameters wps = m_oIWidgetParameterMgr.query(oWidgetToDelete);
		int size = wps.size();
		for(int i =0;i<size;i++){
			WidgetParameter wp = (WidgetParameter)wps.getAt(i);
			if(wp!=null){
				m_oIWidgetParameterMgr.delete(user,wp);
			}
		}
		return oWidgetToDelete.delete(user)==1;
	}

	public Widgets query(User user, WCMFilter filter) throws Exception {
		return Widgets.openWCMObjs(user, filter);
	}
	
	// 记录当前导入的资源是否已存在同名资源
	private ThreadLocal m_oThreadLocal4ExistSimilarWidget = new ThreadLocal();
	
	public Widget saveWidget(User user,Widget widget) throws Exception {
		if(widget==null){
			throw new WCMException(200006,"无效的Widget对象，无法保存.");
		}
		
		boolean isAddMode = widget.isAddMode();
		// A new widget is checked under its current name, an edited one under its pending new
		// name, so renaming onto another widget's name is also refused.
		String strWName = widget.isAddMode()?widget.getPropertyAsString("WNAME"):widget.getNewPropertyAsString("WNAME");

		if (existSimilarWidget(widget)) {
			throw new WCMException(1008,"已经存在名称为[" + strWName + "]的资源.");
		}
		//如果是增加，则进行缩略图的复制，如果是修改，则看看是否需要复制
		if (isAddMode) {
			// 如果设定了缩略图路径
			String widgetpicPath = widget.getWidgetpic();
			// New widgets always have a given thumbnail moved into the W0 area; edited widgets
			// only when WIDGETPIC changed to a non-empty value.
			if (!CMyString.isEmpty(widgetpicPath)) {
				String strWidgetPic = copyFileToWebpic(widgetpicPath);
				widget.setWidgetpic(strWidgetPic);
			}
		}else{
			if(widget.isChangeProperty("WIDGETPIC")){
				String strWidgetPic = widget.getNewPropertyAsString("WIDGETPIC");
				if (!CMyString.isEmpty(strWidgetPic)) {
					strWidgetPic = copyFileToWebpic(strWidgetPic);
					widget.setWidgetpic(strWidgetPic);
				}
			}
		}
		
		// Must run before saveInherentParam, which needs the widget's id for each parameter row.
		widget.save(user);
		
		saveInherentParam(user,widget,isAddMode);
		return widget;
	}

	/**
	 * 保存资源的固有变量
	 */
	private void saveInherentParam(User user, Widget widget,
			boolean isAddMode) throws WCMException {
		if (widget == null) {
			throw new WCMException(200006,"无效的Widget对象，无法保存.");
		}
		// Columns of each fixed-parameter row as used here: 0 name, 1 description, 2 type, 3
		// not-null flag, 4 default value, 5 widget property that supplies the default when column
		// 4 is empty.
		for (int i = 0; i < WidgetConstants.FIEXED_PARAMETERS.length; i++) {
			String strFixedParamName = WidgetConstants.FIEXED_PARAMETERS[i][0];
			WidgetParameter param;
			if(isAddMode){
				// 需要加入这个变量
				param = new WidgetParameter();
				param.setWidgetId(widget.getId());
				param.setWidgetParamName(strFixedParamName);
				param.setWidgetParamDesc(WidgetConstants.FIEXED_PARAMETERS[i][1]);
				param.setWidgetParamType(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][2]));
				param.setNotnull(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][3]));
			}else{
				// In edit mode the existing row is reused so its id is kept; if it is missing, the
				// branch below creates it the same way add mode does.
				param = m_oIWidgetParameterMgr.findParameterByName(widget, strFixedParamName);
			}
			if (param == null) {
				param = new WidgetParameter();
				param.setWidgetId(widget.getId());
				param.setWidgetParamName(strFixedParamName);
				param.setWidgetParamDesc(WidgetConstants.FIEXED_PARAMETERS[i][1]);
				param.setWidgetParamType(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][2]));
				param.setNotnull(Integer.parseInt(WidgetConstants.FIEXED_PARAMETERS[i][3]));
			}

			String strDefaultValue = WidgetConstants.FIEXED_PARAMETERS[i][4];

			// Example: a row with empty column 4 and "WNAME" in column 5 gets the widget's current
			// name as its default value.
			if (CMyString.isEmpty(strDefaultValue)) {
				String strPropertyName = WidgetConstants.FIEXED_PARAMETERS[i][5];
				if (!CMyString.isEmpty(strPropertyName)) {
					strDefaultValue = widget.getPropertyAsString(strPropertyName);
				}
			}
			// 设置默认值
			param.setDefaultValue(CMyString.showNull(strDefaultValue));
			m_oIWidgetParameterMgr.saveWidgetParameter(user, param);
		}
	}			
				
	/**
	 * Looks for another stored widget with the same name; an empty name never counts as a clash.
	 */
	public boolean existSimilarWidget(Widget widget) throws WCMException {
		boolean isAddMode = widget.isAddMode();
		
		String strWName = null;
		if(isAddMode){
			strWName = widget.getPropertyAsString("WNAME");
		}else{
			strWName = widget.getNewPropertyAsString("WNAME");
		}
		if (CMyString.isEmpty(strWName)){
			return false;
		}
		
		String strSQL = "WNAME=?";
		if(!isAddMode){
			// In edit mode the widget's own row is excluded so saving it unchanged is not a clash;
			// search values are added below in the same order as the placeholders.
			strSQL += " AND WIDGETID<>?";
		}
		
		WCMFilter filter =new WCMFilter("XWCMWIDGET",
				 strSQL, "", "WIDGETID");
		int id =widget.getId();
		filter.addSearchValues(strWName);
		if(!isAddMode){
			filter.addSearchValues(id);	
		}
		// Runs as the current login user taken from the context, not as a caller-given user.
		int count = Widgets.openWCMObjs(ContextHelper.getLoginUser(), filter).size();
		return count>0;
	}

	/**
	 * 将缩略图复制到W0目录下，返回新的文件名
	 */
	private String copyFileToWebpic(String widgetFilePath) throws WCMException {
		FilesMan fm = FilesMan.getFilesMan();
		String strFlag = fm.getFileFlag(widgetFilePath);
		// A file already flagged W0 is kept as it is; anything else is copied and the copy's name
		// returned.
		if (!"W0".equals(strFlag)) {
			// 复制附件到正确的文件夹
			return fm.copyWCMFile(widgetFilePath,"W0");
		}
		return widgetFilePath;
	}

	/**
	 * Returns only the zip's file name, not its path.
	 */
	public String export(Widgets widgets) throws WCMException {
		String strZipFileName;
		String strTmpXmlFileName;
		//生成zip文件名称
		FilesMan fm = FilesMan.getFilesMan();
		strZipFileName = fm.getNextFilePathName("ST", "zip");
		
		CMyZip zipper = new CMyZip();
		strTmpXmlFileName = null;
		try {
			// 设置编码格式
			zipper.setEncoding("UTF-8");
			// 制定生成zip文件的路径
			zipper.setZipFileName(strZipFileName);

			// 首先生成一个临时的xml文件名
			strTmpXmlFileName = fm.getNextFileName("ST","xml",null,true);
			// 在临时文件名中写入xml格式字符串
			m_WidgetXmlConverter.toXMLFile(widgets, strTmpXmlFileName);
			// The XML description goes into the zip first; the loop then adds each widget's files.
			zipper.addToZip(strTmpXmlFileName, false);

			// 对于其中的每一个Widget对象，都将它的缩略图文件加到zip文件里
			int nSize = widgets.size();
			for (int i = 0; i < nSize; i++) {
				Widget widget = (Widget) widgets.getAt(i);
				if(widget==null)continue;
				
				String strWPic = CMyString.showNull(widget.getWidgetpic());
				// 如果都为空，则无需处理
				if (CMyString.isEmpty(strWPic)) {
					// A widget without a thumbnail also gets no js file added, because this skips
					// the rest of the loop body.
					continue;
				}
				
				zipper.addToZip(getFullName(strWPic), false);
				
				// The js file is named after the widget's identity flag plus ".js", the same name
				// WidgetOwnerJsHandler looks for on import.
				String l_sIdentityFlag = widget.getIdentityFlag(widget.getWname());
				
		        String l_sJsPath = WidgetPathHelper.getPath(); 
		        String l_sSourceFileName = l_sJsPath + l_sIdentityFlag + ".js";
		        
		        if(CMyFile.fileExists(l_sSourceFileName)){
		        	zipper.addToZip(l_sSourceFileName, false);
		        }
			}
			// 结束生成zip文件
			zipper.done();

		} catch (CMyException e) {
			// Only a zip failure removes the partial zip; the temporary XML file is removed in
			// every case by the finally block.
			fm.deleteFile(strZipFileName);
			throw new WCMException(1100,
					"导出资源时，压缩文件失败.", e);
		} finally {
			// 清除临时档
			try {
				CMyFile.deleteFile(strTmpXmlFileName);
			} catch (Exception e) {
				// 清除临时档错误，不处理
				e.printStackTrace();
			}
		}
		// 返回压缩文件的名称
		return CMyFile.extractFileName(strZipFileName);
	}

	/**
	 * Unzips into a new directory beside the zip, named "unzip" plus the current time in
	 * milliseconds, so concurrent imports use different directories.
	 */
	public Reports importWidgets(String fileName, int handlemode)throws WCMException {
		m_importReports = new Reports("");
        
        if (CMyString.isEmpty(fileName))
        {
            throw new WCMException(10,"文件为空.");
        }
        
        // Resolves the given name to a full path through getFullName.
        String l_name = getFullName(fileName);
        
        String l_sStcPath = CMyFile.extractFilePath(l_name);
        String l_sExtractPath = l_sStcPath +"unzip"+System.currentTimeMillis();
        l_sExtractPath    = CMyString.setStrEndWith(l_sExtractPath,File.separatorChar);

        CMyUnZipFile oUnZip = new CMyUnZipFile(l_name,l_sExtractPath);
        // Only the files passing this xml extension filter are returned by getFilteredFiles below;
        // thumbnails and js files are read straight from the extract directory by the handlers.
        oUnZip.addFileExtFilters("xml");

        try{
        	oUnZip.doUnZipAnd();
        }catch(CMyException e){
        	throw new WCMException(200,"解压缩文件失败.",e);
        }
        
        List files = oUnZip.getFilteredFiles();
        if (files==null){
        	throw new WCMException(10,"导入的zip包中没有有效的描述资源信息的xml文件.");
        }
        XmlObject oXmlObject[] = null;
        for(int i=0;i<files.size();i++){
        	oXmlObject = convertXmlFile((String)files.get(i));
        	
        	// Each XML file's objects are imported in turn, and each pass sets the report's result
        	// ids.
        	importWidgets(oXmlObject,l_sExtractPath,handlemode);    		
        }
        
        m_importReports.setTitle("从Zip文件中导入资源");
        
        //清空本地临时文件夹
        CMyFile.deleteDir(l_sExtractPath);

		return m_importReports;
	}

    
    /**
     * 导入资源，写入数据库,同名的数据按处理方式处理
     * @param objInfos
     * @param p_sTmpPath
     * @param handleMode
     * @exception com.calbedor.infra.common.WCMException
     */
    private void importWidgets(XmlObject[] objInfos,String p_sTmpPath,int handleMode) throws WCMException{
    	
    	// One slot per object; a widget that failed or was skipped leaves its slot at 0.
    	int[] numResultIds = new int[objInfos.length];

    	for (int i = 0; i < objInfos.length; i++) {
    		Widget result = importWidgetInfo(objInfos[i],p_sTmpPath,handleMode);
    		if(result!=null){
    			numResultIds[i] = result.getId();
    		}
    	}
    	
    	m_importReports.setResultIds(numResultIds);
    }
    
    /**
     * 导入单个Wiget
     * @param objInfo XMLObject
     * @param p_sTmpPath tmpPath
     * @exception com.calbedor.infra.common.WCMException
     */
    private Widget importWidgetInfo(XmlObject objInfo,String p_sTmpPath,int handleMode)throws WCMException {
        // Every failure below is written to the report and returns null instead of throwing, so
        // one bad widget does not stop the rest.
        if (objInfo==null){
        	throw new WCMException(20,"无效的资源描述xml文件.");
        }
        BaseObj oBaseObj = objInfo.getCurrentObj();
        
        Widget cWidget = null;
        
        try{
        	  cWidget = (Widget)oBaseObj;
              String l_sWgtName = cWidget.getWname();//保存标识
	      	  cWidget.setNextId();
	      	  // Reset per widget so a clash found for an earlier widget does not affect this one's
	      	  // parameters.
	      	  m_oThreadLocal4ExistSimilarWidget.set(Boolean.FALSE);
	      	  if(existSimilarWidget(cWidget)){
					m_oThreadLocal4ExistSimilarWidget.set(Boolean.TRUE);
					if (handleMode == 1) {
						// 覆盖已有的资源
						WidgetThumbsHandler(cWidget, p_sTmpPath);
						WidgetOwnerJsHandler(cWidget, p_sTmpPath);
						// Overwrite mode takes the stored widget with that name (highest id
						// first), copies all imported properties onto it, then restores its own id
						// and sets creator and time.
						Widget cWidgetOld = findWidgetByName(ContextHelper.getLoginUser(), l_sWgtName);
						int widgetId = cWidgetOld.getId();
						cWidgetOld.setNewProperties(cWidget.getAllProperty());
						cWidgetOld.setProperty("WIDGETID", widgetId);
						cWidgetOld.setProperty("CrUser", ContextHelper.getLoginUser().getName());
						cWidgetOld.setProperty("CrTime", CMyDateTime.now());
						// Saved directly rather than through saveWidget, so no name check runs and
						// the fixed parameters are not rebuilt.
						cWidgetOld.save(ContextHelper.getLoginUser());
						importWidgetParameters(cWidgetOld, objInfo, handleMode);
						m_importReports.addSucessedReport("导入资源[" + cWidgetOld.getWname()
										+ "]成功.");
						return cWidgetOld;
					} else if (handleMode == 3) {
						// 改名后导入
						changeWidgetName(cWidget, p_sTmpPath);
					} else if (handleMode == 2) {
						// 忽略该导入
						WCMException e = new WCMException("已存在名称为["
										+ l_sWgtName + "]的资源,忽略该导入");
						m_importReports.addFailedReport("已经存在同名的资源，您选择了忽略处理，所以忽略该资源[" + l_sWgtName
										+ "]的导入", e);
						return null;
					}
				}
				// Reached for a new name, after a rename in mode 3, and for any other mode value;
				// in that last case saveWidget below finds the clash and the widget is reported as
				// failed.
				WidgetThumbsHandler(cWidget,p_sTmpPath);
				WidgetOwnerJsHandler(cWidget,p_sTmpPath);
        }catch(Exception ex){
       		// Also catches a failed cast when the XML held something other than a widget.
       		m_importReports.addFailedReport("导入资源失败.",ex);
       		return null;
       	}
       	try {
        	cWidget.setCrUser(ContextHelper.getLoginUser());
        	cWidget.setProperty("CrTime", CMyDateTime.now());
        	// 调用Manager对象的save
        	saveWidget(ContextHelper.getLoginUser(), cWidget);
      	}catch (Exception ex) {
      		m_importReports.addFailedReport("导入资源[" + cWidget.getWname() + "]失败.",ex);
      		return null;
      	}
    	try {
			// Parameters are imported only after the widget is saved, because they take its id.
			importWidgetParameters(cWidget, objInfo, handleMode);
		} catch (Exception e) {
      		m_importReports.addFailedReport("导入资源[" + cWidget.getWname() + "]失败.",e);
      		return null;
		}
      		
    	m_importReports.addSucessedReport("导入资源[" + cWidget.getWname() + "]成功.");
    	
    	return cWidget;
    }
	
    /**
     * 拷贝附加处理Js
     */
	private void WidgetOwnerJsHandler(Widget widget, String p_sTmpPath) throws WCMException {
		String strWName = null;
		try {
			strWName = widget.getWname();
	        String strIdentityFlag = widget.getIdentityFlag(strWName);
			 
	        String l_sJsPath = WidgetPathHelper.getPath(); 
	        
	        String l_sSourceFileName = p_sTmpPath+strIdentityFlag + ".js";
	        String l_sTargetFileName = l_sJsPath +strIdentityFlag + ".js";
	        if(CMyFile.fileExists(l_sSourceFileName)){
	        	CMyFile.copyFile(l_sSourceFileName,l_sTargetFileName);
	        }
		} catch (Exception e) {
			m_importReports.addFailedReport("拷贝资源的附加处理Js时失败.",e);
		}
	}	
	
	/**
	 * 从临时目录拷贝资源的缩略图
	 * @param widget
	 * @param p_sTmpPath
	 * @throws WCMException
	 */
	private void WidgetThumbsHandler(Widget widget,
			String p_sTmpPath) throws WCMException {
		// 如果附件信息为空，不要处理
		String strWPic = CMyString.showNull(widget.getWidgetpic());
		FilesMan fm = FilesMan.getFilesMan();
		if (!CMyString.isEmpty(strWPic)) {
			if (!isPlainFileName(strWPic)) {
				// Thrown out to importWidgetInfo, which reports that widget as failed.
				throw new WCMException(20, "无效的资源缩略图文件名[" + strWPic + "].");
			}
			
			String strSourceDest = p_sTmpPath + strWPic;
			String strFileFullName = getFullName(strWPic);
			// 拷贝
			String strExt = CMyFile.extractFileExt(strFileFullName);
			try {
				// If a file with this name already exists, the thumbnail is copied under a fresh
				// W0 name and the widget points at it; otherwise it keeps its name.
				if(CMyFile.fileExists(strFileFullName)){
					// 文件已存在再产生
					String strTargetDest = fm.getNextFilePathName("W0", strExt);
					
					CMyFile.copyFile(strSourceDest,strTargetDest);
					// 把附件的名称加到该Widget上
					widget.setWidgetpic(CMyFile.extractFileName(strTargetDest));
				}else{
					CMyFile.copyFile(strSourceDest,strFileFullName);
				}
			} catch (Exception e) {
				// A copy failure is reported but the widget is still imported with its thumbnail
				// name.
				m_importReports.addFailedReport("拷贝资源的缩略图失败.",e);
			}
		}
	}		
	
	/**
	 * 判断是否为不含目录部分的文件名
	 */
	private boolean isPlainFileName(String p_sName) {
		// Example: "pic.png" passes; "a/pic.png", "C:pic.png", "." and ".." are refused.
		return p_sName.indexOf('/') < 0 && p_sName.indexOf('\\') < 0
				&& p_sName.indexOf(':') < 0 && !".".equals(p_sName)
				&& !"..".equals(p_sName);
	}
    
    /**
     * 导入资源变量，写入数据库
     * @param widget
     * @param objInfo
     * @exception com.calbedor.infra.common.WCMException
     */
    private void importWidgetParameters(Widget widget,XmlObject objInfo,int handleMode)throws WCMException {
	    // Parameters are the children under the XWCMWIDGETPARAMETERS tag of the widget's XML
	    // element.
	    XmlObject[] objInfos = objInfo.getChild(Tag_WidgetParameters);
	    for(int i=0;i<objInfos.length;i++){
	    	importWidgetParameterInfo(widget,objInfos[i],handleMode);
	    }
    }
    
	    
    /**
     * 导入单个WidgetParameter
	 * @param widget
     * @param objInfo XMLObject
     * @exception com.calbedor.infra.common.WCMException
     */
    private void importWidgetParameterInfo(Widget widget,XmlObject objInfo,int handleMode)throws WCMException{
        BaseObj oBaseObj = objInfo.getCurrentObj();
        WidgetParameter cWidgetParameter = null;
        int nWidgetId = widget.getId();
        cWidgetParameter = (WidgetParameter)oBaseObj;
        if (cWidgetParameter==null){
        	throw new WCMException(20,"无效的资源变量对象.");
        }
        String strValueTmp = cWidgetParameter.getDefaultValue();//保存变量中的值
        String strWParamName = cWidgetParameter.getWidgetParamName();
        cWidgetParameter = null;
        // The fixed parameter at index 2 is never inserted from the XML; its row is looked up by
        // name and only its default value may change.
        if(WidgetConstants.FIEXED_PARAMETERS[2][0].equalsIgnoreCase(strWParamName)){
        	cWidgetParameter = findWidgetParamByName(nWidgetId,strWParamName);
        	if(cWidgetParameter!=null){
         		// When overwriting a widget that already existed, the stored default wins;
         		// otherwise the imported default replaces it.
         		boolean existWidget = m_oThreadLocal4ExistSimilarWidget.get()==Boolean.TRUE;
				if (handleMode == 1&&existWidget) {
					// 覆盖已有资源时保留原有的默认值
				} else{
					cWidgetParameter.setDefaultValue(strValueTmp);
				}
    		}
        }else{
        	//否则进入统一的设置
        	cWidgetParameter = (WidgetParameter)oBaseObj;
        	cWidgetParameter.setNextId();
	        // The clash test runs before the widget id is set on the imported parameter, with the
	        // widget passed in separately.
	        if(m_oIWidgetParameterMgr.existWidgetParameter(widget,cWidgetParameter)){
	         	if (handleMode == 1) {	            		
	            		WidgetParameter oOldParam = findWidgetParamByName(nWidgetId,strWParamName);
	            		if(oOldParam!=null){
	            			// 执行同名的替换
		            		String oldDefaultValueStr = oOldParam.getDefaultValue();
		            		
	            			// The stored default value is kept only when the type is unchanged,
	            			// since a value of the old type may not suit a new one.
	            			boolean sameType = oOldParam.getWidgetParamType()==cWidgetParameter.getWidgetParamType();
	            			
	            			int oldId = oOldParam.getId();
	            			oOldParam.setNewProperties(cWidgetParameter.getAllProperty());
	            			if(sameType){
	            				oOldParam.setPropertyWithString("DEFAULTVALUE",oldDefaultValueStr);
	            			}
	            			
	            			// Restores the stored row's own id after the imported properties were
	            			// copied over it.
	            			oOldParam.setProperty("WIDGETPARAMETERID",oldId);
	            			
	            			oOldParam.setWidgetId(nWidgetId);
	            			
	            			oOldParam.save();
	            		}
	            		
	                	// Overwrite mode stops here even when no stored row was found, so nothing
	                	// is saved in that case.
	                	return;
		        	}
		         	else if (handleMode == 3) {
		            	// 生成不重复的变量名
		                changeNameIfNescessary(widget,cWidgetParameter);
				    }
		         	else if (handleMode == 2) {
			            WCMException wcme = new WCMException("已存在名称为["+strWParamName+"]的资源变量,忽略该导入");
			            m_importReports.addFailedReport("已经存在同名的资源变量，您选择了忽略处理，所以忽略该资源变量["+strWParamName+"]的导入",wcme);
			         	return;
			        }
	        	}
	        	cWidgetParameter.setWidgetId(nWidgetId);
        }
        try {
        	// Save failures count as warnings in the report, not as failures.
        	m_oIWidgetParameterMgr.saveWidgetParameter(ContextHelper.getLoginUser(), cWidgetParameter);
        }catch (Exception ex) {
        	m_importReports.addWarnedReport("导入资源变量["+cWidgetParameter.getWidgetParamName()+"]失败.",ex);
            return;
        }
	}
	    
    private WidgetParameter findWidgetParamByName(int widgetId,String widgetParamName)throws WCMException{
    	WidgetParameters result = null;
    	
    	WCMFilter filter = new WCMFilter("XWCMWIDGETPARAMETER","WIDGETID =? and WIDGETPARAMNAME=?","","");
		filter.addSearchValues(widgetId);
		filter.addSearchValues(widgetParamName);
		
		// Returns the first matching row or null; the query is run with a null user.
		result = WidgetParameters.openWCMObjs(null, filter);
		
		return (WidgetParameter)(result.size()>0?result.getAt(0):null);
    }
	    	
    /**
     * Keeps appending the current counter to the current name until no clash remains, so names
     * grow: "title" becomes "title0", then "title01", then "title012".
     */
    private void changeNameIfNescessary(Widget widget,WidgetParameter cWidgetParameter)throws WCMException{
    	
    	boolean exist = m_oIWidgetParameterMgr.existWidgetParameter(widget,cWidgetParameter);
        if(!exist){
        	return;
        }
        
    	int nUniqueNum = 0;
    	while(exist){
	    	String sWidgetParamName = cWidgetParameter.getWidgetParamName();
	    	
	    	cWidgetParameter.setWidgetParamName(sWidgetParamName + nUniqueNum);
	    	
	    	exist = m_oIWidgetParameterMgr.existWidgetParameter(widget,cWidgetParameter);
	    	
	    	nUniqueNum ++;
    	}
    }
	    
	    
	/**
	 * 修改重名资源的名称，并同步重命名临时目录中的js文件
	 * @param widget
	 * @param p_sTmpPath
	 * @throws WCMException
	 */
	private void changeWidgetName(Widget widget, String p_sTmpPath)throws WCMException {
		// 如果当前的名称存在,则执行编辑模式的Widget名称修改
		int nUniqueNum = 1;
		boolean exist = existSimilarWidget(widget);
		String strWName = widget.getWname();
		// Each pass appends "_" and the widget id, for example "News" with id 57 becomes
		// "News_57", and renames the extracted js file to the new identity flag so
		// WidgetOwnerJsHandler finds it.
		while (exist) {
			//主要修改js的名称
	        String l_sIdentityFlag = widget.getIdentityFlag(widget.getWname());
			String l_sSourceFileName = p_sTmpPath+l_sIdentityFlag + ".js";			
			strWName = strWName + "_" + widget.getId();
			
			widget.setPropertyWithString("Wname", strWName);
			
	     	String l_sNewIdentityFlag = widget.getIdentityFlag(strWName);
			String l_sNewFileName = p_sTmpPath+l_sNewIdentityFlag + ".js";
			
			File oldFile = new File(l_sSourceFileName);
			if (oldFile.exists()) {
				File newFile = new File(l_sNewFileName);
				oldFile.renameTo(newFile);
			}
            nUniqueNum = nUniqueNum+1;
            exist = existSimilarWidget(widget);
            if(exist){
            	// If the new name still clashes, the method recurses and keeps appending before
            	// the loop tests again.
            	changeWidgetName(widget, p_sTmpPath);
            }
		}
	}
    
    
    /**
     * 将导入的文件转换为XML，无效文件抛出异常
     * @param fileName 文件全名
     * @exception com.calbedor.infra.common.WCMException
     */
    private XmlObject[] convertXmlFile(String fileName) throws WCMException{
        // 尝试对XML文件进行转换，转换失败说明不是XML格式的文件
        XmlObject oXmlObject[] = null;
        try {
        	// 转换XML文件，返回的是XmlObject对象（即里面有CMSObj)
        	oXmlObject = m_converter.convertXml(fileName,null,null);
        } catch (Throwable ex) {
        	// Any error, including non-Throwable-checked ones, becomes a WCMException with code
        	// 150.
        	throw new WCMException(150,"转换XML文件失败!不是一个有效的资源描述xml文件",ex);
        }
        return oXmlObject;
    }
	    
    /**
     * 取得文件全名，包括路径
     */
    private String getFullName(String fileName) throws WCMException{
    	FilesMan fm = FilesMan.getFilesMan();
        String strRetFileName = fileName;
        // A name that exists as given is returned unchanged; otherwise the directory from
        // mapFilePath is put in front of it, for example dir + "pic.png".
        if(!CMyFile.fileExists(strRetFileName)){
        	// 以本地路径文之，求出绝对路径
        	fileName = fm.mapFilePath(fileName, 0);
        	strRetFileName = fileName + strRetFileName;
        }
        return strRetFileName;
    }

	public Widget findWidgetByName(User loginUser, String wName)
			throws WCMException {
		// Sorted by id descending, so with duplicate names the newest widget is returned; null
		// when none match.
		WCMFilter filterKnowledge = new WCMFilter(null, "WNAME=?", "WIDGETID desc");
		filterKnowledge.addSearchValues(wName);
		Widgets widgets = Widgets.openWCMObjs(loginUser, filterKnowledge);
		return widgets.size()>0?(Widget)widgets.getAt(0):null;
	}
	
}
