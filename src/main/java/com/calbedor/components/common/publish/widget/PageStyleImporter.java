/*
 * Imports page styles from a ZIP package laid out like the exporter's output. importFromFile
 * checks the name, resolves the full path, resets the report state and calls importFromZip. That
 * method lists the XML files unzipped into a temporary folder next to the archive, converts each
 * into XmlObjects and imports every page style. For each style it imports the style items,
 * resource and content style relations, thumbnail and custom files, then generates the style file.
 * checkPageStyleNameExists makes a separate pass that only reports names already in use. The
 * report fields are set by importFromFile, and m_PageStyleIds maps exported ids to new ids across
 * every import on the same instance.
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * <p> Title: 将WCMPageStyle复合对象从规定的XML文件(ZIP文件)导入
 * </p> 
 */

public class PageStyleImporter   {
    private static Logger s_logger = Logger.getLogger(PageStyleImporter.class) ;
    
    /**
     * Built in the constructor, which registers the four tag-to-class mappings before any
     * conversion can run.
     */
    private XmlToObjConverter m_converter = null;
    /**
     * Keys come from makePageStyleIdMapKey, in the form "type:oldId", and values are the new ids.
     * No shown code clears it, so entries persist for the instance's lifetime.
     */
    private final Map m_PageStyleIds = new HashMap() ;
    
    private final static String PROPERTY_CRUSER = "CRUSER" ;
    private final static String PROPERTY_CRTIME = "CRTIME" ;

    private final static char CHAR_S = 'S' ;   
    
	private final static String TAG_STYLE_ITEMS = "XWCMSTYLEITEMS" ;
	private final static String TAG_CONTENT_STYLES = "XWCMCONTENTSTYLES";
	private final static String TAG_RESOURCE_STYLES = "XWCMRESOURCESTYLES";
    
    
    public PageStyleImporter() {
        m_converter = new XmlToObjConverter( 1 ) ;
        registerConverter() ;
    }

    /**
     * nStyleSameNameAction 1 overwrites a same-named style and 2 skips it; any other value leaves
     * the imported object as read. nRelationSameNameAction is passed unchanged to the resource and
     * content style importers. Each call starts a fresh report and success list.
     */
    public Reports importFromFile(String sZipPathFileName,int nStyleSameNameAction,int nRelationSameNameAction) throws Exception{
    	checkFile(sZipPathFileName);
    	
    	//判断是否为文件标识，如果是文件标识将直接测其转换;否则返回全路径
    	String sZipFile = getFullName(sZipPathFileName);
    	m_reports = new Reports("");
    	m_successReportList = new ArrayList<String>();
    	return importFromZip(sZipFile,nStyleSameNameAction,nRelationSameNameAction);
    }
    
    /**
     * Returns null when no name conflicts. Otherwise it returns the prefix, the comma-joined
     * conflicts and the suffix, for example "页面风格[ 名称=A(a) ],[ 名称=B(b) ]已经存在！" when two styles
     * clash.
     */
    public String checkPageStyleNameExists(String sZipPathFileName) throws Exception{
    	checkFile(sZipPathFileName);    	
    	//判断是否为文件标识，如果是文件标识将直接测其转换;否则返回全路径
    	String sZipFile = getFullName(sZipPathFileName);
    	// A new temporary directory is created next to the ZIP file and is deleted once the check
    	// ends.
    	String sUnzipFile = CMyString.setStrEndWith( CMyFile.extractFilePath( sZipFile )
    			+ "unzip" + System.currentTimeMillis(), File.separatorChar ) ;
    	try {
    	List listXmlFiles = extractXmlFiles(sZipFile,sUnzipFile);
    	XmlObject[] objs = null;
    	String sTemp = null;
    	StringBuffer sBuffer = new StringBuffer("页面风格");
    	boolean isFirst = true;
    	for(int i=0 ; i<listXmlFiles.size();i++){
    		// A null encoding is passed through to the converter.
    		objs = convertXmlFile((String)listXmlFiles.get(i),null);
    		sTemp = this.checkPageStyleNames(objs,sUnzipFile);
    		if(sTemp != null){
    			if(isFirst == false) {
    				sBuffer.append(",");
    			}   			
    			sBuffer.append(sTemp);
    			isFirst = false;
    		}
    	}
    	if(isFirst) return null;
    	sBuffer.append("已经存在！");
    	return sBuffer.toString();
    	} finally {
    		CMyFile.deleteDir(sUnzipFile);
    	}
    }
    
    /**
     * Returns null when nothing clashes. A null entry is skipped, but an object that is not a
     * PageStyle throws and aborts the whole check.
     */
    private String checkPageStyleNames(XmlObject[] xmlObjs, String sUnzipFilePath)throws Exception{
    	StringBuffer sResult = new StringBuffer("");
    	boolean isFirst = true;
    	for (int i = 0; i < xmlObjs.length; ++ i) {
			XmlObject xmlObj = xmlObjs[i];
			if (xmlObj == null) {
				continue;
			}
			// 验证xml对象的正确性：即判断xml对象是不是指定的，或者是一个PageStyle对象 
			validateXmlObject(xmlObj);
			PageStyle pageStyle = (PageStyle)xmlObj.getCurrentObj();
			if(pageStyle != null && existStyleName(pageStyle)){
				if(isFirst == false){
					sResult.append(",");
				}
				sResult.append("[ 名称="+pageStyle.getStyleDesc()+"("+pageStyle.getStyleName()+") ]");
				isFirst = false;
			}
    	}    
    	return isFirst?null:sResult.toString();
    }
    
    private Reports m_reports;
    private ArrayList m_successReportList ;

    /**
     * The temporary folder is the ZIP's directory plus "unzip" and the current milliseconds,
     * ending with a separator. It is removed after every XML file has been imported.
     */
    private Reports importFromZip(String sZipPathFileName,int nStyleSameNameAction,int nRelationSameNameAction)
    	throws Exception {
    	
        // 作临时目录用
        String sUnzipFilePath = CMyString.setStrEndWith( CMyFile.extractFilePath( sZipPathFileName )
        			+ "unzip" + System.currentTimeMillis(), File.separatorChar ) ;
        
        // 展开XML对象文件
        List listXmlFiles = null;
        listXmlFiles = extractXmlFiles(sZipPathFileName,sUnzipFilePath);
        XmlObject[] pageStyleXMLObjs = null;
        for(int i=0;i<listXmlFiles.size();i++){
        	pageStyleXMLObjs = convertXmlFile((String)listXmlFiles.get(i),null);	
        	this.importPageStyles(pageStyleXMLObjs,sUnzipFilePath,nStyleSameNameAction,nRelationSameNameAction);
        }    
        // 删除临时解压目录
        CMyFile.deleteDir(sUnzipFilePath);
        // Title and success list are attached only after all files are processed.
        m_reports.setTitle("从Zip文件中导入页面风格");     
    	m_reports.setExtraData(m_successReportList);
        return m_reports;
    }
    

    
    //每个导入的zip文件中可能包括了多个风格对象
    private void importPageStyles(XmlObject[] pageStyleXMLObjs,String sUnzipFilePath,int nStyleSameNameAction,int nRelationSameNameAction)
    	throws Exception{
   		// Parallel to pageStyleXMLObjs. Slots for null, invalid or skipped entries stay 0, and
   		// each call sets the report's result ids from this file's array.
   		int[] importSuccess = new int[pageStyleXMLObjs.length];
   		PageStyle pageStyle = null;
   		for (int i=0;i<pageStyleXMLObjs.length;i++){
   			pageStyle = (PageStyle)importOnePageStyle(pageStyleXMLObjs[i],sUnzipFilePath,nStyleSameNameAction,nRelationSameNameAction);
   			if(pageStyle!=null)importSuccess[i] = pageStyle.getId();
   		}
   		//复制默认配置文件
   		String commonStylePath = StylePathHelper.getStyleCommonDir();
   		commonStylePath = commonStylePath + "default";
		if (!CMyFile.fileExists(commonStylePath)) {
			CMyFile.makeDir(commonStylePath, true);
		}
		// Copies the unzipped "default" folder into the common style "default" directory, which
		// the lines above create if it is missing.
		CMyFile.copyFileDir(CMyString.setStrEndWith( sUnzipFilePath , File.separatorChar ) + "default", commonStylePath, false);		

   		m_reports.setResultIds(importSuccess);   		
    }
    
	// 导入一个WCMPageStyle对象的快捷方法
	private BaseObj importOnePageStyle(XmlObject pageStyleXMLObj,String sUnzipFilePath,int nStyleSameNameAction,int nRelationSameNameAction) throws Exception {
		if (pageStyleXMLObj == null)return null;
		// 验证xml对象的正确性：即判断xml对象是不是指定的，或者是一个WCMPageStyle对象 
		validateXmlObject(pageStyleXMLObj);
		
		PageStyle pageStyle = (PageStyle)pageStyleXMLObj.getCurrentObj();
		if (pageStyle == null)return null;
		
		//1、处理PageStyle基本行为
		String sOldPageStyleId = pageStyle.getPropertyAsString("PAGESTYLEID");
		
    	boolean ishaveSameName=false;
		// 获得相同名称的风格
		PageStyle samestyle = getSameNamePageStyle(pageStyle);
		String sStyleThumb = pageStyle.getStyleThumb();
		if(samestyle!=null){
			ishaveSameName = true;
			// 如果存在相同名称的PageStyle对象，则看传入一个参数的指定
			switch ( nStyleSameNameAction ) {
				// Overwrite mode deletes the existing style's items, then copies the imported
				// properties except id and thumbnail onto the existing object, so the existing id
				// is kept.
				case 1:
					// 删掉原对象的数据: 全部删除StyleItem对象
					deletePageStyleBasicInfos(getLoginUser(), samestyle);
					// 再导入时移除编号,缩略图并使用原对象
					Hashtable ht = pageStyle.getAllProperty();
					ht.remove("PAGESTYLEID");
					ht.remove("STYLETHUMB");
					pageStyle = samestyle;
					pageStyle.setNewProperties(ht);
					break ;
				case 2:
					return null;
				default: break;
			}
		}else{
			// Only a style without a name clash gets a fresh id.
			pageStyle.setNextId() ;
		}
		pageStyle.setIsPublish(0);
		// 将原属性用新的属性替换掉，避免出现重复属性名
    	pageStyle.setProperty(PROPERTY_CRUSER, getLoginUser().getName());
    	pageStyle.setProperty(PROPERTY_CRTIME, CMyDateTime.now());
    	
		pageStyle.setStyleThumb(sStyleThumb);
		if(!CMyString.isEmpty(sStyleThumb)){
			// The thumbnail is copied only when its canonical path stays inside the unzipped thumb
			// folder and the file exists. For "../a.png" the check fails and the raw name is kept.
			String sThumbFilePath = sUnzipFilePath+"thumb"+File.separator+sStyleThumb;
			File f = new File(sThumbFilePath);
			if(isInsideDir(sUnzipFilePath+"thumb", sThumbFilePath) && f.exists()){
				// With true, copyFileIfNeed copies into the W0 area and returns only the new file
				// name.
				sThumbFilePath = copyFileIfNeed(sThumbFilePath, true);
				pageStyle.setStyleThumb(sThumbFilePath);
			}
		}
		
    	// 保存PageStyle对象    	
		IPageStyleMgr pmgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
		pmgr.save(getLoginUser(), pageStyle);

		if (pageStyle == null)
			throw new WCMException("导入PageStyle对象失败！");
		// 将恢复后的PageStyle对象的id，和其在导出时的id，存入映射表中
		m_PageStyleIds.put(makePageStyleIdMapKey(PageStyle.OBJ_TYPE,sOldPageStyleId),new Integer(pageStyle.getId()) );
		
		//2、导入样式对象
		XmlObject[] styleIteamObjs = pageStyleXMLObj.getChild(TAG_STYLE_ITEMS);
		// Must run after the map entry above is stored, since each item remaps its parent id
		// through that map.
		importStyleItems(styleIteamObjs, m_PageStyleIds,nStyleSameNameAction,ishaveSameName);	
		
		//3、导入资源风格对象
		XmlObject[] resourceStyleObjs = pageStyleXMLObj.getChild(TAG_RESOURCE_STYLES);
		// Relations are linked to the new or reused id, and a failure in one entry is recorded as
		// a warning instead of stopping the import.
		importPageResourceStyles(resourceStyleObjs,pageStyle.getId(),nRelationSameNameAction,sUnzipFilePath);
		
		//4、导入内容风格对象
		XmlObject[] contentStyleObjs = pageStyleXMLObj.getChild(TAG_CONTENT_STYLES);
		importPageContentStyles(contentStyleObjs,pageStyle.getId(),nRelationSameNameAction,sUnzipFilePath);
		
		this.copyThumbCustomFiles(pageStyle,sUnzipFilePath);
		
		//5、将导入后的PageStyle对象生成风格文件
		IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr)DreamFactory.createObjectById("IStyleCenterMgr");
		// Runs last so the generated style file reflects the saved style, items and relations.
		styleCenterMgr.createStyleFile(getLoginUser(), pageStyle);	
		m_successReportList.add("[ 名称="+pageStyle.getStyleDesc()+"("+pageStyle.getStyleName()+") ]");
		return pageStyle;	
	}
	
	/**
	 * A missing object throws with code 20; any non-PageStyle object throws a plain WCMException.
	 */
	private void validateXmlObject(XmlObject xmlObj) throws WCMException{
        BaseObj currObj = xmlObj.getCurrentObj() ;

        if (currObj == null)
            throw new WCMException( 20, "无效的页面风格描述xml文件." ) ;
      
        if (!(currObj instanceof PageStyle)) {
            throw new WCMException("对象不是[currObj" + currObj.getClass().getName()+ "]不是PageStyle对象类型！" ) ;
        }    
    }
	
	/**
	 * Does nothing when there are no children or the page style id is 0. Each entry gets its own
	 * importer, and any Throwable becomes a report warning so the loop continues.
	 */
	private void importPageResourceStyles(XmlObject[] resourceStyleObjs,int nPageStyleId,int nRelationSameNameAction,String sUnzipFilePath) throws WCMException {
    	if (resourceStyleObjs == null) {
    		return;
    	}			
		if (nPageStyleId == 0) {
			return ;
		}		
		for (int i = 0; i < resourceStyleObjs.length; ++ i) {
			XmlObject xmlObj = resourceStyleObjs[i];
			if (xmlObj == null) {
				continue;
			}
			ResourceStyle resourceStyle = (ResourceStyle)xmlObj.getCurrentObj();
			if (resourceStyle == null) {
				continue;
			}
			ResourceStyleImporter resourceStyleImporter = (ResourceStyleImporter)DreamFactory.createObjectById("ResourceStyleImporter");
			
			//由于本行代码可能出现异常导致程序中断
			//故将其捕获到日志与导入结果集中,不影响正常的导入过程
			try{
				resourceStyleImporter.importResourceStyleToPageStyle(resourceStyle,xmlObj.getChild(TAG_STYLE_ITEMS), nRelationSameNameAction, sUnzipFilePath, nPageStyleId);
			}catch(Throwable t){
				String message = "导入ResourceStyle对象关系失败";
				s_logger.debug(message, t);
				m_reports.addWarnedReport(message, t);
	        }
		}
	}
	
    /**
     * Mirrors importPageResourceStyles for content styles, including the early returns and
     * per-entry warning on failure.
     */
    private void importPageContentStyles(XmlObject[] contentStyleObjs,int nPageStyleId,int nRelationSameNameAction,String sUnzipFilePath) throws WCMException {
    	if (contentStyleObjs == null)return;			
		if (nPageStyleId == 0)return;
		
		for (int i = 0; i < contentStyleObjs.length; ++ i) {
			XmlObject xmlObj = contentStyleObjs[i];
			if (xmlObj == null) {
				continue;
			}
			ContentStyle contentStyle = (ContentStyle)xmlObj.getCurrentObj();
			if (contentStyle == null) {
				continue;
			}
			ContentStyleImporter contentStyleImporter = (ContentStyleImporter)DreamFactory.createObjectById("ContentStyleImporter");
			//由于本行代码可能出现异常导致程序中断
			//故将其捕获到日志与导入结果集中,不影响正常的导入过程
			try{
				contentStyleImporter.importContentStyleToPageStyle(contentStyle,xmlObj.getChild(TAG_STYLE_ITEMS), nRelationSameNameAction, sUnzipFilePath, nPageStyleId);
			}catch(Throwable t){
				String message = "导入ContentStyle对象关系失败";
				s_logger.debug(message, t);
				m_reports.addWarnedReport(message, t);
	        }
		}
	}
   
    // 导入一个Style对象数组
    // param styleItemObjs 待导入的StyleItem对象XML形式
    // param pageStyleIds 已导入的PageStyle id映射信息
    private void importStyleItems(XmlObject[] styleItemObjs, Map pageStyleIds,int nStyleSameNameAction,boolean ishaveSameName) throws WCMException {
        // 风格没有样式项时不导入
        if (styleItemObjs == null)return;
        for (int i = 0; i < styleItemObjs.length; ++ i) {
        	importOneStyleItem(styleItemObjs[i], pageStyleIds,nStyleSameNameAction,ishaveSameName);
        }
    }
    
    // 导入一个StyleItem对象的快捷方法
    private void importOneStyleItem(XmlObject styleItemObj, Map pageStyleIds,int nStyleSameNameAction,boolean ishaveSameName) throws WCMException {
        if (styleItemObj == null)return;        
        if (pageStyleIds == null) {
        	throw new WCMException("传入的ids映射关系map为null！");
        }
        
        //如果风格已存在且重复不导入，则返回
		if(ishaveSameName && nStyleSameNameAction == 2 ){
			return;
		}
		
		StyleItem styleItem = null;
		int nSourceStyleItemId = 0;
		try{
	        styleItem = (StyleItem) styleItemObj.getCurrentObj() ;
	        // 取得样式在导出时的原id
	        nSourceStyleItemId = styleItem.getPropertyAsInt( "STYLEITEMID", 0 ) ;
			String strKey = makePageStyleIdMapKey(styleItem.getStyleObjType(),String.valueOf(styleItem.getStyleObjId()));
			Integer newStyleId = (Integer) pageStyleIds.get(strKey);
			if (newStyleId == null) {
				throw new WCMException("Map中[key=" + strKey
						+ "]对应的风格id不存在！");
			}
			styleItem.setStyleObjId(newStyleId.intValue());
			// 只要是导入即当成新建对象，移除原Id
			styleItem.setNextId() ;
			styleItem.removeProperty(PROPERTY_CRTIME);
			styleItem.removeProperty(PROPERTY_CRUSER);
			// 依据ID存储，如有新生成ID，则进行新建
			styleItem.save(getLoginUser());
		}catch(Throwable t){
        	String message = "导入StyleItem对象关系失败";
			if (styleItem != null) {
				message += "[源Id=" + nSourceStyleItemId + "]！";
			}
        	s_logger.debug(message, t);
        	m_reports.addWarnedReport(message, t);
        }
	} 
    
    // 返回和PageStyle同名的其他对象
    private PageStyles querySameNamePageStyles(PageStyle pagestyle) throws WCMException{
    	if(pagestyle==null)return null;
		IPageStyleMgr pmgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
		// 名称中的单引号转义，避免拼接SQL时被注入
		String where = "StyleName='" + String.valueOf(pagestyle.getStyleName()).replace("'", "''") + "'";
    	PageStyles temps = pmgr.query(new WCMFilter("", where, "", "PageStyleId"));
    	// An empty result is turned into null, so callers test for null.
    	return temps.isEmpty() ? null : temps;
    }
    
    // 返回和PageStyle同名的其他对象(只返回第一个)
    private PageStyle getSameNamePageStyle(PageStyle pagestyle) throws WCMException{
  		PageStyles temps = querySameNamePageStyles( pagestyle );
    	return (temps == null || temps.size() == 0) ? null : (PageStyle)temps.getAt(0) ;
    }
    
    // 判断是否存在同名称的对象
    private boolean existStyleName(PageStyle pagestyle) throws WCMException{
    	PageStyles styles = querySameNamePageStyles( pagestyle );
 		return styles != null && styles.size() > 0;
	}
    
    //判断是否为文件标识，如果是文件标识将直接进行其转换;否则返回全路径
    private String getFullName(String sFileName)throws WCMException{
    	FilesMan fmo = FilesMan.getFilesMan();
    	//参数为文件全路径
    	if(CMyFile.fileExists(sFileName) == false ){
    		//判断是否为文件标识，如果是文件标识将直接进行其转换
        	String foldType =fmo.mapFilePath(sFileName,0); 
        	sFileName = foldType+sFileName;
    	}
    	return sFileName;
    }    
    
    private XmlObject[] convertXmlFile(String sXmlFile,String sEncoding) throws WCMException{
    	try {
            return m_converter.convertXml( sXmlFile, sEncoding, null ) ;
        }
        catch ( Throwable e) {
            s_logger.debug("failed to convert xml to object!",e ) ;
            throw new WCMException("转换XML文件失败!不是一个有效的页面风格描述xml文件", e ) ;
        }
    }
    
    // 注册各个对应点对象
    private void registerConverter() {
        m_converter.registPersistentObj("XWCMPAGESTYLE", PageStyle.class);
        m_converter.registPersistentObj("XWCMRESOURCESTYLE", ResourceStyle.class);
        m_converter.registPersistentObj("XWCMCONTENTSTYLE", ContentStyle.class);
        m_converter.registPersistentObj("XWCMSTYLEITEM", StyleItem.class);
    }
    
    /*	功能描述：
     *		将旧风格ID转化成导出时的，"objType:objId"的格式，用于做HashMap的主键
     */
    private String makePageStyleIdMapKey(int objType,String styleObjId){
    	// For type 5 and id "12" this gives "5:12".
    	return objType+":"+styleObjId;
    }
    
    //拷贝风格包中的缩略图及归档图片文件夹中的内容到新建风格目录中
    private void copyThumbCustomFiles(PageStyle pageStyle ,String sUnzipFilePath) throws Exception{
    	if(pageStyle ==null || sUnzipFilePath ==null || "".equals(sUnzipFilePath))return;
    		sUnzipFilePath = CMyString.setStrEndWith( sUnzipFilePath , File.separatorChar );
    		if(!isInsideDir(sUnzipFilePath, sUnzipFilePath + pageStyle.getStyleName()))return;
    		CMyFile.copyFileDir(CMyString.setStrEndWith(sUnzipFilePath + pageStyle.getStyleName(),File.separatorChar), CMyString.setStrEndWith(StylePathHelper.getStyleCommonDir(),File.separatorChar),true);
    }
    
    //判断路径是否位于指定目录之内
    private boolean isInsideDir(String sBaseDir, String sPath) {
    	try {
    		String sBase = new File(sBaseDir).getCanonicalPath();
    		String sTarget = new File(sPath).getCanonicalPath();
    		return sTarget.equals(sBase) || sTarget.startsWith(sBase + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    //检查文件有效性(zip)
    private void checkFile(String sFile) throws WCMException{
    	if(sFile == null || sFile.length()==0){
    		throw new WCMException("传入的文件名无效！");
    	}
    	//文件后缀验证
    	String ext = CMyFile.extractFileExt(sFile);
    	if( !"zip".equalsIgnoreCase(ext)){
    		throw new WCMException("只支持从ZIP文件中导入!");
    	}
    }
    
    /**
     * Unzip failures are rethrown with code 200, and a null file list with code 10. An empty list
     * passes through and the caller's loops do nothing.
     */
    private List extractXmlFiles(String sPathFileName,String sOutPath) throws WCMException{
        CMyUnZipFile f = new CMyUnZipFile( sPathFileName, sOutPath ) ;
        // 解压指定后缀的文件
        f.addFileExtFilters( "xml" ) ;

        try {
            f.doUnZipAnd() ;
        } catch (CMyException e) {
            s_logger.error("failed to unzip the file!", e);
            throw new WCMException(200, "解压缩文件[" + sPathFileName + "]失败!", e );
        }
        ArrayList files = f.getFilteredFiles() ;
        if ( files == null ) {
        	throw new WCMException( 10,"导入的zip包中没有有效的描述页面风格信息的xml文件!");
        }
        return files;
    }
    
    /**
     * 删除页面风格对象内的基本信息，如样式、样式项等
     * @param loginuser
     * @param pStyle
     * @throws WCMException
     */
    private void deletePageStyleBasicInfos(User loginuser, PageStyle pStyle)throws WCMException
	{
		if (pStyle == null)
			return;
		StyleItemMgr mgr = (StyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
		mgr.delete(loginuser, pStyle);
	}
    
    /**
     * With false, a file already flagged W0 is returned unchanged and any other file is copied
     * there. With true, the file is always copied to W0 and only its name is returned.
     */
    private String copyFileIfNeed(String sFilePath, boolean forPageStyle)
			throws WCMException
		{
			FilesMan fm = FilesMan.getFilesMan();
			if (forPageStyle == false)
			{
				String sFileFlag = fm.getFileFlag(sFilePath);
				return "W0".equals(sFileFlag) ? sFilePath : fm.copyWCMFile(sFilePath, "W0");
			}else
			{
			    String path = fm.copyFile(sFilePath,"W0",true);
			    return CMyFile.extractFileName(path);
			}
		}
    
    private User getLoginUser() {
        return ContextHelper.getLoginUser() ;
    }
}
